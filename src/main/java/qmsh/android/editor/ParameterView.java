/*
 * Builds a bottom or side panel for editing a list of Declaration values. It has a header (title,
 * mode toggles, reset arrow and expand arrow), a scrolling list with one row per declaration plus
 * a slider row whenever both min and max are set, and a summary row counting the types.
 * setParameters builds the rows and their handlers. Every edit writes Declaration.value, sets
 * valid, and calls notifyListener on the paramGroup field unless assemble mode defers it, so that
 * field must hold the same Script. serialize and loadValues exchange values as text; pasteValues
 * reads brace lists. applyTheme resizes the shared panelParams and bottomParams from shown,
 * orientation, mode and expanded.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.text.DecimalFormat;

/** Encapsulates a multi-line parameter editor UI, that is attachable to a parent view and can be used to edit an entire array of Parameters. */

final class ParameterView extends LinearLayout {

  /** Various view types for the editor. */

  public static final class Mode {

    /** Summary mode. */
    public static final int SUMMARY = 1;

    /** Detail mode: parameters can be opened and reset from the header. */
    public static final int DETAIL = 2;

    /**
     * The two modes toggled by the header surface; setMode and the click handler only ever switch
     * between these values.
     */
    private static final int[] modes = new int[] {SUMMARY, DETAIL};

    protected Mode() {
    }

    /** Returns the various view types for the parameter editor. */
    public static int[] copyValues() {
      // Returns a clone, so a caller that edits the array leaves the shared modes table unchanged.
      return modes.clone();
    }
  }

  /** Formatter for floating-point parameters. */
  private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

  /** Data model of all parameters represented by this view. */
  Script paramGroup;

  /** Color styling for the slider button. */
  private static final int[] sliderButtonColors = new int[] {0xFF101010, 0xFFD8D8D8, 0xFFD8D8D8};

  /** Current view panel wrapping this view. */
  MeshViewPanel parentView;

  /** Background color for even rows. */
  private static final int[] rowBgEven = new int[] {0xFF484848, 0xFFF8F8F8, 0xFFF8F8F8};

  /** Background color for odd rows. */
  private static final int[] rowBgOdd = new int[] {0xFF383838, 0xFFECECEC, 0xFFECECEC};

  /** Text color for the type label. */
  private static final int[] labelTextColors = new int[] {0xFF80C0F8, 0xFF004080, 0xFF004080};

  /** Text color for the name label. */
  private static final int[] valueTextColors = new int[] {0xFFC0C0C0, 0xFF404040, 0xFF404040};

  /** Background color for the type and value labels of even rows. */
  private static final int[] nameBgEven = new int[] {0xFF383838, 0xFFFFFFFF, 0xFFFFFFFF};

  /** Background color for the type and value labels of odd rows. */
  private static final int[] nameBgOdd = new int[] {0xFF303030, 0xFFF4F4F4, 0xFFF4F4F4};

  /** Text color for the value label. */
  private static final int[] secondaryTextColors = new int[] {0xFFC0C0C0, 0xFF002040, 0xFF002040};

  /** Color styling for modified parameter indicator. */
  private static final int[] boolOnColors = new int[] {0xFF80C0F8, 0xFF80C0F8, 0xFF80C0F8};
  /**
   * Indicator color used when Declaration.modified is false; like every color table here, it is
   * indexed by a zero-based theme index.
   */
  private static final int[] boolOffColors = new int[] {0xFF808080, 0xFF808080, 0xFF808080};

  /**
   * Background and text colors of the type-count summary row that setParameters appends last.
   */
  private static final int[] summaryBgColors = new int[] {0xFF202020, 0xFFC0C0C0, 0xFFD0D0D0};
  private static final int[] summaryTextColors = new int[] {0xFF606060, 0xFF606060, 0xFF606060};

  /** Color styling for parameter slider view. */
  static int[][] sliderTrackColors = new int[][] {{0xFF282828, 0xFF202020},
                                                  {0xFFE0E0E0, 0xFFD0D0D0},
                                                  {0xFFE0E0E0, 0xFFD0D0D0}};
  /**
   * Package-visible background of the whole panel, set once in the constructor from the theme at
   * creation time.
   */
  static final int[] panelBgColors = new int[] {0xFF181818, 0xFFA0A0A0, 0xFFA0A0A0};

  /**
   * Colors of the header row and of its title label; themeListener reapplies them on a theme
   * change.
   */
  private static final int[] headerBgColors = new int[] {0xFF202020, 0xFF606060, 0xFFC0C0C0};
  private static final int[] headerTextColors = new int[] {0xFFECECEC, 0xFFECECEC, 0xFFF8F8F8};

  /**
   * Color of the narrow assemble switch when assemble mode is on.
   */
  private static final int[] assembleBgColors = new int[] {0xFF60A040, 0xFF60A040, 0xFF60A040};
  /**
   * Color of the same switch, and of the bar under the Multi-Edit block, when assemble mode is
   * off.
   */
  private static final int[] immediateBgColors = new int[] {0xFF303030, 0xFF484848, 0xFFE0E0E0};
  /**
   * Background and text of the Multi-Edit button, which is hidden while multi-edit is on.
   */
  private static final int[] multiEditBgColors = new int[] {0xFF282828, 0xFF505050, 0xFFD0D0D0};
  private static final int[] multiEditTextColors = new int[] {0xFFC0C0C0, 0xFFC0C0C0, 0xFFF8F8F8};

  /**
   * Colors of the label that reads Immediate or Assemble inside the column that toggles
   * multi-edit.
   */
  private static final int[] immediateTextBgColors = new int[] {0xFF505050, 0xFF505050, 0xFFD0D0D0};
  private static final int[] immediateTextColors = new int[] {0xFFC0C0C0, 0xFFC0C0C0, 0xFFF8F8F8};

  /**
   * Colors of the thin strip above that label, and of the side strip on the landscape surface,
   * showing whether multi-edit is on.
   */
  private static final int[] multiSwitchOnColors = new int[] {0xFF60A040, 0xFF60A040, 0xFF60A040};
  private static final int[] multiSwitchOffColors = new int[] {0xFF303030, 0xFF303030, 0xFFE0E0E0};

  /**
   * Background of the expand-arrow button at the right end of the header.
   */
  private static final int[] iconBgColors = new int[] {0xFF404040, 0xFF404040, 0xFFF0F0F0};

  /**
   * Partly transparent tint (alpha 0xC0) of the abort overlay that covers the rows while aborting.
   */
  private static final int[] overlayColors = new int[] {0xC0002040, 0xC0204080, 0xC080A0C0};

  /**
   * Fill drawn behind the landscape header surface in detail mode.
   */
  private static final int[] separatorColors = new int[] {0xFF101010, 0xFF484848, 0xFFA0A0A0};

  /**
   * Text color of the Parameters title drawn on the landscape header surface.
   */
  private static final int[] titleColors = new int[] {0xFFE0E0E0, 0xFFF0F0F0, 0xFFFFFFFF};

  /**
   * Color of the 2 px outline and the plus or minus sign of the square toggle on the header
   * surface.
   */
  private static final int[] valueLineColors = new int[] {0xFF808080, 0xFF808080, 0xFFF0F0F0};

  /** Constrain-to-parent value shortcut. */
  public static int matchParent = RelativeLayout.LayoutParams.MATCH_PARENT;

  /** Constrain-to-children value shortcut. */
  public static int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;

  /** Vertical layout value shortcut. */
  public static int vertical = LinearLayout.VERTICAL;

  /** Horizontal layout value shortcut. */
  public static int horizontal = LinearLayout.HORIZONTAL;

  /** Fill-to-parent layout shortcut. */
  public static int fillSize = LinearLayout.LayoutParams.MATCH_PARENT;

  /** Wrap-to-content layout shortcut. */
  public static int wrapSize = LinearLayout.LayoutParams.WRAP_CONTENT;

  /** Linear-scale layout weights shortcuts. */
  public static int one = 1;

  /** Centering layout shortcut. */
  public static int centerVertical = android.view.Gravity.CENTER_VERTICAL;

  /** Centering layout shortcut. */
  public static int centerGravity = android.view.Gravity.CENTER;

  /** Gravity shortcut. */
  public static int topGravity = android.view.Gravity.TOP;

  /** Gravity shortcut. */
  public static int leftGravity = android.view.Gravity.LEFT;

  /** Gravity shortcut. */
  public static int rightGravity = android.view.Gravity.RIGHT;

  /** Gravity shortcut. */
  public static int bottomGravity = android.view.Gravity.BOTTOM;

  /** Current parent context. */
  private final Context context;

  /** True when the parameter list is expanded. */
  private boolean expanded = true;

  /** True when the parameter list has started aborting. */
  private boolean aborting = false;

  /* True if the parameter list is in multi-edit mode. */
  private boolean multiEdit = false;

  /* True if the parameter list is in delayed-apply (so-called 'assemble') mode. */
  boolean assemble = false;

  /** Value views for every parameter. */
  StyledLabel[] valueViews = null;

  /** Slider view for every parameter. */
  SeekBar[] seekBars = null;

  /** Various hard-coded view dimension values. */
  private int buttonSize;
  /**
   * Panel body height used by applyTheme for portrait and summary layouts; starts at 200 dp and is
   * replaced by the measured row height in setParameters.
   */
  int collapsedHeight;
  /**
   * Fixed 200 dp cap for currentHeight; it is never reassigned after the constructor.
   */
  private int panelHeight;
  /**
   * 80 dp (two 40 dp buttons); the cap for maxHeight, which becomes collapsedHeight outside
   * portrait.
   */
  private int doubleButtonSize;

  /** Current view height. */
  int currentHeight, maxHeight;

  /** Current view mode. */
  private int mode = Mode.SUMMARY;

  /** Side margin for the panel; needed on landscape mode only. */
  int panelLeftMargin;

  /** True when this view is shown. */
  boolean shown = false;

  /** Surface view for showing the parameter editing unit. */
  public ColorBar paramsSurface, multiEditSurface;

  /** Parameter panel layout parameters. */
  RelativeLayout.LayoutParams bottomParams;

  /** Affects change in view colors, when a theme change is notified. */
  IntCallback themeListener, themeListener1;

  /** Shared panel parameters. */
  private RelativeLayout.LayoutParams panelParams;

  /** Theme callbacks for every row of the parameter list. */
  IntCallback[] sliderActions;

  /** Toggles for the assemble and multi-edit modes. */
  private TaskStep assembleAction, multiEditAction;

  /** Layout containers. */
  public BuilderLinearLayout contentLayout;
  /**
   * contentRow holds the header controls left of the expand arrow; rowsContainer is the vertical
   * list that setParameters fills and clearParameters empties.
   */
  private BuilderLinearLayout contentRow, rowsContainer;
  /**
   * bottomPanel stacks the scrolling rows and the abort overlay in one frame, so the overlay can
   * cover the rows.
   */
  private FluentLayout bottomPanel, abortOverlay;
  /**
   * Scrolls rowsContainer when the rows are taller than the panel body.
   */
  private ScrollPanel scrollContainer;

  /** Layout parameters. */
  private LinearLayout.LayoutParams contentParams, listParams;

  /** Views for the parameter title, the reset icon and the expansion control. */
  private StyledLabel titleLabel;
  /**
   * expandIcon is the header's ArrowIcon button, which starts a reset; expandIconView is the arrow
   * button that toggles expanded.
   */
  private ImageBuilder expandIcon, expandIconView;

  /** Abort-related views. */
  private StyledLabel abortingLabel, abortButton;

  /** Icon for the parameter info button. */
  private static PathDrawable circleIcon;

