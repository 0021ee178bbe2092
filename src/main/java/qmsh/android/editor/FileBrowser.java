/*
 * Builds a folder browser from three public rows: a header of icon buttons beside the current
 * folder name, a horizontally scrolling row of path crumbs, and a vertically scrolling list drawn
 * by one custom view. navigateTo and navigateHome set currentDir and call refresh, which lists and
 * sorts the folder, rebuilds the crumbs, and sizes and redraws the list. Tapping a listed folder
 * or a readable crumb navigates again, while tapping a file records it and calls
 * fileSelectedListener. setTheme swaps the color set through a callback that holds the paints the
 * constructor created.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

final class FileBrowser extends Layouts {
  public BuilderLinearLayout headerRow;
  public BuilderLinearLayout pathRow;
  public BuilderLinearLayout contentRow;
  private Context context;
  private int rowHeight;
  private int padding;
  /**
   * One view per path segment, replaced on each refresh so setTheme can recolor them; null until
   * the first refresh.
   */
  private CenteredText[] crumbViews;
  /**
   * Index 0 to 2 into every three-entry color array; the icon drawables read it on each draw, so
   * setTheme only has to invalidate them.
   */
  private int themeIndex = 0;
  private int headerHeight;
  private BuilderLinearLayout crumbRow;
  private int spareIndex = 0;
  public File rootDir;
  /**
   * Parallel to entries and entryLabels; chooses the bold paint for folders when the list is
   * drawn.
   */
  private boolean[] isDirectoryFlags;
  /**
   * Five slots, but slot 1 is never filled because that button is skipped, so loops over it must
   * check for null.
   */
  private ImageBuilder[] iconButtons;
  private IntCallback themeListener;
  /**
   * Sorted listing of currentDir from the last refresh; a tapped row index is looked up here.
   */
  private File[] entries;
  /**
   * Copy of rowHeight, used to work out the scroll-to-bottom offset.
   */
  int itemHeight;
  private ColorBar fileListView;
  ScrollPanel crumbScroller;
  int entryCount;
  private StyledLabel pathLabel;
  /**
   * Display names with "/" appended to folders; the list view draws one row per label.
   */
  private String[] entryLabels;
  /**
   * Null until the first navigateTo; the header buttons do nothing while it is null, and refresh
   * reads it without a check.
   */
  private File currentDir;
  private HorizontalScroller scrollView;
  /**
   * Layout params of the list view; refresh sets their height to rowHeight times the entry count
   * so the scroll panel gets a full-length child.
   */
  private LinearLayout.LayoutParams listParams;
  private BuilderLinearLayout listRow;
  String selectedName;
  public FileCallback fileSelectedListener;
  public FileCallback dirChangedListener;
  File selectedFile;

  public FileBrowser(Context context) {
    this.context = context;
    // Both sizes are converted to pixels once; d40 sets the header and crumb row heights and the
    // icon squares.
    int d40 = QMSHEditor.dpToPx(40.0F);
    int d10 = QMSHEditor.dpToPx(10.0F);
    { BuilderLinearLayout header = new BuilderLinearLayout(context);
      header.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, d40));
      header.withPadding(0);
      header.setOrientation(HORIZONTAL);
      headerRow = header;
    }
    { BuilderLinearLayout path = new BuilderLinearLayout(context);
      path.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, d40));
      path.withPadding(0);
      path.setOrientation(VERTICAL);
      pathRow = path;
    }
    { BuilderLinearLayout content = new BuilderLinearLayout(context);
      // Zero height with weight 1 lets this row take whatever height its parent leaves after the
      // fixed rows.
      content.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
      content.withPadding(0);
      content.setOrientation(VERTICAL);
      contentRow = content;
    }
    final int[] labelColors = new int[] { 0xffc0c0c0, 0xff404040, 0xff404040 };
    // getSizeMode is treated as 1-based; minus one must give 0, 1 or 2 because it indexes the
    // three-entry color arrays, and it seeds themeIndex for the first draws.
    final int theme = themeIndex = EditorState.getSizeMode() - 1;
    { StyledLabel label = new StyledLabel(context);
      label.setLayoutParams(newLinearParams(0, MATCH_PARENT, 1.0F, 0, 0, 0, 0));
      label.withPadding(d10, 0, d10, 0);
      label.setGravity(LEFT | CENTER_VERTICAL);
      label.setTypeface(Typeface.DEFAULT_BOLD);
      label.withTextSize(14);
      label.setTextColor(labelColors[theme]);
      label.setText("...");
      pathLabel = label; }
    pathLabel.setSingleLine();
    // A middle ellipsis keeps both the start and end of a long folder name visible on one line.
    pathLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    { String[] iconNames = new String[] { "home", "mkdir", "refresh", "\u2191", "\u2193" };
      iconButtons = new ImageBuilder[5];
      for (int i = 0; i < 5; ++i) {
        // The anonymous classes below capture this final copy, since the changing loop variable
        // cannot be captured.
        final int iconIndex = i;
        // the "mkdir" button is not shown
        if (i != 1) {
          ImageBuilder ib = new ImageBuilder(context);
          ib.setLayoutParams(newWrappedLinearParams(d40, d40));
          ib.withoutPadding();
          ib.setBackgroundColor(0x00000000);
          // Each button gets its own drawable, so its cached path belongs to one icon and is built
          // from the size seen on its first draw.
          ib.setImageDrawable(new PathDrawable() {
            protected final StyledPaint paint = new StyledPaint();
            protected Path path = null;
            protected final int[] colors = new int[] { 0xffc0c0c0,  0xff404040,  0xff404040 };
            { paint.setAntiAlias(true);
              paint.setStyle(StyledPaint.fillStyle); }
            @Override
            public final void drawContent(Canvas canvas, int w, int h) {
              // The theme is read on every draw rather than fixed in the paint, so invalidating
              // the button is enough after setTheme.
              int current = FileBrowser.this.themeIndex;
              paint.withColor(colors[current]);
              switch (iconIndex) {
                case 0: {
                  // house outline
                  if (path == null) {
                    // Nine x,y pairs; with w = h = 120 the points run (40,80), (40,55), (60,40),
                    // (80,55), (80,80), (65,80), (65,60), (55,60), (55,80): walls, roof peak, and
                    // a notch cut up from the floor.
                    int[] buf = new int[18];
                    int idx = 0;
                    int a = w / 3;
                    int b = h / 3;
                    int c = h / 8;
                    buf[idx++] = a;
                    buf[idx++] = h - b;
                    buf[idx++] = a;
                    buf[idx++] = b + c;
                    buf[idx++] = w / 2;
                    buf[idx++] = b;
                    buf[idx++] = w - a;
                    buf[idx++] = b + c;
                    buf[idx++] = w - a;
                    buf[idx++] = h - b;
                    buf[idx++] = w - a - w / 8;
                    buf[idx++] = h - b;
                    buf[idx++] = w - a - w / 8;
                    buf[idx++] = h / 2;
                    buf[idx++] = a + w / 8;
                    buf[idx++] = h / 2;
                    buf[idx++] = a + w / 8;
                    buf[idx++] = h - b;
                    path = closedPath(buf); }
                  canvas.drawPath(path, paint); break; }
                case 1: {
                  canvas.drawRect(w / 2 - 2,
                                  h / 3,
                                  w / 2 + 2, h - h / 3,
                                  paint);
                  canvas.drawRect(w / 3,
                                  h / 2 - 2,
                                  w - w / 3,
                                  h / 2 + 2,
                                  paint); break; }
                case 2: {
                  // The fill style is reset here because the end of this case switches the shared
                  // paint to stroke for the arc; without it the next draw would only outline the
                  // stem and arrow head.
                  paint.setStyle(StyledPaint.fillStyle);
                  int a = w / 2;
                  int b = w / 40;
                  int c = h / 3;
                  int d = h - c;
                  int e = h / 20;
                  // A short stem below the arc at y = 2h/3: with w = h = 120, b = 3 and e = 6, the
                  // rect spans (57,74) to (63,86).
                  canvas.drawRect(a - b, d - e,
                                  a + b, d + e,
                                  paint);
                  // arrow head at the end of the refresh arc
                  if (path == null) {
                    int[] buf = new int[6];
                    int idx = 0;
                    int x1 = w - w/3 - w/20 - b;
                    int y1 = h/2;
                    int x2 = w - w/3 + w/20 + b;
                    int y2 = h/2;
                    int x3 = w - w/3;
                    int y3 = h/2 + h/8;
                    buf[idx++] = x1;
                    buf[idx++] = y1;
                    buf[idx++] = x2;
                    buf[idx++] = y2;
                    buf[idx++] = x3;
                    buf[idx++] = y3;
                    path = closedPath(buf); }
                  canvas.drawPath(path, paint);
                  paint.setStyle(StyledPaint.strokeStyle);
                  paint.setStrokeWidth((float)(w/20));
                  // The arc starts at 90 degrees, the bottom, since canvas angles grow clockwise,
                  // and sweeps 270 to end at the right side, where the arrow head sits.
                  canvas.drawArc(new RectF(w/3, h/3, w-w/3, h-h/3), 90.0F, 270.0F, false, paint); break; }
                case 3: {
                  // arrow pointing up
                  if (path == null) {
                    int[] buf = new int[6];
                    int idx = 0;
                    // With w = h = 120 the corners are (42,78), apex (60,42) and (78,78); the down
                    // arrow below mirrors this by swapping the two y values.
                    int triW = w/3;
                    int a = triW + 2;
                    int b = h/3 + 2;
                    int c = w/2;
                    int d = h - h/3 - 2;
                    int e = w - triW - 2;
                    buf[idx++] = a;
                    buf[idx++] = d;
                    buf[idx++] = c;
                    buf[idx++] = b;
                    buf[idx++] = e;
                    buf[idx++] = d;
                    path = closedPath (buf); }
                  canvas.drawPath(path, paint); break; }
                case 4: {
                  // arrow pointing down
                  if (path == null) {
                    int[] buf = new int[6];
                    int idx = 0;
                    int triW = w/3;
                    int a = triW + 2;
                    int b = h/3 + 2;
                    int c = w/2;
                    int d = h - h/3 - 2;
                    int e = w - triW - 2;
                    buf[idx++] = a;
                    buf[idx++] = b;
                    buf[idx++] = c;
                    buf[idx++] = d;
                    buf[idx++] = e;
                    buf[idx++] = b;
                    path = closedPath (buf); }
                  canvas.drawPath(path, paint); break; }
                default:
                  break;
              }
            }
          });
          iconButtons[i] = ib;
          ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              if (EditorState.isPickModeDefault()) QMSHEditor.instance.playClick();
              // Guards refresh, which dereferences currentDir, along with the scroll actions that
              // have nothing to show yet.
              if (currentDir == null) {
                return;
              }
              if (iconIndex == 0) {
                navigateHome();
              }
              if (iconIndex == 2) {
                refresh();
              }
              if (iconIndex == 3) {
                crumbScroller.smoothScrollTo(0, 0);
              }
              if (iconIndex == 4) {
                // Scrolls so the last row meets the panel's bottom edge: 40 entries of 90 px in an
                // 800 px panel give 3600 - 800 = 2800.
                crumbScroller.smoothScrollTo(0, (entryCount * itemHeight) - crumbScroller.getHeight());
              }
            }
          });
          headerRow.addView(ib);
          // The folder name goes right after the home button, so the header reads home, name,
          // refresh, up, down.
          if (i == 0) headerRow.addView(pathLabel);
        }
      } }
    { HorizontalScroller sv = new HorizontalScroller(context);
      sv.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
      sv.clearPadding();
      sv.setHorizontalScrollBarEnabled(false);
      scrollView = sv; }
    { BuilderLinearLayout crumbs = new BuilderLinearLayout(context);
      crumbs.setLayoutParams(newWrappedLinearParams(WRAP_CONTENT, MATCH_PARENT));
      crumbs.withPadding(0);
      crumbs.setOrientation(HORIZONTAL);
      crumbRow = crumbs; }
    { ScrollPanel sp = new ScrollPanel(context);
      sp.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
      // This panel holds listRow, so the up and down buttons scroll the file list through it.
      crumbScroller = sp.clearPadding(); }
    { BuilderLinearLayout list = new BuilderLinearLayout(context);
      list.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
      list.withPadding(0);
      list.setOrientation(VERTICAL);
      listRow = list; }
    // Crumbs scroll sideways inside pathRow; the list and the close block scroll vertically inside
    // contentRow.
    scrollView.addView(crumbRow);
    pathRow.addView(scrollView);
    crumbScroller.addView(listRow);
    contentRow.addView(crumbScroller);
    final int textSize = QMSHEditor.dpToPx(14.0F);
    final StyledPaint normalText = new StyledPaint();
    normalText.setAntiAlias(true);
    normalText.setStyle(StyledPaint.fillStyle);
    normalText.setTextSize((float)(textSize));
    normalText.withColor(themeColors[theme]);
    final StyledPaint boldText = new StyledPaint();
    boldText.setAntiAlias(true);
    boldText.setStyle(StyledPaint.fillStyle);
    boldText.setTextSize((float)(textSize));
    boldText.withColor(themeColors[theme]);
    boldText.setFakeBoldText(true);
    // Offset from a row's middle to the text baseline, two fifths of the text size: 42 px text
    // gives 16.
    final int baseline = (int) ((textSize / 5.0) * 2.0);
    final StyledPaint evenRowPaint = new StyledPaint();
    evenRowPaint.setAntiAlias(false);
    evenRowPaint.setStyle(StyledPaint.fillStyle);
    evenRowPaint.withColor(shadowColors[theme]);
    final StyledPaint oddRowPaint = new StyledPaint();
    oddRowPaint.setAntiAlias(false);
    oddRowPaint.setStyle(StyledPaint.fillStyle);
    oddRowPaint.withColor(highlightColors[theme]);
    // text fade-out shaders, per orientation and theme
    final GradientShader[][] shaders = new GradientShader[2][];
    // One-element arrays let the anonymous view update these values, which plain captured locals
    // would not allow; they record what the shaders were last built or applied for.
    final int[] lastWidth = new int[] { 0 };
    final int[] lastOrientation = new int[] { -1 };
    final int[] lastTheme = new int[] { -1 };
    listParams = newLinearParams(MATCH_PARENT, 0, 0.0F, 0, 0, 0, 0);
    { ColorBar cb = new ColorBar(context) {
        @Override
        public final void draw(Canvas canvas) {
          super.draw(canvas);
          int width = canvas.getWidth();
          canvas.getHeight();
          // Drawing is skipped until refresh has set both arrays with matching lengths, which
          // keeps the flag lookup below in bounds.
          if (entryLabels != null && isDirectoryFlags != null && entryLabels.length == isDirectoryFlags.length) {
            // Theme and orientation come from EditorState here, not from themeIndex; orientation
            // minus one must be 0 or 1 to index shaders.
            int currentTheme = EditorState.getSizeMode() - 1;
            int orientation = EditorState.getOrientation() - 1;
            // A width change rebuilds this orientation's three shaders and clears lastOrientation
            // so the check below applies them again.
            if (width != lastWidth[0]) {
              lastWidth[0] = width;
              shaders[orientation] = null;
              lastOrientation[0] = -1;
              if (shaders[orientation] == null) {
                shaders[orientation] = new GradientShader[3];
                for (int i = 0; i < 3; ++i) {
                  // Each shader fades text from its theme color to the same color with zero alpha
                  // between width - 4*padding and width - 2*padding; at width 1080 and padding 15
                  // that is x = 1020 to 1050, so long names fade before the right edge.
                  shaders[orientation][i] = new GradientShader(width - padding*4, 0.0, width - padding*2, 0.0, themeColors[i], themeColors[i] & 0xFFFFFF, GradientShader.CLAMP_TILE);
                }
              }
            }
            // Shaders are swapped only when orientation or theme changed, and only if that
            // orientation already has a set.
            if (orientation != lastOrientation[0] || currentTheme != lastTheme[0]) {
              lastOrientation[0] = orientation;
              lastTheme[0] = currentTheme;
              if (shaders[orientation] != null) {
                normalText.setShader(shaders[orientation][currentTheme]);
                boldText.setShader(shaders[orientation][currentTheme]);
              }
            }
            // Row i covers y from rowHeight*i to rowHeight*(i+1); even rows get the shadow color,
            // odd rows the highlight color.
            for (int i = 0; i < entryLabels.length; i+=2) {
              canvas.drawRect(0.0F, rowHeight * (i), width, rowHeight*(i) + rowHeight, evenRowPaint);
            }
            for (int i = 1; i < entryLabels.length; i+=2) {
              canvas.drawRect(0.0F, rowHeight * (i), width, rowHeight*(i) + rowHeight, oddRowPaint);
            }
            for (int i = 0; i < entryLabels.length; ++i) {
              // Text starts at 2*padding and sits baseline below the row's middle; with rowHeight
              // 90 and offset 16, row 2 draws at 180 + 45 + 16 = 241.
              canvas.drawText(entryLabels[i], padding*2, rowHeight*i + rowHeight / 2 + baseline, (isDirectoryFlags[i] ? boldText : normalText));
            } }
        }
      };
      cb.setLayoutParams(listParams);
      cb.clearPadding();
      cb.setBackgroundColor(0x00FFFFFF);
      fileListView = cb; }
    listRow.addView(fileListView);
    // Last touch position, kept so the click handler can tell which row was hit.
    final int[] touchPoint = new int[] { 0, 0 };
    fileListView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent me) {
          touchPoint[0] = (int) me.getX();
          touchPoint[1] = (int) me.getY();
          // Returning false leaves the event to the view, so the click listener still fires.
          return false;
        }
      });
    fileListView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // Row from the last touch y: with rowHeight 90, y = 200 gives row 2; the bounds check
          // drops taps past the last row.
          int idx = touchPoint[1] / rowHeight;
          if (entries != null && idx >= 0 && idx < entries.length) {
            if (EditorState.isPickModeDefault()) QMSHEditor.instance.playClick();
            File f = entries[idx];
            // Folders navigate; only files set selectedFile and selectedName, and both are set
            // before the listener is told.
            if (f.isDirectory()) {
              navigateTo(f);
              return;
            }
            selectedFile = f;
            selectedName = f.getName();
            if (fileSelectedListener != null) fileSelectedListener.accept(f);
          }
        }
      });
    // A block five header heights tall below the list, holding a large home icon; tapping it
    // removes the block and goes home.
    final FluentLayout closeLayout = new FluentLayout(context);
    closeLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, d40 * 5));
    closeLayout.withPadding(0);
    final ImageBuilder closeIcon = new ImageBuilder(context);
    // The icon is a square twice the header height, pinned to the top of the block.
    closeIcon.setLayoutParams(newRelativeParamsWithRules(d40 * 2, d40 * 2, 0, 0, 0, 0, new int[] { ALIGN_PARENT_TOP }));
    closeIcon.withoutPadding();
    closeIcon.setBackgroundColor(0x00000000);
    closeIcon.setImageDrawable(new PathDrawable() {
      protected final StyledPaint backgroundPaint = new StyledPaint();
      protected final StyledPaint shapePaint = new StyledPaint();
      protected final StyledPaint outlinePaint = new StyledPaint();
      protected Path housePath;
      protected Path trianglePath;
      protected final int[]
      fillColors = new int[] { 0xff303030, 0xffffffff, 0xffd8d8d8 },
      strokeColors = new int[] { 0xff808080, 0xffc0c0c0, 0xffffffff };
      { backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(StyledPaint.fillStyle);
        shapePaint.setAntiAlias(true);
        shapePaint.setStyle(StyledPaint.fillStyle);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(StyledPaint.strokeStyle);
        outlinePaint.setStrokeWidth((float)(dp2())); }
      @Override
      public final void drawContent(Canvas canvas, int w, int h) {
        // Colors follow the current theme on each draw; the theme callback invalidates this icon
        // so it picks up a change.
        int idx = FileBrowser.this.themeIndex;
        backgroundPaint.withColor(fillColors[idx]);
        shapePaint.withColor(strokeColors[idx]);
        outlinePaint.withColor(strokeColors[idx]);
        int a = w / 2;
        int b = h / 2;
        int c = w / 40;
        // A filled disc inset by w/40, then an open outline from the bottom sweeping 270 degrees
        // to the right side, a stem at the bottom and an arrow head at the arc's right end.
        canvas.drawCircle(a, b, a - c, backgroundPaint);
        int d = w / 8;
        int e = h / 8;
        int f = w - d;
        int g = h - e;
        canvas.drawArc(new RectF(d, e, f, g), 90.0F, 270.0F, false, outlinePaint);
        int a2 = w / 80;
        int h2 = h / 20;
        int a3 = a - a2;
        int y1 = g - h2;
        int a4 = a + a2;
        int y2 = g + h2;
        canvas.drawRect(a3, y1, a4, y2, shapePaint);
        // The same nine points as the header's home icon, built once from the first draw's size
        // and reused.
        if (housePath == null) {
          int[] buf = new int[18];
          int idx2 = 0;
          int A = w/3;
          int B = h/3;
          int C = h/8;
          int D = w/2;
          int E = w - w/3;
          int F = h/2;
          int G = h - h/3;
          int H = w/3 + w/8;
          buf[idx2++] = A;
          buf[idx2++] = G;
          buf[idx2++] = A;
          buf[idx2++] = B + C;
          buf[idx2++] = D;
          buf[idx2++] = B;
          buf[idx2++] = E;
          buf[idx2++] = B + C;
          buf[idx2++] = E;
          buf[idx2++] = G;
          buf[idx2++] = E - w/8;
          buf[idx2++] = G;
          buf[idx2++] = E - w/8;
          buf[idx2++] = F;
          buf[idx2++] = H;
          buf[idx2++] = F;
          buf[idx2++] = H;
          buf[idx2++] = G;
          housePath = closedPath(buf);
        }
        // arrow head at the right end of the arc
        if (trianglePath == null) {
          int[] buf = new int[6];
          int idx2 = 0;
          int half = w / 20;
          // With w = h = 240: f = 210, b = 120, half = 12, giving (198,120), (222,120) and
          // (210,144).
          buf[idx2++] = f - half;
          buf[idx2++] = b;
          buf[idx2++] = f + half;
          buf[idx2++] = b;
          buf[idx2++] = f;
          buf[idx2++] = b + h / 10;
          trianglePath = closedPath(buf);
        }
        canvas.drawPath(trianglePath, shapePaint);
        canvas.drawPath(housePath, shapePaint);
      }
    });
    closeIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          if (EditorState.isPickModeDefault()) {
            QMSHEditor.instance.playClick();
          }
          // The block is taken out of listRow on its first tap, before navigating home.
          listRow.removeView(closeLayout);
          navigateHome();
        }
      });
    closeLayout.addView(closeIcon);
    listRow.addView(closeLayout);
    // The paints are constructor locals, so this callback is the only route by which setTheme can
    // recolor them.
    themeListener = new IntCallback() {
      @Override
      public final void accept(int idx) {
        pathLabel.setTextColor(labelColors[idx]);
        closeIcon.invalidate();
        normalText.withColor(themeColors[idx]);
        boldText.withColor(themeColors[idx]);
        evenRowPaint.withColor(shadowColors[idx]);
        oddRowPaint.withColor(highlightColors[idx]);
      }
    };
    // Set last; the drawing and click code that uses these, including the division by rowHeight,
    // only runs after construction.
    padding = QMSHEditor.dpToPx(5.0F);
    headerHeight = QMSHEditor.dpToPx(40.0F);
    rowHeight = QMSHEditor.dpToPx(30.0F);
    itemHeight = rowHeight;
  }

  public final void refresh() {
    // Times the whole rebuild and prints the elapsed time at the end.
    Stopwatch sw = new Stopwatch((byte) 0);
    File dir = currentDir;
    // listFiles returns null when the path is not a folder or cannot be read; an empty array is
    // used instead so the rest shows an empty list.
    File[] files = dir.listFiles();
    if (files == null) {
      files = new File[0];
    }

    if (files != null && files.length > 1) {
      // Sorts by name only, ignoring case, so folders and files interleave: file "b.txt" comes
      // before folder "Docs".
      Arrays.sort(files, fileNameComparator);
    }
    // Until isDirectoryFlags is rebuilt below, the two arrays can differ in length, which the draw
    // check guards against.
    entries = files;
    String[] labels = new String[files.length];
    entryLabels = labels;
    for (int i = 0; i < files.length; ++i) {
      if (files[i].isDirectory()) {
        labels[i] = files[i].getName() + "/";
      } else {
        labels[i] = files[i].getName();
      }
    }
    // For the root folder getName is empty, so the label shows just "/".
    pathLabel.setText(dir.getName() + "/");
    crumbRow.removeAllViews();
    entryCount = labels.length;
    {
      // "/storage/emulated/0" splits into "", "storage", "emulated", "0", giving crumbs "/",
      // "storage/", "emulated/", "0/".
      String[] pathNodes = dir.getAbsolutePath().split("/");
      if (pathNodes.length == 0) {
        // "/".split("/") drops trailing empty strings and returns an empty array, so the root gets
        // one empty segment and a single "/" crumb.
        pathNodes = new String[] { "" };
      }
      crumbViews = new CenteredText[pathNodes.length];
      String pathPrefix = "";

      for (int i = 0; i < pathNodes.length; ++i) {
        String crumbLabel = pathNodes[i] + "/";
        // Accumulates the crumb's full path: the third crumb above opens "/storage/emulated/".
        pathPrefix = pathPrefix + crumbLabel;
        CenteredText crumb = new CenteredText(context);
        // The first crumb, the root, is a fixed square as wide as the header is tall; the rest
        // size to their text.
        int width = i == 0 ? headerHeight : WRAP_CONTENT;
        crumb.setLayoutParams(
            newLinearParams(width, MATCH_PARENT, 0.0F, padding, padding,
                            i < pathNodes.length - 1 ? 0 : padding,
                            padding));

        crumb.withPadding(padding * 2, padding * 2, 0);
        crumb.setBackgroundColor(crumbBackgroundColors[themeIndex]);
        crumb.setTextColor(crumbTextColors[themeIndex]);
        crumb.withTextSize(14);
        crumb.setText(crumbLabel);
        crumbViews[i] = crumb;
        crumbRow.addView(crumb);
        final File crumbDir = new File(pathPrefix);
        // Unreadable ancestors get no click listener, so tapping them does nothing.
        if (crumbDir.canRead()) {
          crumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              if (EditorState.isPickModeDefault()) {
                QMSHEditor.instance.playClick();
              }
              navigateTo(crumbDir);
            }
          });
        }
      }
    }
    isDirectoryFlags = new boolean[labels.length];
    for (int i = 0; i < labels.length; ++i) {
      isDirectoryFlags[i] = files[i].isDirectory();
    }

    // Sizing the list view to all rows lets the vertical panel scroll the full list: 25 entries at
    // 90 px give 2250.
    listParams.height = rowHeight * labels.length;
    fileListView.requestLayout();
    fileListView.invalidate();
    crumbRow.requestLayout();
    listRow.requestLayout();

    // scroll the breadcrumbs to the end once they are laid out
    pathRow.postDelayed(new Runnable() {
      @Override
      public final void run() {
        // A zero delay still queues this after the current layout, so both widths are measured;
        // the offset is how far the crumbs overflow the visible row.
        scrollView.smoothScrollTo(crumbRow.getWidth() - pathRow.getWidth(), 0);
      }
    }, 0L);

    sw.stop().printElapsed("FILE-BROWSER-REFRESH : ");
  }

  /**
   * Stores the index first because the icon drawables read it when redrawn, then recolors the
   * paints through the callback, redraws the icons, recolors the crumbs and redraws the list; the
   * index must be 0 to 2.
   */
  public final void setTheme(int themeIndex) {
    this.themeIndex = themeIndex;
    themeListener.accept(themeIndex);
    for (int i = 0; i < iconButtons.length; ++i) {
      if (iconButtons[i] != null) {
        iconButtons[i].invalidate();
      }
    }
    if (crumbViews != null) {
      for (int i = 0; i < crumbViews.length; ++i) {
        crumbViews[i].setBackgroundColor(crumbBackgroundColors[themeIndex]);
        crumbViews[i].setTextColor(crumbTextColors[themeIndex]);
      } }
    fileListView.invalidate();
  }

  public final void navigateTo(File directory) {
    // Compares File objects by identity, so the same instance again does nothing, while a new File
    // for the same path still refreshes; the listener hears of the change before the listing is
    // rebuilt.
    if (currentDir == directory) return;
    currentDir = directory;
    if (dirChangedListener != null) {
      dirChangedListener.accept(directory);
    }
    refresh();
  }

  public final void navigateHome() {
    // rootDir, when set, replaces the shared external storage folder as home.
    if (rootDir != null) {
      navigateTo(rootDir);
    } else {
      navigateTo(Environment.getExternalStorageDirectory());
    }
  }

  private static final Comparator<File> fileNameComparator = new Comparator<File>() {
    @Override
    public final int compare(File file1, File file2) {
      return String.CASE_INSENSITIVE_ORDER.compare(file1.getName(), file2.getName());
    }
  };
  /**
   * Each color table has three entries, one per theme index 0 to 2.
   */
  private static final int[] themeColors = new int[] { 0xffc0c0c0, 0xff004080, 0xff004080 };
  private static final int[] shadowColors = new int[] { 0x40202020, 0x40ffffff, 0x40ececec };
  private static final int[] highlightColors = new int[] { 0x40000000, 0x00000000, 0x40f8f8f8 };
  private static final int[] crumbBackgroundColors = new int[] { 0xff303030,  0xffececec,  0xfff8f8f8 };
  private static final int[] crumbTextColors = new int[] { 0xff808080, 0xff404040, 0xff404040 };
}