  /** Slider background drawable. */
  static OrientedGradient sliderBackground;

  /** Icon-drawable objects for the slider buttons. */
  private static PathDrawable plusIcon, minusIcon;

  /** Theme callback for the abort overlay. */
  IntCallback abortListener;

  /** Initializes an empty parameter view. */
  public ParameterView(Context parent) {
    super(parent);
    context = parent;

    // All sizes are pixels converted from dp, so the layout scales with screen density.
    buttonSize = QMSHEditor.dpToPx(40f);
    collapsedHeight = QMSHEditor.dpToPx(200f);
    panelHeight = collapsedHeight;
    doubleButtonSize = buttonSize * 2;
    // Until setParameters measures the rows, the panel assumes the full 200 dp body height.
    currentHeight = panelHeight;
    maxHeight = doubleButtonSize;
    // Every theme lookup subtracts 1 from EditorState.getSizeMode(), so with three-entry color
    // tables it must return 1 to 3.
    final int modeIndex = EditorState.getSizeMode() - 1;
    // Fixed dp distances reused below: 8 dp margins and strips, a 90 dp column width, and a 360 dp
    // left inset for the landscape surface.
    final int THRESHOLD_MARGIN = QMSHEditor.dpToPx(8f);
    final int MINIMUM_BUTTON_WIDTH = QMSHEditor.dpToPx(90f);
    final int SURFACE_LEFT_PADDING = QMSHEditor.dpToPx(360f);
    // A one-element array lets the anonymous draw override clear this flag, since captured locals
    // must be effectively final.
    final boolean[] stretchFlag = new boolean[] {true};

    // Initializes the basic panel for all parameter-based elements.
    panelParams = relativeParams(fillSize, buttonSize + panelHeight, 0, 0, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    mode = Mode.SUMMARY;
    // panelParams is kept as a field because applyTheme later resizes and repositions this view by
    // editing it in place.
    setLayoutParams(panelParams);
    setOrientation(vertical);
    setPadding(0, 0, 0, 0);
    setBackgroundColor(panelBgColors[modeIndex]);
    // 40 dp; it is the height of the landscape header surface and the width of each of its two
    // right-hand click zones.
    final int THIRD_BUTTON_WIDTH = QMSHEditor.dpToPx(40f);

    // Paints for the header surface.
    StyledPaint styledPaint = new StyledPaint();
    // withColor returns the paint that is kept; the draw code captures these paints and
    // themeListener1 recolors them later.
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint linePaint = styledPaint.withColor(valueLineColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint separatorPaint = styledPaint.withColor(separatorColors[modeIndex]);

    // titleH is two fifths of the text size and is added to h/2 as the baseline to center text
    // vertically; at 2 px per dp, 13 dp gives 26 px and titleH 10.
    final int textSize = QMSHEditor.dpToPx(13f);
    final int titleH = (int) (textSize / 5.0 * 2.0);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(true);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint plainPaint = styledPaint.withColor(titleColors[modeIndex]);
    plainPaint.setTextSize(textSize);
    plainPaint.setFakeBoldText(true);
    final boolean[] stretch = stretchFlag;

    // This ArrowIcon is separate from the header button's because ArrowIcon builds its path once,
    // from the size of its first draw, and this one is drawn at the surface height.
    final PathDrawable arrowIcon = new ArrowIcon();
    // Full width, 40 dp tall, right-aligned, with a 360 dp left margin that the first draw may
    // widen.
    final RelativeLayout.LayoutParams surfaceParams = relativeParams(fillSize, THIRD_BUTTON_WIDTH, SURFACE_LEFT_PADDING, 0, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT);

    // In landscape, this surface replaces the header's title and reset button by drawing them and
    // handling taps by x position.
    paramsSurface = new ColorBar(context) {
      @Override
      public void draw(Canvas step) {
        super.draw(step);
        final int w = step.getWidth(), h = step.getHeight();
        // Runs only on the first draw after construction, because the flag is cleared and never
        // set again.
        if (stretch[0]) {
          stretch[0] = false;
          if (w > SURFACE_LEFT_PADDING) {
            // The margin change is posted so it runs after the current draw pass, not while the
            // canvas is being drawn.
            post(new Runnable() {
              @Override
              public void run() {
                // Keeps the last third of the space beyond 360 dp; for w = 900 px and a 360 px
                // inset: 360 + 540 / 3 × 2 = 720. applyTheme also uses this margin for the
                // landscape panel.
                panelLeftMargin = SURFACE_LEFT_PADDING + (w - SURFACE_LEFT_PADDING) / 3 * 2;
                surfaceParams.leftMargin = panelLeftMargin;
                paramsSurface.invalidate();
                paramsSurface.requestLayout();
              }
            });
          }
        }

        // When expanded the separator fills the whole bar; when collapsed only the rightmost
        // h-wide square, where the toggle sits.
        if (mode == Mode.DETAIL)
          step.drawRect(expanded? 0 : w - h, 0, w, h, separatorPaint);

        // Draws a square button.
        step.drawRect(w - h + h/4, h/4, w - h + h/4 + 2, h - h/4, linePaint);
        // Together these four 2 px rectangles outline a square inset by h/4 inside the rightmost h
        // × h cell.
        step.drawRect(w - h + h/4, h/4, w - h/4, h/4 + 2, linePaint);
        step.drawRect(w - h + h/4, h - h/4 - 2, w - h/4, h - h/4, linePaint);
        step.drawRect(w - h/4 - 2, h/4, w - h/4, h - h/4, linePaint);

        // Draws a plus sign in summary mode, a minus sign otherwise.
        if (mode == Mode.SUMMARY)
          step.drawRect(w - h/2 - 1, h/4, w - h/2 + 1, h - h/4, linePaint);
        else
          step.drawRect(w - h + h/4, h/2 - 1, w - h/4, h/2 + 1, linePaint);

        // Drawn only in detail mode, with the same two-fifths baseline offset computed above.
        if (mode == Mode.DETAIL)
          // Prints the parameter-panel title.
          step.drawText("Parameters", h/4, h/2 + titleH, plainPaint);

        // Draws the reset icon.
        if (mode == Mode.DETAIL) {
          // Moves the origin to the second h-wide cell from the right, so the arrow lands on the
          // reset zone that onClick checks; the next translate undoes the shift exactly.
          step.translate(w - h - h, 0);
          arrowIcon.drawContent(step, h, h);
          step.translate(h + h - w, 0);
        }
      }
    };
    paramsSurface.setLayoutParams(surfaceParams);
    paramsSurface = paramsSurface.clearPadding();
    // A transparent background leaves the panel color behind the drawn shapes visible.
    paramsSurface.setBackgroundColor(0x00FFFFFF);
    // The touch listener records the last touch point and returns false, so the click still fires
    // and onClick reads the point to choose a zone.
    final int[] touchXY = new int[] {0, 0};
    paramsSurface.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent evt) {
        touchXY[0] = (int) evt.getX();
        touchXY[1] = (int) evt.getY();
        return false;
      }
    });
    paramsSurface.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps do nothing while there are no parameters.
        if (paramGroup == null || paramGroup.declarations == null || paramGroup.declarations.length == 0)
          return;

        // With w = 1000 px and 40 dp = 80 px: x < 840 opens the editor, 840 to 919 resets, and 920
        // and up toggles the mode.
        final int x = touchXY[0], w = paramsSurface.getWidth();
        if (x < w - THIRD_BUTTON_WIDTH - THIRD_BUTTON_WIDTH) {
          // Opens the parameter editor, in detail mode only.
          if (mode != Mode.DETAIL)
            return;

          // The click sound plays only when the pick mode is the default one; every handler in
          // this view follows the same rule.
          if (EditorState.isPickModeDefault())
            QMSHEditor.instance.playClick();
          QMSHEditor.instance.openParameters();
          return;
        }

        // Resets parameters if the 'reset' button has been pressed.
        if (x < w - THIRD_BUTTON_WIDTH) {
          // Resets are possible in detail mode only.
          if (mode != Mode.DETAIL)
            return;

          if (EditorState.isPickModeDefault())
            QMSHEditor.instance.playClick();
          confirmReset();
          return;
        }

        // Otherwise, toggles between summary and detail mode.
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        // Flips the mode, then setMode stores it again and reapplies the layout; setMode calls
        // parentView.requestLayout without a null check.
        mode = mode == Mode.SUMMARY ? Mode.DETAIL : Mode.SUMMARY;
        switch (mode) {
          case Mode.SUMMARY:
            setMode(Mode.SUMMARY);
            break;
          case Mode.DETAIL:
            setMode(Mode.DETAIL);
            break;
        }

        // Both surfaces draw differently per mode, so both are repainted.
        paramsSurface.invalidate();
        multiEditSurface.invalidate();
        if (parentView != null)
          parentView.requestLayout();
        rowsContainer.requestLayout();
      }
    });

    // 8 dp and 90 dp, reused as the side-strip width and the top-band height of the multi-edit
    // surface.
    final int sideGap = THRESHOLD_MARGIN, rowGap = MINIMUM_BUTTON_WIDTH;

    final int plainTextSize = QMSHEditor.dpToPx(11f), boldTextSize = QMSHEditor.dpToPx(11f);
    // The same two-fifths baseline rule as titleH, applied to the 11 dp text of the rotated
    // labels.
    final int plainTitleH = (int) (plainTextSize / 5.0 * 2.0), boldTitleH = (int) (boldTextSize / 5.0 * 2.0);

    // Paints for the multi-edit surface; each is captured by its draw code and recolored by
    // themeListener1.
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint headerPaint = styledPaint.withColor(headerBgColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint immediateBgPaint = styledPaint.withColor(immediateTextBgColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(true);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint immediatePlainPaint = styledPaint.withColor(immediateTextColors[modeIndex]);
    immediatePlainPaint.setTextAlign(StyledPaint.centerAlign);
    immediatePlainPaint.setTextSize(plainTextSize);
    immediatePlainPaint.setFakeBoldText(true);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint multiBgPaint = styledPaint.withColor(multiEditBgColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(true);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint multiPlainPaint = styledPaint.withColor(multiEditTextColors[modeIndex]);
    multiPlainPaint.setTextAlign(StyledPaint.centerAlign);
    multiPlainPaint.setTextSize(boldTextSize);
    multiPlainPaint.setFakeBoldText(true);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint multiOnPaint = styledPaint.withColor(multiSwitchOnColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint multiOffPaint = styledPaint.withColor(multiSwitchOffColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint assemblePaint = styledPaint.withColor(assembleBgColors[modeIndex]);
    styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(false);
    styledPaint.setStyle(StyledPaint.fillStyle);
    final StyledPaint immediatePaint = styledPaint.withColor(immediateBgColors[modeIndex]);

    // Each block drawn on the multi-edit surface is two 40 dp tab widths tall.
    final int tabBtnWidth = THIRD_BUTTON_WIDTH;
    // A vertical 40 dp strip shown only in landscape detail mode when collapsed; it repeats the
    // header's mode toggles in rotated form.
    multiEditSurface = new ColorBar(context) {
      @Override
      public void draw(Canvas step) {
        super.draw(step);
        final int w = step.getWidth(), h = step.getHeight();
        // Same condition as the visibility set in applyTheme, so nothing is drawn while the strip
        // should be hidden.
        if (EditorState.getOrientation() != EditorState.OrientationMode.LANDSCAPE || mode != Mode.DETAIL || expanded)
          return;

        // Layout top down: a rowGap-tall band labeled Immediate or Assemble, then, outside
        // multi-edit, a Multi-Edit block and a thin bar showing assemble state.
        step.drawRect(0, 0, w, h, headerPaint);
        step.drawRect(0, 0, w, rowGap, immediateBgPaint);

        // Draws the mode toggles.
        step.drawRect(0, 0, sideGap, rowGap, multiEdit? multiOnPaint : multiOffPaint);
        // The left sideGap strip of the top band shows multi-edit state; the lower blocks exist
        // only while multi-edit is off, matching the header, where they are hidden.
        if (!multiEdit) {
          step.drawRect(sideGap, rowGap + sideGap, w, rowGap + sideGap + tabBtnWidth * 2, multiBgPaint);
          // This bar is half a side gap tall and takes the assemble color when assemble mode is
          // on.
          step.drawRect(sideGap, rowGap + sideGap + tabBtnWidth * 2, w, rowGap + sideGap + tabBtnWidth * 2 + sideGap/2, assemble? assemblePaint : immediatePaint);
        }
        // Rotating −90° around the band's center makes the text run bottom to top; the matching
        // +90° rotation restores the canvas for later drawing.
        step.rotate(-90f, sideGap + (w - sideGap) / 2, rowGap / 2);

        final String assembleLabel = assemble?
            "Assemble" : "Immediate";
        step.drawText(assembleLabel, sideGap + (w - sideGap) / 2, rowGap / 2 + plainTitleH, immediatePlainPaint);
        step.rotate(90f, sideGap + (w - sideGap) / 2, rowGap / 2);

        if (!multiEdit) {
          step.rotate(-90f, sideGap + (w - sideGap) / 2, rowGap + sideGap + tabBtnWidth);
          step.drawText("Multi-Edit", sideGap + (w - sideGap) / 2, rowGap + sideGap + tabBtnWidth + boldTitleH, multiPlainPaint);
          step.rotate(90f, sideGap + (w - sideGap) / 2, rowGap + sideGap + tabBtnWidth);
        }
      }
    };
    // 40 dp wide, full height, right-aligned, with an 80 dp top margin so it starts below the
    // landscape header.
    multiEditSurface.setLayoutParams(relativeParams(tabBtnWidth, fillSize, 0, tabBtnWidth * 2, 0, 0, RelativeLayout.ALIGN_PARENT_RIGHT));
    multiEditSurface = multiEditSurface.clearPadding();
    multiEditSurface.setBackgroundColor(0x00FFFFFF);
    // Same touch-capture pattern as paramsSurface; the click reads the last touch point.
    final int[] touchXY1 = new int[] {0, 0};
    multiEditSurface.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent evt) {
        touchXY1[0] = (int) evt.getX();
        touchXY1[1] = (int) evt.getY();
        return false;
      }
    });
    multiEditSurface.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int x = touchXY1[0], y = touchXY1[1];
        // Taps in the top band run multiEditAction, as a tap on the header's Immediate/Assemble
        // column does.
        if (y < rowGap) {
          if (EditorState.isPickModeDefault())
            QMSHEditor.instance.playClick();
          multiEditAction.execute();
          multiEditSurface.invalidate();
          return;
        }

        // Executes the assemble toggle.
        if (x <= sideGap || y <= rowGap + sideGap || y >= rowGap + sideGap + tabBtnWidth * 2 || multiEdit)
          return;

        // Reached only for taps right of the side strip and inside the Multi-Edit block, which is
        // drawn only while multi-edit is off; the block toggles assemble, as the header's
        // Multi-Edit button does.
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        assembleAction.execute();
        multiEditSurface.invalidate();
      }
    });
    // Both surfaces start hidden; applyTheme shows them in landscape once the view is shown.
    Layouts.setVisibility(paramsSurface, false);
    Layouts.setVisibility(multiEditSurface, false);
    // Takes a zero-based theme index, recolors the paints the two surfaces captured, and repaints
    // them.
    themeListener1 = new IntCallback() {
      @Override
      public void accept(int value) {
        separatorPaint.withColor(separatorColors[value]);
        linePaint.withColor(valueLineColors[value]);
        plainPaint.withColor(titleColors[value]);
        paramsSurface.invalidate();

        headerPaint.withColor(headerBgColors[value]);
        immediateBgPaint.withColor(immediateTextBgColors[value]);
        immediatePlainPaint.withColor(immediateTextColors[value]);
        multiBgPaint.withColor(multiEditBgColors[value]);
        multiPlainPaint.withColor(multiEditTextColors[value]);

        multiOnPaint.withColor(multiSwitchOnColors[value]);
        multiOffPaint.withColor(multiSwitchOffColors[value]);

        assemblePaint.withColor(assembleBgColors[value]);
        immediatePaint.withColor(immediateBgColors[value]);
        multiEditSurface.invalidate();
      }
    };

    // Create header for all parameter rows.
    BuilderLinearLayout layout = new BuilderLinearLayout(context);
    layout.setLayoutParams(linearParams(matchParent, buttonSize, 0f, 0));
    // The header row is buttonSize tall and horizontal; it is exposed as contentLayout.
    final BuilderLinearLayout header = layout.withPadding(0);
    header.setOrientation(horizontal);
    header.setBackgroundColor(headerBgColors[modeIndex]);
    this.contentLayout = header;

    // Creates the various parts of the header.
    StyledLabel label = new StyledLabel(context);
    // Width 0 with weight 1 makes the title take all width left over by the fixed-size controls.
    label.setLayoutParams(linearParams(0, matchParent, 1f, 0));
    label = label.withPadding(buttonSize / 4, 0, buttonSize / 4, 0);
    label.setGravity(leftGravity | centerVertical);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    final StyledLabel description = label.withTextSize(13);
    description.setText("Parameters");
    description.setTextColor(headerTextColors[modeIndex]);

    ImageBuilder image = new ImageBuilder(context);
    // listParams is shared with applyTheme, which narrows this button to a quarter button in
    // landscape detail mode.
    listParams = linearParams(buttonSize, matchParent, 0f, 0);
    image.setLayoutParams(listParams);
    final ImageBuilder collapseArrow = image.withoutPadding();
    collapseArrow.setBackgroundColor(0x00000000);
    collapseArrow.setImageDrawable(new ArrowIcon());

    // Creates the 'Assemble'/'Immediate' mode button.
    layout = new BuilderLinearLayout(context);
    // A 90 dp vertical column: an 8 dp state strip on top and the Immediate/Assemble label filling
    // the rest.
    layout.setLayoutParams(linearParams(MINIMUM_BUTTON_WIDTH, matchParent, 0f, 0));
    final BuilderLinearLayout immediateTypeLayout = layout.withPadding(0);
    immediateTypeLayout.setOrientation(vertical);
    label = new StyledLabel(context);
    label.setLayoutParams(linearParams(matchParent, 0, 1f, 0));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    final StyledLabel immediateLabel = label.withTextSize(11);
    immediateLabel.setText("Immediate");
    immediateLabel.setTextColor(immediateTextColors[modeIndex]);
    immediateLabel.setBackgroundColor(immediateTextBgColors[modeIndex]);
    ColorBar bar = new ColorBar(context);
    bar.setLayoutParams(linearParams(matchParent, THRESHOLD_MARGIN, 0f, 0));
    // This strip shows multi-edit state, not assemble state.
    final ColorBar switchView = bar.clearPadding();
    // multiEdit is still false here, so this always picks the off color.
    switchView.setBackgroundColor(multiEdit ? multiSwitchOnColors[modeIndex] : multiSwitchOffColors[modeIndex]);
    description.setEllipsize(TextUtils.TruncateAt.END);
    description.setSingleLine(true);
    this.titleLabel = description;
    this.expandIcon = collapseArrow;

    // Creates the 'Assemble' mode button.
    bar = new ColorBar(context);
    // A narrow bar, half of 8 dp wide, with an 8 dp top margin, colored by assemble state.
    bar.setLayoutParams(linearParams(THRESHOLD_MARGIN / 2, matchParent, 0f, THRESHOLD_MARGIN));
    final ColorBar assembleSwitch = bar.clearPadding();
    assembleSwitch.setBackgroundColor(assemble ? assembleBgColors[modeIndex] : immediateBgColors[modeIndex]);

    // Creates the 'Multi-Edit' mode button.
    label = new StyledLabel(context);
    // 80 dp wide; hidden by multiEditAction while multi-edit is on.
    label.setLayoutParams(linearParams(doubleButtonSize, matchParent, 0f, THRESHOLD_MARGIN));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    final StyledLabel multiEditButton = label.withTextSize(11);
    multiEditButton.setText("Multi-Edit");
    multiEditButton.setTextColor(multiEditTextColors[modeIndex]);
    multiEditButton.setBackgroundColor(multiEditBgColors[modeIndex]);

    // Adds all controls to the row.
    immediateTypeLayout.addView(switchView);
    immediateTypeLayout.addView(immediateLabel);

    // Creates the expand-arrow view.
    image = new ImageBuilder(context);
    image.setLayoutParams(linearParams(buttonSize, buttonSize, 0f, 0));
    final ImageBuilder expandIconViewLocal = image.withoutPadding();
    expandIconViewLocal.setBackgroundColor(iconBgColors[modeIndex]);
    // Draws one of four triangles chosen from orientation, mode and expanded, so the arrow shows
    // which way the panel will move.
    expandIconViewLocal.setImageDrawable(new PathDrawable() {
      Path pathA, pathB, pathC, pathD;
      final int[] colors = new int[] {0xFFC0C0C0, 0xFFC0C0C0, 0xFF404040};
      final StyledPaint paint;

      {
        final StyledPaint arrowPaint = new StyledPaint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(StyledPaint.fillStyle);
        paint = arrowPaint;
      }

      @Override
      public final void drawContent(Canvas step, int w, int h) {
        // Sets the color on the paint for the arrow.
        paint.withColor(colors[EditorState.getSizeMode() - 1]);

        // Creates up, down, left and right arrows.
        if (pathA == null) {
          // The triangle spans the middle third, inset 2 px; pathA points up, pathB down, pathC
          // left, pathD right. The paths are built from the first draw size only.
          final int LEFT = w / 3 + 2, RIGHT = w - w / 3 - 2, BOTTOM = h - h / 3 - 2, TOP = h / 3 + 2, MIDDLE = w / 2;
          pathA = closedPath(LEFT, BOTTOM, MIDDLE, TOP, RIGHT, BOTTOM);
          pathB = closedPath(LEFT, TOP, MIDDLE, BOTTOM, RIGHT, TOP);
          pathC = closedPath(RIGHT, BOTTOM, LEFT, h / 2, RIGHT, TOP);
          pathD = closedPath(LEFT, TOP, RIGHT, h / 2, LEFT, BOTTOM);
        }

        // Portrait or summary: down when expanded, up when collapsed. Landscape detail: right when
        // expanded, left when collapsed.
        step.drawPath(EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT || mode == Mode.SUMMARY?
          expanded? pathB : pathA :
          expanded? pathD : pathC, paint);
      }
    });
    this.expandIconView = expandIconViewLocal;

    // The title opens the editor in any mode, unlike the surface zone, which does so only in
    // detail mode.
    titleLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        QMSHEditor.instance.openParameters();
      }
    });
    // Tapping the header's ArrowIcon asks for a reset confirmation.
    expandIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        confirmReset();
      }
    });

    // Toggles assemble mode, unless aborting.
    assembleAction = new TaskStep() {
      @Override
      public void execute() {
        // Both mode toggles are ignored while an abort is in progress.
        if (aborting)
          return;
        // The switch is recolored with the current size mode rather than the constructor's
        // modeIndex, so it follows later theme changes.
        assemble = !assemble;
        assembleSwitch.setBackgroundColor((assemble ? assembleBgColors : immediateBgColors)[EditorState.getSizeMode() - 1]);
        if (assemble) {
          immediateLabel.setText("Assemble");
          return;
        }
        immediateLabel.setText("Immediate");
      }
    };

    // Applies pending changes in assemble mode, otherwise toggles multi-edit mode, unless aborting.
    multiEditAction = new TaskStep() {
      @Override
      public void execute() {
        if (aborting)
          return;
        // In assemble mode this handler commits the held edits through notifyListener and does not
        // toggle multi-edit.
        if (assemble) {
          paramGroup.notifyListener();
          return;
        }
        multiEdit = !multiEdit;
        switchView.setBackgroundColor((multiEdit ? multiSwitchOnColors : multiSwitchOffColors)[EditorState.getSizeMode() - 1]);
        // Entering multi-edit hides the assemble switch and the Multi-Edit button; leaving shows
        // them again.
        if (multiEdit) {
          assemble = false;
          assembleSwitch.setBackgroundColor(immediateBgColors[EditorState.getSizeMode() - 1]);
          Layouts.setVisibility(assembleSwitch, false);
          Layouts.setVisibility(multiEditButton, false);
          return;
        }
        Layouts.setVisibility(assembleSwitch, true);
        Layouts.setVisibility(multiEditButton, true);
      }
    };
    final View.OnClickListener assembleHandler = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        assembleAction.execute();
      }
    };
    final View.OnClickListener multiEditHandler = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        multiEditAction.execute();
      }
    };
    // Both the assemble bar and the Multi-Edit button toggle assemble, while the
    // Immediate/Assemble column runs multiEditAction, which commits held edits in assemble mode.
    assembleSwitch.setOnClickListener(assembleHandler);
    multiEditButton.setOnClickListener(assembleHandler);
    // The same split applies on the landscape multi-edit surface.
    immediateTypeLayout.setOnClickListener(multiEditHandler);
    expandIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        setExpanded(!expanded);
      }
    });

    layout = new BuilderLinearLayout(context);
    // contentParams is shared with applyTheme, which sets its weight to 0 when collapsed in
    // landscape detail mode so the expand arrow is not pushed aside.
    contentParams = linearParams(0, matchParent, 1f, 0);
    layout.setLayoutParams(contentParams);
    final BuilderLinearLayout body = layout.withPadding(0);
    body.setOrientation(horizontal);
    body.addView(this.titleLabel);
    body.addView(assembleSwitch);
    body.addView(multiEditButton);
    body.addView(collapseArrow);
    body.addView(immediateTypeLayout);
    contentRow = body;
    final ImageBuilder expandIconLocal = collapseArrow;
    contentLayout.addView(contentRow);
    // The expand arrow sits outside the weighted body, so it keeps its buttonSize width.
    contentLayout.addView(expandIconView);

    // Updates the header colors on a theme change.
    themeListener = new IntCallback() {
      @Override
      public void accept(int value) {
        // Takes a zero-based theme index. The assemble and multi-edit colors are chosen from the
        // current flags, so a theme change keeps the shown state.
        contentLayout.setBackgroundColor(headerBgColors[value]);

        description.setTextColor(headerTextColors[value]);
        expandIconLocal.invalidate();

        assembleSwitch.setBackgroundColor(assemble?
            assembleBgColors[value] : immediateBgColors[value]);

        multiEditButton.setTextColor(multiEditTextColors[value]);
        multiEditButton.setBackgroundColor(multiEditBgColors[value]);

        immediateLabel.setTextColor(immediateTextColors[value]);
        immediateLabel.setBackgroundColor(immediateTextBgColors[value]);

        switchView.setBackgroundColor(multiEdit ? multiSwitchOnColors[value] : multiSwitchOffColors[value]);

        expandIconViewLocal.setBackgroundColor(iconBgColors[value]);
      }
    };

    // Adds the 'Abort' layout on top of the editor.
    FluentLayout frame = new FluentLayout(context);
    // Height 0 with weight 1 gives the bottom panel all height below the header.
    frame.setLayoutParams(linearParams(matchParent, 0, 1.0f, 0));
    this.bottomPanel = frame.withPadding(0);

    frame = new FluentLayout(context);
    frame.setLayoutParams(relativeParams(fillSize, fillSize));
    // Fills the bottom panel above the scroll view, since it is added after it.
    final FluentLayout overlay = frame.withPadding(0);
    overlay.setBackgroundColor(overlayColors[modeIndex]);
    // Returning true consumes every touch, so the rows underneath get none while the overlay is
    // visible.
    overlay.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent evt) {
        return true;
      }
    });
    Layouts.setVisibility(overlay, false);
    this.abortOverlay = overlay;

    label = new StyledLabel(context);
    label.setLayoutParams(relativeParams(fillSize, buttonSize / 2, 0, THRESHOLD_MARGIN, 0, THRESHOLD_MARGIN));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    label.setText("aborting...");
    final StyledLabel abortingStatus = label.withTextSize(12);
    abortingStatus.setTextColor(0xFFC0C0C0);
    this.abortingLabel = abortingStatus;
    Layouts.setVisibility(abortingLabel, false);

    label = new StyledLabel(context);
    // A 60 dp × 20 dp button aligned to the right edge with 8 dp margins and a 12 dp right margin.
    label.setLayoutParams(relativeParams(buttonSize + buttonSize / 2, buttonSize / 2, THRESHOLD_MARGIN, THRESHOLD_MARGIN, THRESHOLD_MARGIN + THRESHOLD_MARGIN / 2, THRESHOLD_MARGIN, RelativeLayout.ALIGN_PARENT_RIGHT));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    label.setText("ABORT");
    final StyledLabel button = label.withTextSize(10);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setTextColor(0xFF808080);
    button.setBackgroundColor(0x40808080);
    this.abortButton = button;
    // The button is swapped for the status label until hideAbort restores it. abortRequested is
    // set before KERNEL.abort() is called.
    abortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        // The button is hidden for the rest of the abort; hideAbort shows it again.
        Layouts.setVisibility(abortButton, false);
        Layouts.setVisibility(abortingLabel, true);
        // Sets the editor flag, then asks KERNEL to abort.
        QMSHEditor.instance.abortRequested = true;
        KERNEL.abort();
      }
    });

    abortOverlay.addView(abortingLabel);
    abortOverlay.addView(abortButton);
    layout = new BuilderLinearLayout(context);
    layout.setLayoutParams(linearParams(matchParent, wrapContent, 0f, 0));
    // Wraps its content so the scroll view can measure the full row list.
    rowsContainer = layout.withPadding(0);
    rowsContainer.setOrientation(vertical);

    ScrollPanel scroll = new ScrollPanel(context);
    scroll.setLayoutParams(relativeParams(fillSize, fillSize));
    scroll = scroll.clearPadding();
    scroll.setVerticalScrollBarEnabled(false);
    // setFillViewport, as on a ScrollView, stretches short content to the viewport, so the
    // weighted spacer added by setParameters can push the summary to the bottom.
    scroll.setFillViewport(true);
    scrollContainer = scroll;
    scrollContainer.addView(rowsContainer);

    bottomPanel.addView(scrollContainer);
    bottomPanel.addView(abortOverlay);
    // The overlay color comes from a table; the label and button text colors switch between two
    // grays by theme index.
    abortListener = new IntCallback() {
      @Override public void accept(int value) {
        overlay.setBackgroundColor(overlayColors[value]);
        abortingLabel.setTextColor(value == 1? 0xFFC0C0C0 : 0xFF808080);
        abortButton.setTextColor(value != 2? 0xFF808080 : 0xFFC0C0C0);
      }
    };

    // Adds sub-layouts to the parameter editor.
    addView(contentLayout);
    addView(bottomPanel);
    // Starts hidden; with no parentView yet, applyTheme only hides the two surfaces.
    setShown(false);
  }

  /** Creates a standard track for parameter slider rows. */
  private static ClipDrawable createSliderTrack() {
    // A new ClipDrawable is made for each slider because its level holds that bar's progress; it
    // clips horizontally from the left.
    return new ClipDrawable(new OrientedGradient(OrientedGradient.topToBottom, 0xFFC0C0C0, 0xFFA0A0A0),
      leftGravity, ClipDrawable.HORIZONTAL);
  }

  /** Creates a standard background for parameter slider rows. */
  private static OrientedGradient createSliderBackground() {
    // One shared background for all sliders, created with the theme current at first use and not
    // recolored later.
    if (sliderBackground == null)
      sliderBackground = new OrientedGradient(OrientedGradient.topToBottom, sliderTrackColors[EditorState.getSizeMode() - 1]);
    return sliderBackground;
  }

  /** Creates a circle icon. */
  private static PathDrawable getCircleIcon() {
    // A cached, shared three-dot drawable used by every info button.
    if (circleIcon == null)
      circleIcon = new PathDrawable() {
        final StyledPaint paint;

        {
          final StyledPaint styledPaint = new StyledPaint();
          styledPaint.setAntiAlias(true);
          final StyledPaint colored = styledPaint.withColor(0xFFC0C0C0);
          colored.setStyle(StyledPaint.fillStyle);
          paint = colored;
        }

        @Override
        public final void drawContent(Canvas step, int w, int h) {
          // Draws three dots, using smaller dots on small icons.
          final int third = w / 3, thirdH = h / 3;
          // Radius 2 when w/3 < 16 (icons under 48 px wide), otherwise 4; a 60 px icon has third =
          // 20 and gets radius 4.
          final int radius = 8 > third - 8 ? 2 : 4;
          step.drawCircle(third + radius, h - thirdH - radius, radius, paint);
          step.drawCircle(w - third - radius, h - thirdH - radius, radius, paint);
          step.drawCircle(w / 2, thirdH + radius, radius, paint);
        }
      };

    return circleIcon;
  }

  /** Initializes the drawable images for increment and decrement icons. */
  private static void initIcons() {
    // Both icons share one gray paint and are cached in static fields, so every slider row reuses
    // them.
    final StyledPaint styledPaint = new StyledPaint();
    styledPaint.setAntiAlias(true);
    final StyledPaint paint = styledPaint.withColor(0xFF808080);
    plusIcon = new PathDrawable() {
      @Override
      public final void drawContent(Canvas step, int w, int h) {
        // Draws a horizontal bar with a stop mark at its left end.
        step.drawRect(w / 3, h / 2 - 2, w - w / 3, h / 2 + 2, paint);
        step.drawRect(w / 3 - 2, h / 2 - 4, w / 3 + 2, h / 2 + 4, paint);
      }
    };

    // Mirror of plusIcon, with the stop mark at the right end.
    minusIcon = new PathDrawable() {
      @Override
      public final void drawContent(Canvas step, int w, int h) {
        // Draws a horizontal bar with a stop mark at its right end.
        step.drawRect(w / 3, h / 2 - 2, w - w / 3, h / 2 + 2, paint);
        step.drawRect(w - w / 3 - 2, h / 2 - 4, w - w / 3 + 2, h / 2 + 4, paint);
      }
    };
  }

  /** Returns standard linear layout params. */
  private static LinearLayout.LayoutParams linearParams(int w, int h, float weight, int space) {
    final LinearLayout.LayoutParams group = new LinearLayout.LayoutParams(w, h);
    group.weight = weight;
    // The space argument becomes a top margin only.
    group.setMargins(0, space, 0, 0);
    return group;
  }

  /** Returns standard relative layout params. */
  private static RelativeLayout.LayoutParams relativeParams(int w, int h) {
    return relativeParams(w, h, 0, 0, 0, 0);
  }

  /** Returns standard relative layout params. */
  private static RelativeLayout.LayoutParams relativeParams(int w, int h, int l, int t, int r, int b, int...rules) {
    final RelativeLayout.LayoutParams group = new RelativeLayout.LayoutParams(w, h);
    group.setMargins(l, t, r, b);
    // Each rule is added without an anchor view, so only parent-relative rules, such as
    // ALIGN_PARENT_RIGHT, fit here.
    for (int i=0;i<rules.length;i++)
      group.addRule(rules[i]);
    return group;
  }

  /**
   * Builds one row: type, name, value, info button and modified indicator. thisValueView and
   * actions are one-element out arrays that receive the value label and the theme callback.
   */
  private static BuilderLinearLayout createParamRow(Context context, final int index, final Declaration b, int textH, int textMargin, int colBtnWidth,
    StyledLabel[] thisValueView, int modeIndex, View.OnClickListener typeHandler, final TaskStep modifiedHandler,
    View.OnClickListener valueHandler, View.OnClickListener infoHandler, IntCallback[] actions) {

    // Callers pass the 1-based size mode; it becomes the zero-based index the color tables need.
    modeIndex--;

    // Create layout for the parameter row.
    final BuilderLinearLayout layout = new BuilderLinearLayout(context);
    layout.setLayoutParams(linearParams(matchParent, textH, 0f, 0));
    final BuilderLinearLayout group = layout.withPadding(0);
    group.setOrientation(horizontal);
    // Rows alternate colors by declaration index; group header rows are not counted.
    group.setBackgroundColor((index % 2 == 0? rowBgEven : rowBgOdd)[modeIndex]);

    // Adds the type label.
    StyledLabel label = new StyledLabel(context);
    label.setLayoutParams(linearParams(textH, matchParent, 0f, 0));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    label.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    final StyledLabel typeLabel = label.withTextSize(12);
    typeLabel.setText(b.type.toString());
    typeLabel.setTextColor(labelTextColors[modeIndex]);
    typeLabel.setBackgroundColor((index%2 == 0?  nameBgEven : nameBgOdd)[modeIndex]);

    // Adds the display name, or the symbolic name if there is none.
    label = new StyledLabel(context);
    label.setLayoutParams(linearParams(0, matchParent, 1f, 0));
    label = label.withPadding(textMargin * 2, 0, textMargin * 2, 0);
    label.setGravity(leftGravity | centerVertical);
    final StyledLabel nameLabel = label.withTextSize(14);
    // Uses the display name unless it is null or blank; then the symbolic name.
    nameLabel.setText((b.option != null && b.option.trim().length() > 0?
      b.option : b.name));
    nameLabel.setTextColor(valueTextColors[modeIndex]);
    nameLabel.setEllipsize(TextUtils.TruncateAt.END);
    nameLabel.setSingleLine();

    // Adds the current value of the parameter.
    label = new StyledLabel(context);
    // Fixed width of 2.5 row heights; a 36 dp row gives a 90 dp value label.
    label.setLayoutParams(linearParams(textH * 2 + textH / 2, matchParent, 0f, 0));
    label = label.withPadding(textMargin * 2, 0, textMargin * 2, 0);
    label.setGravity(centerGravity | centerVertical);
    final StyledLabel valueLabel = label.withTextSize(14);
    valueLabel.setText(b.value.toString());
    valueLabel.setTextColor(secondaryTextColors[modeIndex]);
    valueLabel.setBackgroundColor((index%2 == 0?  nameBgEven : nameBgOdd)[modeIndex]);
    // Handed back so setParameters can keep the label for later value updates.
    thisValueView[0] = valueLabel;
    valueLabel.setEllipsize(TextUtils.TruncateAt.END);
    valueLabel.setSingleLine();

    // Adds the info icon.
    final ImageBuilder image = new ImageBuilder(context);
    image.setLayoutParams(linearParams(textH, matchParent, 0f, 0));
    final ImageBuilder infoIcon = image.withoutPadding();
    infoIcon.setBackgroundColor(0x00000000);
    infoIcon.setImageDrawable(getCircleIcon());

    // Adds the modification indicator.
    final ColorBar bar = new ColorBar(context);
    bar.setLayoutParams(linearParams(colBtnWidth, matchParent, 0f, 0));
    final ColorBar modifyIcon = bar.clearPadding();
    // modified marks a row as selected; confirmReset uses it to choose between resetting all rows
    // and only the selected ones.
    modifyIcon.setBackgroundColor(b.modified? boolOnColors[modeIndex] : boolOffColors[modeIndex]);
    group.addView(typeLabel);
    group.addView(nameLabel);
    group.addView(valueLabel);
    group.addView(infoIcon);
    group.addView(modifyIcon);

    // Toggles the modified flag of the current row.
    final View.OnClickListener boolHandler = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EditorState.isPickModeDefault())
          QMSHEditor.instance.playClick();
        // Flips the flag.
        b.modified ^= true;
        modifyIcon.setBackgroundColor((b.modified? boolOnColors : boolOffColors)[EditorState.getSizeMode() - 1]);
        // Lets the caller recolor the matching slider row's indicator, which this method cannot
        // reach.
        modifiedHandler.execute();
      }
    };

    // A null valueHandler (types with no editor) leaves the value label with no click action.
    typeLabel.setOnClickListener(typeHandler);
    nameLabel.setOnClickListener(boolHandler);
    valueLabel.setOnClickListener(valueHandler);
    infoIcon.setOnClickListener(infoHandler);

    // Sets specified handler for changes in the current row.
    actions[0] = new IntCallback() {
      @Override
      public void accept(int theme) {
        group.setBackgroundColor((index % 2 == 0? rowBgEven : rowBgOdd)[theme]);

        typeLabel.setBackgroundColor((index % 2 == 0? nameBgEven : nameBgOdd)[theme]);
        typeLabel.setTextColor(labelTextColors[theme]);
        nameLabel.setTextColor(valueTextColors[theme]);

        valueLabel.setBackgroundColor((index % 2 == 0? nameBgEven : nameBgOdd)[theme]);
        valueLabel.setTextColor(secondaryTextColors[theme]);
        infoIcon.invalidate();
      }
    };

    return group;
  }

  /**
   * setParameters passes ROW_HEIGHT as btnWidth and BTN_HEIGHT as textH, so the row is 24 dp tall
   * and each end button 36 dp wide.
   */
  private static BuilderLinearLayout createSliderRow(Context context, Declaration b, int btnWidth, int textH, int indicatorWidth,
    SeekBar[] slider, ColorBar[] swatch, int modeIndex, View.OnClickListener leftButton, SeekBar.OnSeekBarChangeListener sliderHandler, View.OnClickListener rightButton,
    IntCallback[] actions)
  {
    // Converts the 1-based size mode to a zero-based index, as in createParamRow.
    modeIndex--;

    // Create layout for the parameter slider row.
    final BuilderLinearLayout layout = new BuilderLinearLayout(context);
    layout.setLayoutParams(linearParams(matchParent, textH, 0f, 0));
    final BuilderLinearLayout group = layout.withPadding(0);
    group.setOrientation(horizontal);
    ImageBuilder image = new ImageBuilder(context);
    image.setLayoutParams(linearParams(btnWidth, matchParent, 0f, 0));
    final ImageBuilder leftArrowView = image.withoutPadding();
    leftArrowView.setBackgroundColor(sliderButtonColors[modeIndex]);
    leftArrowView.setImageDrawable(sliderIcon(false));
    image = new ImageBuilder(context);
    image.setLayoutParams(linearParams(btnWidth, matchParent, 0f, 0));
    final ImageBuilder rightArrowView = image.withoutPadding();
    rightArrowView.setBackgroundColor(sliderButtonColors[modeIndex]);
    rightArrowView.setImageDrawable(sliderIcon(true));

    // Create slider view, with initial value properly set.
    final SeekBar slide = new SeekBar(context);
    // Handed back so handlers and loadValues can move this slider.
    slider[0] = slide;
    slide.setLayoutParams(linearParams(0, matchParent, 1f, 0));
    slide.setPadding(0, 0, 0, 0);
    // With no thumb, only the clipped progress fill shows the value.
    slide.setThumb(null);
    slide.setBackgroundDrawable(createSliderBackground());
    slide.setProgressDrawable(createSliderTrack());
    // Progress runs from 0 to 10000; a fraction of 0.25 maps to 2500, and the cast truncates.
    slide.setMax(10000);
    slide.setProgress((int) (b.fraction() * 10000.0));

    // Creates the modification indicator.
    final ColorBar bar = new ColorBar(context);
    bar.setLayoutParams(linearParams(indicatorWidth, matchParent, 0f, 0));
    final ColorBar indicator = bar.clearPadding();
    indicator.setBackgroundColor(b.modified? boolOnColors[modeIndex] : boolOffColors[modeIndex]);
    swatch[0] = indicator;

    // Adds the various views to the slider row.
    group.addView(leftArrowView);
    group.addView(slide);
    group.addView(rightArrowView);
    group.addView(indicator);

    leftArrowView.setOnClickListener(leftButton);
    slide.setOnSeekBarChangeListener(sliderHandler);
    rightArrowView.setOnClickListener(rightButton);

    // Theme callback for the end buttons; the shared background and track keep their colors.
    actions[0] = new IntCallback() {
      @Override
      public void accept(int index) {
        leftArrowView.setBackgroundColor(sliderButtonColors[index]);
        rightArrowView.setBackgroundColor(sliderButtonColors[index]);
        slide.invalidate();
      }
    };

    return group;
  }

  /** Builds a unique parameter group from the given listener. Specified group count is used to group parameters appropriately. */
  static Script buildGroup(final String[] groupNames, final Script[] groups, final Script.ChangeListener listener, final boolean[] changed) {
    // Only index pairs present in both arrays are counted; extra names or groups are skipped.
    int ct = 0;
    for (int i=0;i<groupNames.length && i<groups.length;i++)
      ct += groups[i].declarations.length;

    final Declaration[] decls = new Declaration[ct];
    final int[] indices = new int[ct];
    // Flattens in order and records each entry's source group; sizes 2 and 3 give five
    // declarations with indices {0,0,1,1,1}.
    for (int i=0,j=0;i<groupNames.length && i<groups.length;i++)
      for (int k=0;k<groups[i].declarations.length;k++,j++) {
        decls[j] = groups[i].declarations[k];
        indices[j] = i;
      }

    // Creates a listener to process validation state.
    final boolean[] booleanFlags = new boolean[groups.length];
    // Runs when the merged Script notifies. valid works as a dirty flag: each set flag is cleared
    // and marks its group, and the result is copied into the caller's changed array before the
    // caller's listener runs.
    final Script.ChangeListener listener1 = new Script.ChangeListener() {
      @Override
      public void onChange() {
        for (int i=0;i<groups.length;i++)
          booleanFlags[i] = false;

        // Validate groups, and notify listener on changed group.
        for (int i=0;i<decls.length;i++)
        if (decls[i].valid) {
          decls[i].valid = false;
          booleanFlags[indices[i]] = true;
        }

        // changed must be at least groups.length long.
        for (int i=0;i<booleanFlags.length;i++)
          changed[i] = booleanFlags[i];

        // The caller's listener runs after changed is filled, so it can read which groups changed.
        listener.onChange();
      }
    };
    // names and indices let setParameters insert a header row wherever the group index changes.
    final Script set = new Script();
    set.declarations = decls;
    set.names = groupNames;
    set.indices = indices;
    set.listener = listener1;
    return set;
  }

  /** Returns an appropriate slider icon. */
  private static PathDrawable sliderIcon(boolean isIncrement) {
    // Initializes (if needed) the icon drawables.
    if (plusIcon == null || minusIcon == null)
      initIcons();

    // The increment (right) button gets minusIcon, whose stop mark is on its right end; the
    // decrement button gets plusIcon.
    return isIncrement?
      minusIcon :
      plusIcon;
  }

  /** Toggles visibility of this parameter view. */
  private void setShown(boolean shown) {
    // applyTheme runs first so the layout params match the new state before any layout pass.
    this.shown = shown;
    final int orientation = EditorState.getOrientation();
    applyTheme(orientation);

    // When showing, the view is laid out and made visible before the parent relayouts; when
    // hiding, the parent relayouts first and the view is hidden last.
    if (shown) {
      requestLayout();
      Layouts.setVisibility(this, shown);
    }

    if (parentView != null)
      parentView.requestLayout();

    if (!shown) {
      requestLayout();
      Layouts.setVisibility(this, shown);
    }
  }

  /** Asks for confirmation before resetting the selected parameters, or all of them when none is selected. */
  private void confirmReset() {
    if (aborting)
      return;

    // Counts rows marked through their name label.
    int ct = 0;
    for (int i=0;i<paramGroup.declarations.length;i++) {
      if (paramGroup.declarations[i].modified)
        ct++;
    }

    // With no row marked, the dialog offers a reset of every parameter.
    if (ct == 0) {
      final ResetAllAction handler = new ResetAllAction(this);
      QMSHEditor.instance.showConfirmDialog("Reset All Parameters", "Confirm reset of parameter values.<br><br><b>Note</b>: this action clears all "+
          "changes made to the parametric state configuration of the current entity.<br><br>"+
          "<b>Note:</b> this action cannot be undone.", "Cancel", "Reset", handler);
      return;
    }

    // Otherwise only the marked rows are reset; the dialog text is the same.
    final ResetSelectedAction handler = new ResetSelectedAction(this);
    QMSHEditor.instance.showConfirmDialog("Reset Selected Parameters", "Confirm reset of parameter values.<br><br><b>Note</b>: this action clears all "+
        "changes made to the parametric state configuration of the current entity.<br><br>"+
        "<b>Note:</b> this action cannot be undone.", "Cancel", "Reset", handler);
  }

  /** Serializes the current parameters, one declaration per line after a count header. */
  public final String serialize() {
    final StringBuilder out = new StringBuilder();
    // With no parameters, only the header with a count of 0 is written.
    if (paramGroup == null || paramGroup.declarations == null || paramGroup.declarations.length <= 0) {
      out.append("#PARAMETER_COUNT:0;\n");
      return out.toString();
    }

    final int count = paramGroup.declarations.length;
    // Output is the header "#PARAMETER_COUNT:n;" and then n toDeclaration lines, each ended by a
    // newline, which is the layout loadValues expects.
    out.append("#PARAMETER_COUNT:"+count+";\n");
    for (int i=0;i<count;i++) {
      out.append(paramGroup.declarations[i].toDeclaration());
      out.append("\n");
    }

    return out.toString();
  }

  /** Lays out the panel for the given orientation and the current mode. */
  final void applyTheme(int orientationMode) {
    // Hides all parameter elements when the view is not shown.
    if (!shown) {
      // Hidden: bottomParams goes back to full size with no margins.
      if (parentView != null) {
        bottomParams.width = bottomParams.height = fillSize;
        bottomParams.bottomMargin = 0;
        bottomParams.rightMargin = 0;
      }
      Layouts.setVisibility(paramsSurface, false);
      Layouts.setVisibility(multiEditSurface, false);
      return;
    }

    paramsSurface.invalidate();
    multiEditSurface.invalidate();
    // The header surface is shown in landscape only; the multi-edit strip also needs detail mode
    // and a collapsed panel, the same condition its draw checks.
    Layouts.setVisibility(paramsSurface, orientationMode == EditorState.OrientationMode.LANDSCAPE);
    Layouts.setVisibility(multiEditSurface, orientationMode == EditorState.OrientationMode.LANDSCAPE && mode == Mode.DETAIL && !expanded);

    // Sets view dimensions based on current orientation and mode.
    if (orientationMode != EditorState.OrientationMode.PORTRAIT && mode != Mode.SUMMARY) {
      // Establishes left side margin for orientation mode.
      panelParams.width = expanded? fillSize : buttonSize;
      // Landscape detail: the panel is a column starting at panelLeftMargin, below the header;
      // when collapsed it is only buttonSize wide.
      panelParams.leftMargin = panelLeftMargin;
      panelParams.topMargin = buttonSize;
      panelParams.height = fillSize;
      // Expanded, bottomParams is narrowed to panelLeftMargin, the width left of the panel;
      // collapsed, it spans the width minus a buttonSize right margin.
      if (parentView != null) {
        if (expanded) {
          bottomParams.width = panelLeftMargin;
          bottomParams.rightMargin = 0;
        }
        else {
          bottomParams.width = fillSize;
          bottomParams.rightMargin = buttonSize;
        }
        bottomParams.bottomMargin = 0;
      }

      // The header surface draws the title and reset button in this layout, so the real views are
      // hidden and the spacer shrinks to a quarter button.
      Layouts.setVisibility(titleLabel, false);
      listParams.width = buttonSize / 4;
      Layouts.setVisibility(expandIcon, false);
      // Collapsed, the body loses its weight, so the header is only as wide as the expand arrow.
      contentParams.weight = expanded? 1.0f : 0f;
    }
    else {
      // Portrait or summary: a full-width panel at the bottom.
      panelParams.leftMargin = 0;
      panelParams.topMargin = 0;
      panelParams.width = fillSize;
      // Expanded, this is collapsedHeight plus the header; with the 200 dp default and 40 dp
      // buttons, 240 dp. Collapsed, only the header shows.
      panelParams.height = expanded? collapsedHeight + buttonSize : buttonSize;
      if (parentView != null) {
        bottomParams.width = fillSize;
        bottomParams.rightMargin = 0;
        // The bottom margin equals the panel height, so bottomParams ends where the panel starts.
        bottomParams.bottomMargin = expanded? collapsedHeight + buttonSize : buttonSize;
      }
      Layouts.setVisibility(titleLabel, true);
      listParams.width = buttonSize;
      Layouts.setVisibility(expandIcon, true);
      contentParams.weight = 1f;
    }

    expandIconView.invalidate();
  }

  /** Sets up a parameter list that can be edited in the current parameter view element. */
  final void setParameters(final Script set) {
    // An empty list hides the panel. Rows are appended to rowsContainer, so clearParameters must
    // remove earlier rows first.
    final Declaration[] thisParams = set.declarations;
    final int count = thisParams.length;
    if (count == 0) {
      setShown(false);
      return;
    }
    // Shows the panel at once; the final setShown call below applies the measured height.
    setShown(true);

    final int ROW_HEIGHT = QMSHEditor.dpToPx(36f), BTN_HEIGHT = QMSHEditor.dpToPx(24f);
    final int TEXT_MARGIN = QMSHEditor.dpToPx(5f), COL_BTN_WIDTH = QMSHEditor.dpToPx(4f);
    // Here modeIndex is 1-based: the row builders decrement it themselves, and the summary uses
    // modeIndex - 1.
    final int modeIndex = EditorState.getSizeMode();

    // Handles parameters.
    int handlerCount = 0;
    // One theme callback per row, plus one per slider row (both bounds set); 3 declarations with 2
    // ranged give 5.
    for (int i=0;i<count;i++)
      handlerCount += thisParams[i].min == null || thisParams[i].max == null? 1 : 2;
    // The extra slot holds the summary row's callback.
    final IntCallback[] actions = new IntCallback[handlerCount + 1];
    sliderActions = actions;
    valueViews = new StyledLabel[count];
    seekBars = new SeekBar[count];

    // Groups parameters appropriately, and adds them to the current container.
    int param_ct = 0;
    final String[] names = set.names;
    final int[] indices = set.indices;
    // Group headers need both arrays, as set by buildGroup.
    final boolean groups = names != null && indices != null;

    for (int i=0;i<count;i++) {
      final Declaration b = thisParams[i];
      // A header row is inserted before the first declaration and wherever the group index
      // changes.
      if (groups && (i == 0 || indices[i-1] != indices[i])) {
        String groupName = names[indices[i]];
        // Strips one pair of matching quotes from names longer than two characters, so "\"Base\""
        // becomes Base.
        if (groupName.length() > 2 && (groupName.startsWith("\"") && groupName.endsWith("\"") || groupName.startsWith("'") && groupName.endsWith("'")))
          groupName = groupName.substring(1, groupName.length() - 1);

        StyledLabel label = new StyledLabel(context);
        label.setLayoutParams(linearParams(matchParent, ROW_HEIGHT, 0f, 0));
        label = label.withPadding(TEXT_MARGIN * 2, 0, TEXT_MARGIN * 2, 0);
        label.setGravity(leftGravity | centerVertical);
        final StyledLabel nameLabel = label.withTextSize(12);
        nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nameLabel.setText("→ "+groupName);
        nameLabel.setTextColor(0xFFF0F0F0);
        nameLabel.setBackgroundColor(0x20FFFFFF);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        nameLabel.setSingleLine();
        rowsContainer.addView(nameLabel);
      }

      // Declares a view-handler for the numeric value.
      final StyledLabel[] valueLabels = {null};
      // One-element holders that the row builders fill after the handlers exist; handlers read
      // them when they run, and bars[0] stays null without a slider.
      final SeekBar[] bars = {null};
      final ColorBar[] swatches = {null};

      // Creates string for utility action.
      final StringBuilder text = new StringBuilder();
      // The info text is built once here from the declaration's fields and does not change when
      // the value changes.
      text.append("<b>Symbolic-Name</b>: <i>"+b.name+"</i><br><br>");
      text.append("<b>Type</b>: "+b.type+"<br>");
      text.append("<b>Default-Value</b>: "+b.defaultValue+"<br>");

      if (b.type == KERNEL.ValueType.DBL || b.type == KERNEL.ValueType.INT || b.type == KERNEL.ValueType.LNG) {
        text.append("<b>Minimum-Value</b>: "+(b.min != null? b.min.toString() : "undefined")+"<br>");
        text.append("<b>Maximum-Value</b>: "+(b.max != null? b.max.toString() : "undefined")+"<br>");
        text.append("<b>Units</b>: "+(b.hint != null? b.hint : "undefined")+"<br><br>");
      }
      else
        text.append("<br>");

      text.append(b.option != null?
          "<b>Display-Name</b>: <i>"+b.option+"</i><br>" :
          "<b>Display-Name</b>: undefined<br>");
      text.append("<b>Description</b>: "+(b.label != null? b.label : "undefined")+"<br><br>");
      text.append("<b>Source-Definition</b>:<br>→ "+b.line);

      // Info is HTML; showMessage receives it unchanged.
      final String info = text.toString();
      final View.OnClickListener infoHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (EditorState.isPickModeDefault())
            QMSHEditor.instance.playClick();
          QMSHEditor.instance.showMessage("Parameter-Info", info);
        }
      };
      final View.OnClickListener typeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (EditorState.isPickModeDefault())
            QMSHEditor.instance.playClick();
          final String title = b.type.toString(), subtitle = "Type: "+b.type;
          QMSHEditor.instance.infoTitle.setText(title);
          QMSHEditor.instance.infoBody.setText(Html.fromHtml(subtitle));
          QMSHEditor.instance.infoScroll.setScrollY(0);
          QMSHEditor.instance.setInfoPanelShown(true);
        }
      };

      // Moves the slider to the current value.
      final TaskStep sliderUpdater = new TaskStep() {
        @Override
        public void execute() {
          // Parameters without a slider skip this update.
          if (bars[0] != null)
            bars[0].setProgress((int) (b.fraction() * 10000.0));
        }
      };

      View.OnClickListener editHandler;
      switch (b.type) {
        case INT:
        case LNG:
        case DBL: {
          final NumberPadView.ValueSubmitListener listener = new NumberPadView.ValueSubmitListener() {
            @Override
            public void onValueSubmitted(Object value, String literal) {
              // In range: stores the value, shows the literal as typed, moves the slider, marks it
              // dirty and notifies unless assemble mode holds the change.
              if (b.inRange(value)) {
                b.value = value;
                valueLabels[0].setText(literal);
                sliderUpdater.execute();
                b.valid = true;
                if (!assemble)
                  paramGroup.notifyListener();
                return;
              }

              // Reports a value outside the valid range.
              String min = String.valueOf(b.min);
              // String.valueOf prints "null" for a missing bound.
              String max = String.valueOf(b.max);
              QMSHEditor.instance.showError("Error - specified value (" + literal + ") is outside parameter's valid range: → should be between [ " + min + " : " + max + " ]");
            }
          };

          editHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (EditorState.isPickModeDefault())
                QMSHEditor.instance.playClick();
              // The pad opens with the label's current text.
              NumberPadView.open(b.type, valueLabels[0].getText().toString(), listener);
              NumberPadView.setActive(true);
            }
          };
          break;
        }
        case BLN:
          // Declares a handler to be assigned to view clicks that trigger a boolean change.
          editHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (EditorState.isPickModeDefault())
                QMSHEditor.instance.playClick();
              // Flips the stored Boolean and shows the new value at once; no dialog is involved.
              boolean value = !((Boolean) b.value);
              b.value = value;
              valueLabels[0].setText(value? "true" : "false");
              b.valid = true;
              if (!assemble)
                paramGroup.notifyListener();
            }
          };
          break;
        case CHR:
        case STR: {
          // Declares a handler for the string entered on the keyboard.
          final KeyboardPanel.OnSubmitListener listener = new KeyboardPanel.OnSubmitListener() {
            @Override
            public void onSubmit(String input) {
              if (b.type == KERNEL.ValueType.CHR) {
                // For CHR only the first character of the input is kept.
                b.value = input.charAt(0);
                valueLabels[0].setText(""+input.charAt(0));
              }
              else {
                b.value = input;
                valueLabels[0].setText(input);
              }
              b.valid = true;
              if (!assemble)
                paramGroup.notifyListener();
            }
          };

          editHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (EditorState.isPickModeDefault())
                QMSHEditor.instance.playClick();
              KeyboardPanel.openEditor(valueLabels[0].getText().toString(), listener);
              KeyboardPanel.setKeyboardVisible(true);
            }
          };
          break;
        }
        default:
          // Other types get no edit handler.
          editHandler = null;
          break;
      }

      // Updates the slider row's indicator when the modified flag changes.
      final TaskStep swatchUpdater = new TaskStep() {
        @Override
        public void execute() {
          // Does nothing when the declaration has no slider row.
          if (swatches[0] != null)
            swatches[0].setBackgroundColor(b.modified?
              boolOnColors[EditorState.getSizeMode() - 1] : boolOffColors[EditorState.getSizeMode() - 1]);
        }
      };

      // Creates the row view, and associates it with previously declared listeners.
      final IntCallback[] actions1 = new IntCallback[] {null};
      // swatchUpdater is passed as the modified handler, so tapping the name also recolors the
      // slider row's indicator.
      final BuilderLinearLayout group = createParamRow(context, i, b, ROW_HEIGHT, TEXT_MARGIN, COL_BTN_WIDTH, valueLabels, modeIndex, typeHandler, swatchUpdater, editHandler, infoHandler, actions1);
      // Callbacks are stored in row order, the same order as the rows in rowsContainer.
      actions[param_ct++] = actions1[0];
      rowsContainer.addView(group);

      // Creates the slider, if the number is interpolated.
      if (b.min != null && b.max != null) {
        // DBL values are shown with up to two decimals (3.14159 shows as 3.14); other types use
        // toString.
        final TaskStep valueUpdater = new TaskStep() {
          @Override
          public void execute() {
            if (b.type == KERNEL.ValueType.DBL)
              valueLabels[0].setText(decimalFormat.format(((Double) b.value).doubleValue()));
            else
              valueLabels[0].setText(b.value.toString());
          }
        };

        // Adds a parameter slider if the parameter has a valid range.
        final View.OnClickListener leftBtnHandler = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (EditorState.isPickModeDefault())
              QMSHEditor.instance.playClick();
            // The end buttons jump straight to the minimum (fraction 0) or the maximum (fraction
            // 1) and update label and model together.
            bars[0].setProgress(0);
            b.interpolate(0.0);
            valueUpdater.execute();
            b.valid = true;
            if (!assemble)
              paramGroup.notifyListener();
          }
        };

        final View.OnClickListener rightBtnHandler = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (EditorState.isPickModeDefault())
              QMSHEditor.instance.playClick();
            bars[0].setProgress(10000);
            b.interpolate(1.0);
            valueUpdater.execute();
            b.valid = true;
            if (!assemble)
              paramGroup.notifyListener();
          }
        };

        final SeekBar.OnSeekBarChangeListener sliderHandler = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar view, int value, boolean fromUser) {
            // Ignores progress set by code, such as sliderUpdater or loadValues, so only user
            // drags change the value.
            if (!fromUser)
              return;

            b.interpolate(value / 10000.0);
            valueUpdater.execute();
            b.valid = true;
            // In multi-edit mode every drag step notifies; otherwise notification waits for
            // release, where assemble mode can still hold it.
            if (multiEdit)
              paramGroup.notifyListener();
          }
          @Override
          public void onStartTrackingTouch(SeekBar view) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar view) {
            // Release marks the value dirty again even if it did not move, so the listener always
            // sees this parameter.
            b.valid = true;
            if (!assemble)
              paramGroup.notifyListener();
          }
        };

        // Adds special handler for the value indicator.
        final IntCallback[] actions2 = new IntCallback[] {null};
        // The argument order makes ROW_HEIGHT the button width and BTN_HEIGHT the row height.
        final BuilderLinearLayout group2 = createSliderRow(context, b, ROW_HEIGHT, BTN_HEIGHT, COL_BTN_WIDTH, bars, swatches, modeIndex, leftBtnHandler, sliderHandler, rightBtnHandler, actions2);
        actions[param_ct++] = actions2[0];
        rowsContainer.addView(group2);
      }

      // Both arrays use declaration order; seekBars holds null for declarations without a range.
      // Resets, loadValues and pasteValues rely on this order.
      valueViews[i] = valueLabels[0];
      seekBars[i] = bars[0];
    }

    // Creates summary of the integer and floating-point parameters.
    // First, counts parameters from each type: int, long, dbl, bln, chr, str.
    int i_ct = 0, l_ct = 0, d_ct = 0, b_ct = 0, c_ct = 0, s_ct = 0;
    for (int i=0;i<thisParams.length;i++) {
      switch (thisParams[i].type) {
        case INT:
          i_ct++;
          break;
        case LNG:
          l_ct++;
          break;
        case DBL:
          d_ct++;
          break;
        case BLN:
          b_ct++;
          break;
        case CHR:
          c_ct++;
          break;
        case STR:
          s_ct++;
          break;
        default:
          break;
      }
    }

    // Creates summary string, and a corresponding row for it.
    final String summaryString = i_ct + " INT, " + d_ct + " DBL, " + l_ct + " LNG, " + b_ct + " BLN, " + c_ct + " CHR, " + s_ct + " STR";
    // The summary is one row plus 8 dp (twice the 4 dp column width).
    final int summaryHeight = ROW_HEIGHT + COL_BTN_WIDTH * 2;
    StyledLabel label = new StyledLabel(context);
    label.setLayoutParams(linearParams(matchParent, summaryHeight, 0f, 0));
    label = label.withPaddingAll(0);
    label.setGravity(centerGravity | centerVertical);
    final StyledLabel summaryLabel = label.withTextSize(12);
    summaryLabel.setText(summaryString);
    summaryLabel.setTextColor(summaryTextColors[modeIndex - 1]);
    summaryLabel.setBackgroundColor(summaryBgColors[modeIndex - 1]);

    // Declares a theme change handler for the summary, and a spacer above it.
    this.sliderActions[param_ct] = new IntCallback() {
      @Override
      public void accept(int index) {
        summaryLabel.setTextColor(summaryTextColors[index]);
        summaryLabel.setBackgroundColor(summaryBgColors[index]);
      }
    };
    final BuilderLinearLayout layout = rowsContainer;
    final ColorBar spacer = new ColorBar(context);
    // Height 0 with weight 1: the spacer takes leftover height, so the summary sits at the bottom
    // when the rows are short.
    spacer.setLayoutParams(linearParams(matchParent, 0, 1.0f, 0));
    layout.addView(spacer.clearPadding());

    // Adds the summary row to the parameter view.
    rowsContainer.addView(summaryLabel);

    // Determines current parameters' height.
    int ypos = summaryHeight;
    for (int i=0;i<thisParams.length;i++) {
      final Declaration b = thisParams[i];
      if (b.min != null && b.max != null)
        ypos += BTN_HEIGHT;
      // Estimated height: the summary, plus one row per declaration and one slider row per ranged
      // one; at 1 px per dp, 3 declarations with 2 sliders give 44 + 108 + 48 = 200.
      ypos += ROW_HEIGHT;
    }
    // Every group name adds a header row height.
    if (groups) {
      // Adds height to the view for group header rows.
      ypos += names.length * ROW_HEIGHT;
    }
    // currentHeight is capped at 200 dp; maxHeight is capped at 80 dp.
    currentHeight = ypos < panelHeight? ypos : panelHeight;
    maxHeight = ypos < doubleButtonSize?
      ypos : doubleButtonSize;

    // Portrait uses the capped content height; other orientations use the smaller 80 dp cap.
    collapsedHeight = EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT?
      currentHeight : maxHeight;
    // Reapplies the layout now that collapsedHeight is measured.
    setShown(true);
  }

  /** Sets whether full parameters should be shown. */
  final void setExpanded(boolean expanded) {
    // Layout params are updated first; the parent is asked to relayout only when collapsing.
    this.expanded = expanded;
    final int mode = EditorState.getOrientation();
    applyTheme(mode);
    if (parentView != null && !expanded)
      parentView.requestLayout();
    rowsContainer.requestLayout();
    bottomPanel.requestLayout();
    // Collapsing hides the whole bottom panel, rows and abort overlay included.
    Layouts.setVisibility(bottomPanel, expanded);
    expandIconView.invalidate();
  }

  /** Assumes a previously serialized list of parameters and (re)loads its corresponding values into the model. */
  public final boolean loadValues(String encoded) {
    final int count;
    {
      // Stays −1 when the header is missing, malformed or not an integer, so any of these makes
      // the method return false.
      int tmp = -1;

      final String label = "#PARAMETER_COUNT:";
      if (encoded.startsWith(label)) {
        // The count is the text between the first ':' and the first ";\n";
        // "#PARAMETER_COUNT:2;\n..." gives 2.
        final int offset = encoded.indexOf(":"), offset1 = encoded.indexOf(";\n"), len = encoded.length();
        if (offset < 0 || offset > len || offset1 < 0 || offset1 > len || offset1 <= offset)
          count = tmp;
        else {
          final String value = encoded.substring(offset + 1, offset1);
          try {
            tmp = Integer.parseInt(value);
          }
          catch (Exception e) {
          }
          // A parse failure is caught and leaves −1.
          count = tmp;
        }
      }
      else
        count = tmp;
    }
    if (count < 0)
      return false;

    // Checks that the count matches the current parameters.
    if (paramGroup == null)
      return false;
    // The stored count must equal the current number of declarations, since values are assigned by
    // position.
    if (paramGroup.declarations != null && paramGroup.declarations.length != count)
      return false;

    final String[] lines = encoded.split("\n");
    // Needs the header line plus one line per declaration; lines beyond that are ignored.
    if (lines.length < count + 1)
      return false;

    // Deserializes the parameter values.
    final Declaration[] accepted = new Declaration[count];
    for (int i=0;i<count;i++) {
      final String line = lines[i + 1];
      // Every line is parsed before any value is assigned.
      accepted[i] = new Declaration(line);
    }

    // Assigns the values to the model and updates their views.
    for (int i=0;i<count;i++) {
      // Values are copied by position, while the display format follows each parsed line's type;
      // neither valid nor notifyListener is touched here.
      paramGroup.declarations[i].value = accepted[i].value;
      switch (accepted[i].type) {
        case INT:
        case LNG:
          valueViews[i].setText(accepted[i].value.toString());
          break;
        case DBL:
          valueViews[i].setText(decimalFormat.format(((Double) accepted[i].value).doubleValue()));
          break;
        case CHR:
        case STR:
          String text = accepted[i].value.toString();
          valueViews[i].setText(text);
          break;
        case BLN:
          valueViews[i].setText(((Boolean) accepted[i].value) ? "true" : "false");
          break;
        default:
          break;
      }

      // Updates slider progress value.
      final Declaration b = paramGroup.declarations[i];
      if (b.min != null && b.max != null) {
        final double fraction = b.fraction();
        // The slider follows the new value, as elsewhere on the 0 to 10000 scale.
        seekBars[i].setProgress((int) (fraction * 10000.0));
      }
    }

    return true;
  }

  /** Updates the current mode for the parameter edit view. */
  public final void setMode(int mode) {
    this.mode = mode;
    applyTheme(EditorState.getOrientation());
    requestLayout();
    // parentView must be set before this is called.
    parentView.requestLayout();
  }

  /** Returns true if this parameter group is currently aborting. */
  public final synchronized boolean isAborting() {
    // Synchronized with showAbort and hideAbort, so a reader on another thread sees the latest
    // flag.
    return aborting;
  }

  /** Parses name/value pairs between braces and assigns them to the matching parameters. */
  public final boolean pasteValues(String values) {
    // Isolates the list of parameters from the given line of values.
    int min = values.indexOf('{');
    // The list ends at the last '}' in the whole string.
    final int max = values.lastIndexOf('}');
    final int sep = values.indexOf(','), singleQuote = values.indexOf('\''), doubleQuote = values.indexOf('"');
    // Only when a comma comes before the first '{' does a quoted prefix get checked, in case that
    // '{' lies inside it.
    if (min >= 0 && sep >= 0 && sep < min) {
      // Skips a leading double-quoted string that contains the opening brace.
      if (doubleQuote >= 0 && doubleQuote < min && (singleQuote < 0 || doubleQuote < singleQuote)) {
        final int limit = values.length();
        char previous = '"';
        // Scans to the first quote not preceded by a backslash; if it closes after min, the brace
        // was quoted and the search restarts after it.
        for (int i=doubleQuote+1;i<limit;i++) {
          final char ch = values.charAt(i);
          if (ch == '"' && previous != '\\') {
            // If no '{' follows, min becomes −1 and the method returns false.
            if (i > min)
              min = values.indexOf('{', i);
            break;
          }
          previous = ch;
        }
      }

      // Skips a leading single-quoted string that contains the opening brace.
      if (singleQuote >= 0 && singleQuote < min && (doubleQuote < 0 || singleQuote < doubleQuote)) {
        final int limit = values.length();
        char previous = '\'';
        for (int i=singleQuote+1;i<limit;i++) {
          final char ch = values.charAt(i);
          if (ch == '\'' && previous != '\\') {
            if (i > min)
              min = values.indexOf('{', i);
            break;
          }
          previous = ch;
        }
      }
    }
    // Both braces are required; otherwise nothing changes.
    if (min < 0 || max < 0)
      return false;
    // Keeps only the text between the braces.
    values = values.substring(min + 1, max);
    int ct = 0;
    // Without quotes, commas and semicolons separate pairs, ':' works like '=', and spaces and
    // newlines are dropped; "a=1, b:2.5" becomes the pairs a=1 and b=2.5.
    if (values.indexOf('\'') < 0 && values.indexOf('"') < 0) {
      // Without quotes, pairs are separated by commas or semicolons, and names from values by '=' or ':'.
      final String[] pairs = values.replace(",", ";").replace(":", "=").replace(" ", "").replace("\n", "").split(";");
      for (int i=0;i<pairs.length;i++) {
        final String[] pair = pairs[i].split("=");
        // Pieces without exactly one '=' are skipped.
        if (pair.length != 2)
          continue;
        final String name = pair[0];
        final String value = pair[1];
        boolean match = false;
        // The search stops at the first declaration whose name matches and whose value parsed; CHR
        // and STR cannot be set in this form.
        for (int j=0;j<paramGroup.declarations.length && !match;j++) {
          final Declaration decl = paramGroup.declarations[j];
          Object pick = null;
          if (name.equals(decl.name)) {
            try {
              switch (decl.type) {
                case INT:
                  pick = Integer.parseInt(value);
                  match = true;
                  break;
                case LNG:
                  pick = Long.parseLong(value);
                  match = true;
                  break;
                case DBL:
                  pick = Double.parseDouble(value);
                  match = true;
                  break;
                case BLN:
                  pick = Boolean.parseBoolean(value);
                  match = true;
                  break;
                default:
                  break;
              }
            }
            // Invalid value.
            catch (Exception e) {
            }
          }

          // Unparsed or out-of-range values are skipped; an applied value is counted, shown, put
          // on the slider and marked dirty.
          if (pick != null && decl.inRange(pick)) {
            ct++;
            decl.value = pick;
            valueViews[j].setText(decl.value.toString());
            if (decl.min != null && decl.max != null)
              seekBars[j].setProgress((int) (decl.fraction() * 10000.0));
            decl.valid = true;
          }
        }
      }
    }
    else {
      // Splits names and values on separators outside of quotes.
      final StringBuilder builder = new StringBuilder();
      // Separators outside quotes become newlines, spaces outside quotes and raw newlines are
      // dropped, and quotes are kept; {n="a b", k=3} yields n, "a b", k and 3 on separate lines.
      final char[] buf = values.toCharArray();
      // previous holds the previous character, so an escaped quote toggles neither
      // inSingleQuotes nor inDoubleQuotes.
      char previous = ' ';
      boolean inSingleQuotes = false;
      boolean inDoubleQuotes = false;
      // previous is the raw preceding character, so a quote after a backslash does not toggle
      // either quote state.
      for (int i=0;i<buf.length;i++) {
        final char c = buf[i];
        switch (c) {
          case '=':
          case ',':
          case ':':
          case ';':
            if (inSingleQuotes || inDoubleQuotes)
              builder.append(buf[i]);
            else
              builder.append('\n');
            break;
          case '\n':
            break;
          case '"':
            if (previous != '\\' && !inSingleQuotes)
              inDoubleQuotes = !inDoubleQuotes;
            builder.append('"');
            break;
          case '\'':
            if (previous != '\\' && !inDoubleQuotes)
              inSingleQuotes = !inSingleQuotes;
            builder.append('\'');
            break;
          // Spaces are kept only inside quotes.
          case ' ':
            if (inSingleQuotes || inDoubleQuotes)
              builder.append(' ');
            break;
          default:
            builder.append(buf[i]);
            break;
        }
        previous = c;
      }

      // Extracts name/value pairs and assigns them to the local model.
      values = builder.toString().trim();
      final String[] pairs = values.split("\n");
      // Tokens alternate name, value; an unpaired last token is ignored.
      for (int i=0;i<pairs.length;i+=2) {
        if (i >= pairs.length - 1)
          continue;
        final String name = pairs[i];
        final String value = pairs[i + 1];
        boolean match = false;
        for (int j=0;j<paramGroup.declarations.length && !match;j++) {
          final Declaration decl = paramGroup.declarations[j];
          Object pick = null;
          if (name.equals(decl.name)) {
            try {
              switch (decl.type) {
                case INT:
                  pick = Integer.parseInt(value);
                  match = true;
                  break;
                case LNG:
                  pick = Long.parseLong(value);
                  match = true;
                  break;
                case DBL:
                  pick = Double.parseDouble(value);
                  match = true;
                  break;
                case CHR:
                  // CHR and STR drop the first and last characters (the quotes) and unescape the
                  // matching quote.
                  pick = value.substring(1, value.length() - 1).replace("\\'", "'");
                  match = true;
                  break;
                case STR:
                  pick = value.substring(1, value.length() - 1).replace("\\\"", "\"");
                  match = true;
                  break;
                case BLN:
                  pick = Boolean.parseBoolean(value);
                  match = true;
                  break;
                default:
                  break;
              }
            }
            // Invalid value.
            catch (Exception e) {
            }
          }

          // Same apply step as in the unquoted branch.
          if (pick != null && decl.inRange(pick)) {
            ct++;
            decl.value = pick;
            valueViews[j].setText(decl.value.toString());
            if (decl.min != null && decl.max != null)
              seekBars[j].setProgress((int) (decl.fraction() * 10000.0));
            decl.valid = true;
          }
        }
      }
    }

    // Returns true when at least one value was applied; notification is held in assemble mode.
    if (ct > 0) {
      // Notifies change in model, unless assemble mode is enabled.
      if (!assemble)
        paramGroup.notifyListener();
      return true;
    }
    return false;
  }

  /** Shows the 'abort' layer on top of the parameter view. */
  public final synchronized void showAbort() {
    // The flag is set in every case; the overlay is not shown in multi-edit mode.
    aborting = true;

    // Reveals the abort layer only if multi-edit mode is disabled.
    if (!multiEdit) {
      // Makes the abort layer opaque after 100ms, if still aborting.
      abortOverlay.setAlpha(0f);
      // The overlay becomes visible but fully transparent, so it blocks touches at once.
      Layouts.setVisibility(abortOverlay, true);
      // It turns opaque only if the abort is still running 100 ms later, so short aborts never
      // visibly flash.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!aborting)
            return;
          abortOverlay.setAlpha(1f);
        }
      }, 100L);
    }
  }

  /** Hides the 'abort' layer on top of the parameter view. */
  public final synchronized void hideAbort() {
    // Restores the button and hides the status label so the next abort starts in the initial
    // state.
    aborting = false;
    if (!multiEdit) {
      Layouts.setVisibility(abortOverlay, false);
      Layouts.setVisibility(abortingLabel, false);
      Layouts.setVisibility(abortButton, true);
    }
  }

  /** Clears all parameter rows in this parameter view. */
  public final void clearParameters() {
    // Removes all rows and clears paramGroup and the row arrays; setParameters must run again
    // before rows, resets or loads are used.
    rowsContainer.removeAllViews();
    paramGroup = null;
    sliderActions = null;
    valueViews = null;
    seekBars = null;
  }
}
