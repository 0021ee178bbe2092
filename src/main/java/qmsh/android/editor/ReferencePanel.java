/*
 * Builds and runs the reference screen: a header of tabs, a row of content panels and a footer of
 * category tiles. Construction happens in two stages: the constructor calls buildPanels with false
 * to create the frame, tabs and function summary, and a tap on the placeholder image (or
 * restoreState) calls it with true to build the kernel symbol pages, the letter/group column and
 * the article pages. Builders return their inner views and recolour callbacks through one-element
 * arrays; fields keep them and the ValueListener fields forward theme changes to them. The
 * selected tab, symbol and article live in fields that saveState writes out and restoreState
 * replays.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

import k.qmsh.android.editor.help.FunctionDocs;
import k.qmsh.android.editor.help.HelpTopics;
import k.qmsh.android.editor.help.SegmentOffsetTables;

final class ReferencePanel extends Layouts {

    // Group: Kernel Symbol Data

    static String[] symbolNames;
    /**
     * Group slot of each symbol, parallel to symbolNames: the position of the symbol's colour
     * among the distinct natureColors values in first-seen order. It picks the paint a kernel
     * row's name is drawn with and the groupOrder section the symbol falls in.
     */
    static int[] symbolGroupIndex;
    /**
     * Signature text per symbol; the kernel list draws it as the full line of each row, under the
     * bold symbol name.
     */
    private static String[] keywordLabels;
    /**
     * Per-symbol title for the documentation page; symbolSelector styles its last
     * symbolNames[symbol].length() characters, so each title is expected to end with the symbol's
     * name.
     */
    private static String[] descriptions;
    /**
     * Per-symbol body of the documentation page; its first characters are styled as the name, and
     * the docIndexes ranges are offsets into this text.
     */
    private static String[] cachedLabels;
    /**
     * Group colour per symbol. Distinct values define the groups, and outside the SMALL size mode
     * the same value colours the name on the page.
     */
    private static int[] keywordColours;
    /**
     * Colour per symbol used for the page name in the SMALL size mode; the first symbol of each
     * group supplies that group's paint colour for theme index 0 in the list.
     */
    private static int[] colors;
    /**
     * Span table per symbol read by symbolSelector: four counts, then the bold, grey, highlighted
     * and indented offset pairs in that order.
     */
    private static int[][] docIndexes;
    /**
     * Number of distinct group colours found by buildKernelIndex.
     */
    private static int uniqueColourCount;
    /**
     * Symbol shown at each kernel list position. It is the identity order unless the screen mode
     * is CROPPED, in which case the non-tail symbols are regrouped following groupOrder.
     */
    static int[] symbolOrder;

    // Group: Theme Colours

    static final int[] tabBackgroundLight = {-10461088, -6250336, -3092272};
    /**
     * Every colour table here holds three entries indexed by getSizeMode() - 1, so size modes are
     * taken to run from 1 to 3. The light table colours the header bar and this one the footer
     * bar.
     */
    static final int[] tabBackgroundDark = {-12566464, -8355712, -2039584};
    private static final int[] tabSelectedBackground = {-12040120, -8355712, -4144960};
    private static final int[] tabSelectedText = {-460552, -460552, -1};
    private static final int[] tabUnselectedBackground = {-11250604, -7303024, -3618616};
    private static final int[] tabUnselectedText = {-4144960, -4144960, -1250068};

    /**
     * Order in which group slots are laid out: groupStarts holds list starts in this order, and in
     * CROPPED mode symbolOrder lists the groups in this order too.
     */
    static int[] groupOrder = {0, 1, 2, 5, 4, 3};

    // Group: Sizing / Layout

    int leftOpenMargin;
    /**
     * buildPanels sets leftWidth and rightWidth to 200dp and the Alt fields to 100dp;
     * leftOpenMargin and rightOpenMargin get whichever of the two the orientation selected on the
     * first build call.
     */
    int leftWidth;
    int leftWidthAlt;
    /**
     * Layout of the kernel list; its leftMargin switches between leftInset and 0 when the A-Z cell
     * hides or shows the letter column.
     */
    RelativeLayout.LayoutParams kernelParams;
    BuilderLinearLayout articleListPanel;
    int rightOpenMargin;
    int rightWidth;
    int rightWidthAlt;
    RelativeLayout.LayoutParams articleListParams;
    /**
     * Recolour callbacks from the kernel list and group column builders; symbolThemeListener
     * forwards the theme index to both.
     */
    IntCallback kernelListener;
    IntCallback groupListener;

    // Group: Panels

    private RelativeLayout.LayoutParams symbolParams;
    private FluentLayout rightPanel;
    private BuilderLinearLayout articleIndexPanel;
    private ScrollPanel articleIndexScroll;
    private StyledLabel articleIndexDescription;
    private StyledLabel articleIndexTitle;
    private ScrollPanel articleListScroll;
    private BuilderLinearLayout articleListBody;
    private RelativeLayout.LayoutParams articleIndexParams;
    private IntCallback symbolSelector;
    private IntCallback articleSelector;
    private IntCallback symbolListListener;
    private IntCallback articleIndexListener;
    private IntCallback articleListListener;
    /**
     * Kernel list position where each letter A to Z starts, filled by buildKernelIndex; a letter
     * with no symbols repeats the previous letter's entry.
     */
    private int[] letterStarts;
    /**
     * List position where each group of groupOrder starts, a running sum of group sizes; the
     * CROPPED group column jumps to these positions.
     */
    private int[] groupStarts;
    private CenteredText[] tabLabels;
    private StyledLabel infoText;
    private FluentLayout leftPanel;
    private BuilderLinearLayout symbolPanel;
    private StyledLabel symbolTitle;
    private StyledLabel symbolDescription;
    private ScrollPanel symbolScroll;
    private BuilderLinearLayout groupPanel;
    private ScrollPanel groupScroll;
    private BuilderLinearLayout groupBody;
    private CenteredText letterAll;
    /**
     * Width of the letter/group column, equal to the 32dp inset; the symbol page and kernel list
     * use it as their left margin while the column is visible.
     */
    private int leftInset;
    ScrollPanel kernelScroll;
    private BuilderLinearLayout kernelBody;

    // Group: Theme / Size Listeners

    EditorState.ValueListener letterThemeListener;
    EditorState.ValueListener tabThemeListener;
    EditorState.ValueListener infoThemeListener;
    EditorState.ValueListener symbolThemeListener;
    EditorState.ValueListener articleThemeListener;
    EditorState.SizeListener sizeListener;
    BuilderLinearLayout letterBody;
    BuilderLinearLayout infoPanel;
    StyledLabel legendLabel;
    ScrollPanel infoScroll;
    BuilderLinearLayout kernelPanel;

    // Group: State

    private boolean suppressClicks = false;
    /**
     * Selected header tab: 0 Key, 1 Kernel, 2 Guides. suppressClicks above is true only while
     * restoreState replays clicks, so those make no click sound.
     */
    private int activeTab = 0;
    private boolean leftVisible = true;
    /**
     * Whether the list below each page is shown; the Index button of the kernel page flips
     * leftPanelOpen and that of the article page rightPanelOpen.
     */
    boolean leftPanelOpen = true;
    boolean rightPanelOpen = true;
    /**
     * Selected symbol and article, -1 for none; the theme listeners re-run the selectors with them
     * and saveState writes them out.
     */
    private int selectedSymbol = -1;
    private int selectedArticle = -1;
    private Context context;
    public BuilderLinearLayout rootLayout;
    BuilderLinearLayout headerBar;
    BuilderLinearLayout footerBar;
    private FluentLayout panelRow;
    private ImageBuilder closeIcon;

    // Creates the top bar, the panel row (with a placeholder image) and the bottom bar

    public ReferencePanel(Context context) {
        this.context = context;

        // Header and footer heights and the placeholder image size, converted from dp; theme is
        // the size mode minus one, the index into the three-entry colour tables.
        int header = QMSHEditor.dpToPx(40.0F);
        int footer = QMSHEditor.dpToPx(15.0F);
        int imageSize = QMSHEditor.dpToPx(128.0F);
        int theme = EditorState.getSizeMode() - 1;

        rootLayout = new BuilderLinearLayout(this.context);
        rootLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        rootLayout = rootLayout.withPadding(0);
        rootLayout.setOrientation(VERTICAL);

        // Header Bar Row

        headerBar = new BuilderLinearLayout(this.context);
        headerBar.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, header));
        headerBar = headerBar.withPadding(0);
        headerBar.setOrientation(HORIZONTAL);
        headerBar.setBackgroundColor(tabBackgroundLight[theme]);

        // Footer Bar Row

        footerBar = new BuilderLinearLayout(this.context);
        footerBar.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, footer));
        footerBar = footerBar.withPadding(0);
        footerBar.setOrientation(HORIZONTAL);
        footerBar.setBackgroundColor(tabBackgroundDark[theme]);

        // Panel Row

        panelRow = new FluentLayout(this.context);
        // Zero height with weight 1 makes the panel row take all the height left between the
        // header and footer bars.
        panelRow.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
        panelRow = panelRow.withPadding(0);

        // Placeholder Image: a click builds the full panels and removes the image

        ImageBuilder image = new ImageBuilder(this.context);
        // The placeholder is centred horizontally in the panel row and shows the close-icon
        // drawable.
        image.setLayoutParams(newRelativeParamsWithRules(imageSize, imageSize, 0, 0, 0, 0,
                new int[] {CENTER_HORIZONTAL}));
        image = image.withoutPadding();
        image.setBackgroundColor(0);
        image.setImageDrawable(QMSHEditor.createCloseIcon());
        image.setScaleType(ImageBuilder.DEFAULT_SCALE_TYPE);
        closeIcon = image;

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // suppressClicks mutes the sound when restoreState fires this listener
                // programmatically.
                if (EditorState.isPickModeDefault() && !suppressClicks) {
                    QMSHEditor.instance.playClick();
                }
                // Runs the second build stage into the already created left and right panels, then
                // takes the placeholder out of the row.
                buildPanels(ReferencePanel.this.context, header, true);
                panelRow.removeView(closeIcon);
            }
        });

        panelRow.addView(closeIcon);

        // The first stage must run after headerBar, footerBar and panelRow exist, because it adds
        // tiles, tabs and panels into them; the bars join the root only afterwards, and the
        // addView order sets header, panels, footer from top to bottom.
        buildPanels(this.context, header, false);
        rootLayout.addView(headerBar);
        rootLayout.addView(panelRow);
        rootLayout.addView(footerBar);
    }

    // Builds a scrollable list of plain text rows

    private static BuilderLinearLayout buildSymbolRow(Context context, ScrollPanel[] outPanel,
            BuilderLinearLayout[] outRowBody, int rowHeight, int edgeWidth, RelativeLayout.LayoutParams outerParams,
            int mode, String[] symbols, IntCallback onSelect, IntCallback[] listeners) {
        // Null symbols give zero rows and a zero-height list. outPanel, outRowBody and listeners
        // are one-element arrays that carry the scroll panel, the row body and the recolour
        // callback back to the caller.
        int symbolCount = (symbols != null) ? symbols.length : 0;
        int theme = mode - 1;

        // Background and text colours per theme index; the right-edge strip and fade are painted
        // in the background colour so long titles disappear under them.
        int[] backgroundColours = {-12566464, -197380, -197380};
        int[] textColours = {-4144960, -16760704, -16760704};

        BuilderLinearLayout outerLayout = new BuilderLinearLayout(context);
        outerLayout.setLayoutParams(outerParams);
        BuilderLinearLayout outer = outerLayout.withPadding(0);
        outer.setOrientation(VERTICAL);
        outer.setBackgroundColor(backgroundColours[theme]);

        ScrollPanel outerScroll = new ScrollPanel(context);
        outerScroll.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        // The scroll panel gets a quarter of edgeWidth as top and bottom padding, e.g. 7px each
        // for edgeWidth 30 after integer division.
        int verticalPadding = edgeWidth / 4;
        ScrollPanel scroll = outerScroll.setVerticalPadding(verticalPadding, verticalPadding);

        BuilderLinearLayout inputListLayout = new BuilderLinearLayout(context);
        // All rows are drawn by one custom view whose height is rowHeight times the row count,
        // e.g. 12 rows of 90px give 1080px, which is what lets the scroll panel scroll through
        // them.
        int panelHeight = rowHeight * symbolCount;
        inputListLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, panelHeight));
        BuilderLinearLayout body = inputListLayout.withPadding(0);
        body.setOrientation(VERTICAL);

        int textPixelSize = QMSHEditor.dpToPx(14.0F);
        // Baseline offset of two fifths of the text size below the row centre: a 42px text gives
        // 16.8, truncated to 16, so row 2 of 90px rows draws at y = 180 + 45 + 16 = 241.
        int textYOffset = (int) ((double) textPixelSize / 5.0 * 2.0);

        StyledPaint labelPaint = new StyledPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(StyledPaint.fillStyle);
        labelPaint.setTextSize(textPixelSize);
        StyledPaint bigLabel = labelPaint.withColor(textColours[theme]);

        StyledPaint edgePaint = new StyledPaint();
        edgePaint.setAntiAlias(false);
        edgePaint.setStyle(StyledPaint.fillStyle);
        StyledPaint bigEdge = edgePaint.withColor(backgroundColours[theme]);

        GradientShader[] shaderA = new GradientShader[3];
        GradientShader[] shaderB = new GradientShader[3];

        StyledPaint fadePaint = new StyledPaint();
        fadePaint.setAntiAlias(true);
        fadePaint.setStyle(StyledPaint.fillStyle);
        StyledPaint bigFade = fadePaint.withColor(backgroundColours[theme]);

        // One-element arrays so the anonymous classes can change them: dirty asks for the fade
        // shader to be set again, lastWidth remembers the width the shader was built for.
        boolean[] dirty = {true};
        int[] lastWidth = {0};

        ColorBar columnView = new ColorBar(context) {
            @Override
            public final void draw(Canvas surface) {
                super.draw(surface);
                int width = surface.getWidth();
                int height = surface.getHeight();
                int themeIndex = EditorState.getSizeMode() - 1;
                GradientShader[] shader = (EditorState.getOrientation() - 1 == 0) ? shaderA : shaderB;

                if (shader[themeIndex] == null || lastWidth[0] != width) {
                    // The gradient runs across the fade strip from width - 2 * edgeWidth to width
                    // - edgeWidth, from the background colour with its alpha byte cleared by &
                    // 0xffffff to the opaque background; with width 600 and edgeWidth 30 it spans
                    // x 540 to 570.
                    shader[themeIndex] = new GradientShader(width - edgeWidth * 2, 0.0, width - edgeWidth, 0.0,
                            backgroundColours[themeIndex] & 0xffffff, backgroundColours[themeIndex],
                            GradientShader.CLAMP_TILE);
                    dirty[0] = true;
                }
                if (lastWidth[0] != width) {
                    lastWidth[0] = width;
                    dirty[0] = true;
                }
                // setShader runs only after a rebuild, a width change or a theme change marked the
                // paint dirty, not on every frame.
                if (dirty[0]) {
                    bigFade.setShader(shader[themeIndex]);
                    dirty[0] = false;
                }

                // Every row is redrawn on each draw call, with text starting edgeWidth from the
                // left.
                for (int index = 0; index < symbolCount; index++) {
                    surface.drawText(symbols[index], edgeWidth,
                            rowHeight * index + rowHeight / 2 + textYOffset, bigLabel);
                }

                // The solid strip covers the last edgeWidth pixels and the fade strip the
                // edgeWidth pixels left of it; both are painted after the text so they cover its
                // overflow.
                surface.drawRect(width - edgeWidth, 0.0F, width, height, bigEdge);
                surface.drawRect(width - edgeWidth * 2, 0.0F, width - edgeWidth, height, bigFade);
            }
        };

        columnView.setLayoutParams(newLinearParams(MATCH_PARENT, panelHeight, 0.0F, 0, 0, 0, 0));
        ColorBar columns = columnView.clearPadding();
        columns.setBackgroundColor(16777215);
        body.addView(columns);

        // Remembers the touch position so a click can resolve the row

        int[] offset = {0, 0};
        // Returning false leaves the touch unconsumed so the click still fires; the coordinates
        // are stored because the click listener receives no position.
        columns.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent m) {
                offset[0] = (int) m.getX();
                offset[1] = (int) m.getY();
                return false;
            }
        });

        columns.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The touch y is local to this view, so scrolling is already included; dividing by
                // rowHeight gives the row, e.g. y 275 with 90px rows is row 3. The range check
                // drops positions outside 0 to symbolCount - 1.
                int row = offset[1] / rowHeight;
                if (row >= 0 && row < symbolCount) {
                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    // The row index is passed as it is, so the caller's data must be in the same
                    // order as symbols.
                    onSelect.accept(row);
                }
            }
        });

        scroll.addView(body);
        outer.addView(scroll);

        outPanel[0] = scroll;
        outRowBody[0] = body;

        // Recolour callback taking a theme index (size mode minus one): updates the background and
        // paints, marks the fade for reapplication and redraws.
        listeners[0] = new IntCallback() {
            @Override
            public final void accept(int themeIndex) {
                outer.setBackgroundColor(backgroundColours[themeIndex]);
                bigLabel.withColor(textColours[themeIndex]);
                bigEdge.withColor(backgroundColours[themeIndex]);
                dirty[0] = true;
                columns.invalidate();
            }
        };

        return outer;
    }

    // Builds the kernel signature list: each row shows a signature with its symbol name drawn over it in the group colour

    private static BuilderLinearLayout buildSymbolRowWithSignatures(Context context, ScrollPanel[] outPanel,
            BuilderLinearLayout[] outBody, int rowHeight, int edgeWidth, RelativeLayout.LayoutParams layoutParams,
            int mode, String[] symbols, String[] displaySigns, int[] order, int[] groupIndices, int[] colours,
            int[] boldColours, IntCallback symbolPicker, IntCallback[] theme) {
        // Row count comes from displaySigns; symbols, order and groupIndices must cover every
        // index order maps to, and boldColours must be at least as long as colours.
        int size = (displaySigns != null) ? displaySigns.length : 0;
        int aMode = mode - 1;

        int[] backgroundColours = {-12566464, -197380, -197380};
        int[] textColours = {-4144960, -16760704, -16760704};

        BuilderLinearLayout outerLayout = new BuilderLinearLayout(context);
        outerLayout.setLayoutParams(layoutParams);
        BuilderLinearLayout outer = outerLayout.withPadding(0);
        outer.setOrientation(VERTICAL);
        outer.setBackgroundColor(backgroundColours[aMode]);

        ScrollPanel scrollPanel = new ScrollPanel(context);
        scrollPanel.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        int verticalPadding = edgeWidth / 4;
        ScrollPanel panel = scrollPanel.setVerticalPadding(verticalPadding, verticalPadding);

        BuilderLinearLayout inputLayout = new BuilderLinearLayout(context);
        int panelHeight = rowHeight * size;
        inputLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, panelHeight));
        BuilderLinearLayout input = inputLayout.withPadding(0);
        input.setOrientation(VERTICAL);

        int textPixelSize = QMSHEditor.dpToPx(14.0F);
        int textYOffset = (int) ((double) textPixelSize / 5.0 * 2.0);

        StyledPaint labelPaint = new StyledPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(StyledPaint.fillStyle);
        float textSize = textPixelSize;
        labelPaint.setTextSize(textSize);
        StyledPaint bigLabel = labelPaint.withColor(textColours[aMode]);

        StyledPaint edgePaint = new StyledPaint();
        edgePaint.setAntiAlias(false);
        edgePaint.setStyle(StyledPaint.fillStyle);
        StyledPaint bigEdge = edgePaint.withColor(backgroundColours[aMode]);

        GradientShader[] shaderA = new GradientShader[3];
        GradientShader[] shaderB = new GradientShader[3];

        StyledPaint fadePaint = new StyledPaint();
        fadePaint.setAntiAlias(true);
        fadePaint.setStyle(StyledPaint.fillStyle);
        StyledPaint bigFade = fadePaint.withColor(backgroundColours[aMode]);

        boolean[] dirty = {true};
        int[] lastWidth = {0};

        // One bold paint per group and theme family

        int groupCount = colours.length;
        StyledPaint[] signAll = new StyledPaint[groupCount];
        StyledPaint[] signBold = new StyledPaint[groupCount];

        // Two paints per group: signAll coloured from colours for theme index 0 and signBold from
        // boldColours for the other themes, both fake bold so the name stands out from the
        // signature drawn beneath it.
        for (int index = 0; index < groupCount; index++) {
            StyledPaint allPaint = new StyledPaint();
            allPaint.setAntiAlias(true);
            allPaint.setStyle(StyledPaint.fillStyle);
            allPaint.setTextSize(textSize);
            signAll[index] = allPaint.withColor(colours[index]);

            StyledPaint boldPaint = new StyledPaint();
            boldPaint.setAntiAlias(true);
            boldPaint.setStyle(StyledPaint.fillStyle);
            boldPaint.setTextSize(textSize);
            signBold[index] = boldPaint.withColor(boldColours[index]);

            signAll[index].setFakeBoldText(true);
            signBold[index].setFakeBoldText(true);
        }

        ColorBar columnView = new ColorBar(context) {
            @Override
            public final void draw(Canvas surface) {
                super.draw(surface);
                int width = surface.getWidth();
                int height = surface.getHeight();
                int themeIndex = EditorState.getSizeMode() - 1;
                // Shaders are cached per orientation (two arrays) and per theme (three slots). The
                // first draw in each combination, and a draw at a new width, creates one for the
                // current width.
                GradientShader[] shader = (EditorState.getOrientation() - 1 == 0) ? shaderA : shaderB;

                if (shader[themeIndex] == null || lastWidth[0] != width) {
                    shader[themeIndex] = new GradientShader(width - edgeWidth * 2, 0.0, width - edgeWidth, 0.0,
                            backgroundColours[themeIndex] & 0xffffff, backgroundColours[themeIndex],
                            GradientShader.CLAMP_TILE);
                    dirty[0] = true;
                }
                if (lastWidth[0] != width) {
                    lastWidth[0] = width;
                    dirty[0] = true;
                }
                if (dirty[0]) {
                    bigFade.setShader(shader[themeIndex]);
                    dirty[0] = false;
                }

                // Theme index 0 uses the signAll family; indexes 1 and 2 use signBold.
                StyledPaint[] p = (themeIndex == 0) ? signAll : signBold;

                // List position index shows symbol order[index]: its signature in the plain label
                // paint, then its name from the same start point in the bold paint of its group
                // slot.
                for (int index = 0; index < size; index++) {
                    surface.drawText(displaySigns[order[index]], edgeWidth,
                            rowHeight * index + rowHeight / 2 + textYOffset, bigLabel);
                    surface.drawText(symbols[order[index]], edgeWidth,
                            rowHeight * index + rowHeight / 2 + textYOffset, p[groupIndices[order[index]]]);
                }

                surface.drawRect(width - edgeWidth, 0.0F, width, height, bigEdge);
                surface.drawRect(width - edgeWidth * 2, 0.0F, width - edgeWidth, height, bigFade);
            }
        };

        columnView.setLayoutParams(newLinearParams(MATCH_PARENT, panelHeight, 0.0F, 0, 0, 0, 0));
        ColorBar instance = columnView.clearPadding();
        instance.setBackgroundColor(16777215);
        input.addView(instance);

        int[] offset = {0, 0};
        instance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent m) {
                offset[0] = (int) m.getX();
                offset[1] = (int) m.getY();
                return false;
            }
        });

        instance.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Same row lookup as the plain list, but the callback receives order[index], the
                // symbol index rather than the list position; the two differ once CROPPED mode
                // regroups the list.
                int index = offset[1] / rowHeight;
                if (index >= 0 && index < size) {
                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    symbolPicker.accept(order[index]);
                }
            }
        });

        panel.addView(input);
        outer.addView(panel);

        outPanel[0] = panel;
        outBody[0] = input;

        // The group paints are not touched here; both theme families already exist and the draw
        // call picks one by theme index.
        theme[0] = new IntCallback() {
            @Override
            public final void accept(int themeIndex) {
                outer.setBackgroundColor(backgroundColours[themeIndex]);
                bigLabel.withColor(textColours[themeIndex]);
                bigEdge.withColor(backgroundColours[themeIndex]);
                dirty[0] = true;
                instance.invalidate();
            }
        };

        return outer;
    }

    // Builds a scrolling rich-text page with a title row, an "Index" button and text size buttons

    private static BuilderLinearLayout buildHeaderRow(Context context, ScrollPanel[] outScroll,
            StyledLabel[] outDescription, StyledLabel[] outTitle, CenteredText[] outLabel, int headerHeight,
            int headerGap, RelativeLayout.LayoutParams layoutParams, int mode, String title, String richText,
            IntCallback[] theme) {
        // Colour tables per theme index for the description text, the bottom row, the title, and
        // the Index button's background and text.
        int[] desc = {-3092272, -14671840, -12566464};
        int[] rowColours = {-10461088, -986896, -986896};
        int[] subtitle = {-4144960, -12566464, -12566464};
        int[] indexBackground = {-12566464, -3092272, -3092272};
        int[] indexText = {-8355712, -1, -1};
        int colorIndex = mode - 1;

        BuilderLinearLayout outerLayout = new BuilderLinearLayout(context);
        outerLayout.setLayoutParams(layoutParams);
        BuilderLinearLayout outer = outerLayout.withPadding(0);
        outer.setOrientation(VERTICAL);

        // Scroller for the description text

        ScrollPanel scrollPanel = new ScrollPanel(context);
        // The description area takes all height above the fixed-height title row added after it.
        scrollPanel.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
        int verticalPadding = headerGap / 4;
        ScrollPanel panel = scrollPanel.setVerticalPadding(verticalPadding, verticalPadding);

        StyledLabel upper = new StyledLabel(context);
        upper.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        // Description padding is headerGap on the sides and headerGap minus the scroll's
        // quarter-gap padding at top and bottom; with headerGap 30 the text sits 7 + 23 = 30px
        // from the scroll edges.
        int innerPadding = headerGap - verticalPadding;
        StyledLabel label = upper.withPadding(headerGap, innerPadding, headerGap, innerPadding).withTextSize(12);
        label.setTextColor(desc[colorIndex]);
        // richText is parsed as HTML, so tags such as <b> and <br> in the page strings become
        // styling and line breaks.
        label.setText(Html.fromHtml(richText));

        // Title

        StyledLabel titleLabel = new StyledLabel(context);
        titleLabel.setLayoutParams(newLinearParams(0, MATCH_PARENT, 1.0F, 0, 0, 0, 0));
        StyledLabel titlePadded = titleLabel.withPadding(headerGap, 0, headerGap, 0);
        titlePadded.setGravity(LEFT | CENTER_VERTICAL);
        // The title is wrapped in <b> and parsed as HTML; as a single line with end ellipsis it is
        // cut short instead of pushing the Index button out of the row.
        titlePadded.setText(Html.fromHtml("<b>" + title + "</b>"));
        StyledLabel upperR = titlePadded.withTextSize(14);
        upperR.setTextColor(subtitle[colorIndex]);
        upperR.setEllipsize(TextUtils.TruncateAt.END);
        upperR.setSingleLine();

        // Index Button

        CenteredText indexLabel = new CenteredText(context);
        // The Index button is two header heights wide; callers attach its click listener through
        // outLabel.
        indexLabel.setLayoutParams(newWrappedLinearParams(headerHeight * 2, MATCH_PARENT));
        CenteredText indexCleared = indexLabel.clearPadding();
        indexCleared.setTypeface(Typeface.DEFAULT_BOLD);
        indexCleared.setText("Index");
        CenteredText lowerR = indexCleared.withTextSize(13);
        lowerR.setTextColor(indexText[colorIndex]);
        lowerR.setBackgroundColor(indexBackground[colorIndex]);

        BuilderLinearLayout rowLayout = new BuilderLinearLayout(context);
        rowLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, headerHeight));
        BuilderLinearLayout row = rowLayout.withPadding(0);
        row.setOrientation(HORIZONTAL);
        row.setBackgroundColor(rowColours[colorIndex]);

        // Text size buttons: a small "A" shrinks, a large "A" enlarges

        StyledLabel smallerLabel = new StyledLabel(context);
        // Margins are given as left, top, right, bottom. Both buttons align to the parent's right;
        // the large one is headerGap from the edge, and the small one's right margin adds one
        // button width and half a gap, e.g. 96 + 30 + 15 = 141px, leaving 15px between them.
        int smallerRight = headerHeight + headerGap + headerGap / 2;
        smallerLabel.setLayoutParams(newRelativeParamsWithRules(headerHeight, headerHeight, 0, headerGap,
                smallerRight, 0, new int[] {RelativeLayout.ALIGN_PARENT_RIGHT}));
        StyledLabel smallerPadded = smallerLabel.withPaddingAll(0);
        smallerPadded.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        StyledLabel smallerSized = smallerPadded.withTextSize(10);
        smallerSized.setTypeface(Typeface.DEFAULT_BOLD);
        smallerSized.setText("A");
        OrientedGradient up = new OrientedGradient(OrientedGradient.topToBottom, 545292416, 545292416);
        // A corner radius of half the button size turns the square gradient background into a
        // circle.
        float radius = headerHeight / 2;
        up.setCornerRadius(radius);
        StyledLabel arrowUp = smallerSized.withBackground(up);
        arrowUp.setTextColor(1077952576);

        StyledLabel largerLabel = new StyledLabel(context);
        largerLabel.setLayoutParams(newRelativeParamsWithRules(headerHeight, headerHeight, 0, headerGap, headerGap, 0,
                new int[] {RelativeLayout.ALIGN_PARENT_RIGHT}));
        StyledLabel largerPadded = largerLabel.withPaddingAll(0);
        largerPadded.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        StyledLabel largerSized = largerPadded.withTextSize(16);
        largerSized.setTypeface(Typeface.DEFAULT_BOLD);
        largerSized.setText("A");
        OrientedGradient down = new OrientedGradient(OrientedGradient.topToBottom, 545292416, 545292416);
        down.setCornerRadius(radius);
        StyledLabel arrowDwn = largerSized.withBackground(down);
        arrowDwn.setTextColor(1077952576);

        FluentLayout overlayLayout = new FluentLayout(context);
        overlayLayout.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
        FluentLayout overlay = overlayLayout.withPadding(0);

        // The scroll panel gets relative params to fill the overlay, so the size buttons added
        // after it sit over its top-right corner; fill-viewport stretches the content to at least
        // the visible height.
        panel.setLayoutParams(newRelativeParamsWithRules(REL_MATCH_PARENT, REL_MATCH_PARENT, 0, 0, 0, 0));
        panel.setFillViewport(true);

        // Current description text size, starting at the 12 set on the label above and kept
        // between 10 and 24 in steps of 2.
        int[] textSizes = {12};

        arrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View outset) {
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                // Shrinks only while above 10: 12 becomes 10, and further taps keep 10.
                if (textSizes[0] > 10) {
                    textSizes[0] -= 2;
                }
                label.withTextSize(textSizes[0]);
            }
        });

        arrowDwn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View outset) {
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                // Grows only while below 24, so six taps take 12 to 24 and later taps leave it
                // there.
                if (textSizes[0] < 24) {
                    textSizes[0] += 2;
                }
                label.withTextSize(textSizes[0]);
            }
        });

        panel.addView(label);
        row.addView(upperR);
        row.addView(lowerR);
        overlay.addView(panel);
        overlay.addView(arrowDwn);
        overlay.addView(arrowUp);
        outer.addView(overlay);
        outer.addView(row);

        // The size buttons use one text colour for theme index 0 and another for the other themes;
        // the theme callback repeats this choice.
        arrowUp.setTextColor(colorIndex == 0 ? 1090519039 : 1077952576);
        arrowDwn.setTextColor(colorIndex != 0 ? 1077952576 : 1090519039);

        outScroll[0] = panel;
        outDescription[0] = label;
        outTitle[0] = upperR;
        outLabel[0] = lowerR;

        theme[0] = new IntCallback() {
            @Override
            public final void accept(int themeIndex) {
                label.setTextColor(desc[themeIndex]);
                upperR.setTextColor(subtitle[themeIndex]);
                lowerR.setTextColor(indexText[themeIndex]);
                lowerR.setBackgroundColor(indexBackground[themeIndex]);
                row.setBackgroundColor(rowColours[themeIndex]);
                arrowUp.setTextColor(themeIndex == 0 ? 1090519039 : 1077952576);
                arrowDwn.setTextColor(themeIndex != 0 ? 1077952576 : 1090519039);
            }
        };

        return outer;
    }

    // Category tiles in the footer bar

    private void buildTabs(Context context) {
        // Seven tiles share the footer width equally through weight 1; each takes the colour at
        // its own index in tileColours.
        String[] tiles = {"Primitive", "Boolean", "Transform", "Instancing", "Utility", "Parameter", "Colour"};
        int[] tileColours = {-14671840, -14647296, -16760704, -16744200, -8355712, -8380384, -12582784};
        StyledLabel[] cells = new StyledLabel[7];
        int sizeMode = EditorState.getSizeMode();

        for (int index = 0; index < 7; index++) {
            StyledLabel cell = new StyledLabel(context);
            cell.setLayoutParams(newLinearParams(WRAP_CONTENT, MATCH_PARENT, 1.0F, 0, 0, 0, 0));
            cell = cell.withPaddingAll(0);
            cell.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell = cell.withTextSize(10);
            cell.setText(tiles[index]);
            cells[index] = cell;

            // In the LARGE size mode a tile is light with coloured text; in the other modes the
            // colours swap. The listener below applies the same rule when the mode changes.
            if (sizeMode == EditorState.SizeMode.LARGE) {
                cell.setBackgroundColor(-460552);
                cell.setTextColor(tileColours[index]);
            } else {
                cell.setBackgroundColor(tileColours[index]);
                cell.setTextColor(-460552);
            }

            footerBar.addView(cell);
        }

        tabThemeListener = new EditorState.ValueListener() {
            @Override
            public final void onValueChanged(int mode) {
                for (int index = 0; index < cells.length; index++) {
                    if (mode == EditorState.SizeMode.LARGE) {
                        cells[index].setBackgroundColor(-460552);
                        cells[index].setTextColor(tileColours[index]);
                    } else {
                        cells[index].setBackgroundColor(tileColours[index]);
                        cells[index].setTextColor(-460552);
                    }
                }
            }
        };
    }

    // "A-Z" toggle and the Key / Kernel / Guides tabs in the header bar

    private void buildLetterIndex(Context context, int header, int gap) {
        int theme = EditorState.getSizeMode() - 1;

        // letterParams is kept and changed by the tab listener: the A-Z cell starts at zero width
        // and widens to header + gap only while the Kernel tab is selected.
        LinearLayout.LayoutParams letterParams = newWrappedLinearParams(0, header);

        CenteredText labelA = new CenteredText(context);
        labelA.setLayoutParams(letterParams);
        labelA = labelA.clearPadding();
        labelA.setTypeface(Typeface.DEFAULT_BOLD);
        CenteredText all = labelA.withTextSize(13);
        all.setText("A-Z");
        all.setTextColor(tabSelectedText[theme]);
        all.setBackgroundColor(tabSelectedBackground[theme]);
        letterAll = all;
        setVisibility(all, false);

        BuilderLinearLayout letters = new BuilderLinearLayout(context);
        // The empty letterBody takes the spare width through weight 1, pushing the three tabs to
        // the right end of the header.
        letters.setLayoutParams(newLinearParams(0, header, 1.0F, 0, 0, 0, 0));
        letters = letters.withPadding(0);
        letters.setOrientation(VERTICAL);
        letterBody = letters;

        // Each tab is twice the header height wide, e.g. 240px for a 120px header.
        int tabWidth = header * 2;

        CenteredText keyLabel = new CenteredText(context);
        keyLabel.setLayoutParams(newWrappedLinearParams(tabWidth, header));
        keyLabel = keyLabel.clearPadding();
        keyLabel.setText("Key");
        keyLabel.setTypeface(Typeface.DEFAULT_BOLD);
        keyLabel = keyLabel.withTextSize(13);
        // Key starts in the selected colours because activeTab starts at 0.
        keyLabel.setBackgroundColor(tabSelectedBackground[theme]);
        keyLabel.setTextColor(tabSelectedText[theme]);

        CenteredText kernelLabel = new CenteredText(context);
        kernelLabel.setLayoutParams(newWrappedLinearParams(tabWidth, header));
        kernelLabel = kernelLabel.clearPadding();
        kernelLabel.setText("Kernel");
        kernelLabel.setTypeface(Typeface.DEFAULT_BOLD);
        kernelLabel = kernelLabel.withTextSize(13);
        kernelLabel.setBackgroundColor(tabUnselectedBackground[theme]);
        kernelLabel.setTextColor(tabUnselectedText[theme]);

        CenteredText guidesLabel = new CenteredText(context);
        guidesLabel.setLayoutParams(newWrappedLinearParams(tabWidth, header));
        guidesLabel = guidesLabel.clearPadding();
        guidesLabel.setText("Guides");
        guidesLabel.setTypeface(Typeface.DEFAULT_BOLD);
        guidesLabel = guidesLabel.withTextSize(13);
        guidesLabel.setBackgroundColor(tabUnselectedBackground[theme]);
        guidesLabel.setTextColor(tabUnselectedText[theme]);

        BuilderLinearLayout row = headerBar;
        row.addView(all);
        row.addView(letters);
        row.addView(keyLabel);
        row.addView(kernelLabel);
        row.addView(guidesLabel);

        // Shows or hides the letter index column of the kernel tab

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View outset) {
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                // groupPanel is null until the second build stage, so before that the cell only
                // plays its sound. Hiding the column drops both left margins to 0 so the page and
                // list take its width; showing it restores leftInset.
                if (groupPanel != null) {
                    leftVisible = !leftVisible;
                    setVisibility(groupPanel, leftVisible);
                    symbolParams.leftMargin = leftVisible ? leftInset : 0;
                    kernelParams.leftMargin = leftVisible ? leftInset : 0;
                    leftPanel.requestLayout();
                }
            }
        });

        CenteredText[] tiles = {keyLabel, kernelLabel, guidesLabel};
        tabLabels = tiles;
        String[] submenuTitles = {"\u2192 Key Function Summary", "\u2192 Kernel Documentation",
                "\u2192 Extended Usage Guides"};

        for (int i = 0; i < 3; i++) {
            // index is copied per iteration so each listener captures its own tab number.
            int index = i;

            tiles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View outset) {
                    if (EditorState.isPickModeDefault() && !suppressClicks) {
                        QMSHEditor.instance.playClick();
                    }

                    // Selecting a tab recolours all three tabs, sizes the A-Z cell, and passes
                    // true to setVisibility for exactly one of the info panel (tab 0), the left
                    // panel (tab 1) and the right panel (tab 2).
                    activeTab = index;
                    int themeIndex = EditorState.getSizeMode() - 1;

                    for (int u = 0; u < tiles.length; u++) {
                        tiles[u].setBackgroundColor(
                                (u == index ? tabSelectedBackground : tabUnselectedBackground)[themeIndex]);
                        tiles[u].setTextColor((u == index ? tabSelectedText : tabUnselectedText)[themeIndex]);
                    }

                    // Changing the shared params takes effect only after requestLayout on the cell
                    // and the header bar.
                    letterParams.width = (index == 1) ? header + gap : 0;
                    all.invalidate();
                    all.requestLayout();
                    setVisibility(all, index == 1);
                    headerBar.requestLayout();
                    setVisibility(infoPanel, index == 0);
                    setVisibility(leftPanel, index == 1);
                    setVisibility(rightPanel, index == 2);
                    // The status text is the submenuTitles entry at the tab's index.
                    QMSHEditor.instance.showStatus(3, submenuTitles[index]);
                }
            });
        }

        // On a size-mode change the selected tab is found from activeTab, so the selected colours
        // stay on the current tab.
        letterThemeListener = new EditorState.ValueListener() {
            @Override
            public final void onValueChanged(int mode) {
                int themeIndex = mode - 1;
                all.setTextColor(tabSelectedText[themeIndex]);
                all.setBackgroundColor(tabSelectedBackground[themeIndex]);

                for (int u = 0; u < tiles.length; u++) {
                    tiles[u].setBackgroundColor(
                            (u == activeTab ? tabSelectedBackground : tabUnselectedBackground)[themeIndex]);
                    tiles[u].setTextColor((u == activeTab ? tabSelectedText : tabUnselectedText)[themeIndex]);
                }
            }
        };
    }

    // Documentation page for the selected kernel symbol

    private void buildSymbolList(Context context, int inset, int panelSize, int gap) {
        ScrollPanel[] bcs = {null};
        StyledLabel[] bfs = {null};
        StyledLabel[] bfs1 = {null};
        CenteredText[] tiles = {null};
        IntCallback[] callbacks = {null};
        int sizeMode = EditorState.getSizeMode();

        // Margins left inset and bottom panelSize: the page fills the left panel except the letter
        // column on its left and the kernel list below it. setLeftPanelOpen and the A-Z cell later
        // edit these same params.
        RelativeLayout.LayoutParams params = newRelativeParamsWithRules(REL_MATCH_PARENT, REL_MATCH_PARENT, inset, 0, 0,
                panelSize);
        // inset doubles as the height of the page's title row.
        BuilderLinearLayout panel = buildHeaderRow(context, bcs, bfs, bfs1, tiles, inset, gap, params, sizeMode,
                "Language Symbol Index",
                "<b>Quick-Mesh</b><br>Version 0.1.7<br><br><b>Kernel API Documentation</b><br><br>This document provides a reference of the mesh-scripting facilities provided by the Quick-Mesh Mobile-Editor. It covers the input, output and usage of the functions built-into the kernel's scripting language.<br><br><b>Note</b>: The main features of the scripting language can be roughly catergorised into the following groups.<br><br>\u2192 Creating Geometric Primitives<br>\u2192 CSG Boolean-Logic Operations<br>\u2192 Linear Transformations<br>\u2192 Instancing Operations (Structured Repetition)<br>\u2192 Colourisation Operations<br>\u2192 Parametric-Control Types<br>\u2192 Utility Tool-Box Operations<br><br>For further information (including details of the QMSH-Kernel) refer to Quick-Mesh's Online-Documentation available at:<br>\u2192 https://docs.example<br><br>\u2192 <i>(select a symbol from the index to view its documentation)</i><br><br><font color='#808080'>Page-End.</font>",
                callbacks);

        symbolParams = params;
        symbolPanel = panel;
        symbolScroll = bcs[0];
        symbolDescription = bfs[0];
        symbolTitle = bfs1[0];

        // The page's Index button shows or hides the kernel list below it.
        tiles[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                setLeftPanelOpen(!leftPanelOpen);
            }
        });

        symbolListListener = callbacks[0];
        leftPanel.addView(panel);
    }

    // Kernel symbol list: loads the symbol tables, computes groups and letter / group start positions

    private void buildKernelIndex(Context context, int inset, int panelSize, int rowHeight, int edgeWidth) {
        // The FunctionDocs tables are parallel arrays indexed by symbol, assigned by reference to
        // the static fields the selector and list read.
        symbolNames = FunctionDocs.keywords;
        keywordLabels = FunctionDocs.signatureLabels;
        descriptions = FunctionDocs.descriptionRTFs;
        cachedLabels = FunctionDocs.signatures;
        keywordColours = FunctionDocs.natureColors;
        colors = FunctionDocs.boldColorMap;
        docIndexes = FunctionDocs.documentation;

        int length = symbolNames.length;
        symbolGroupIndex = new int[length];
        symbolOrder = new int[length];

        // The initial display order is the symbol order itself.
        for (int index = 0; index < length; index++) {
            symbolOrder[index] = index;
        }

        // Each distinct colour is one group

        HashSet<Integer> distinct = new HashSet<>();
        // The first pass counts distinct colours; the set is then cleared and reused in the second
        // pass to spot each colour the first time it appears.
        for (int u = 0; u < length; u++) {
            distinct.add(keywordColours[u]);
        }

        int groupCount = distinct.size();
        uniqueColourCount = groupCount;
        int[] keys = new int[groupCount];
        int[] values = new int[groupCount];
        distinct.clear();

        // keys receives each distinct colour in first-seen order and values the colors entry of
        // the symbol where it first appears: for keywordColours {X, Y, X, Z}, keys is {X, Y, Z}
        // and values come from symbols 0, 1 and 3.
        int found = 0;
        for (int u = 0; u < length; u++) {
            if (distinct.add(keywordColours[u])) {
                values[found] = colors[u];
                keys[found] = keywordColours[u];
                found++;
            }
        }

        // Each symbol's slot is its colour's position in keys, found by linear search; the example
        // above gives symbolGroupIndex {0, 1, 0, 2}.
        for (int line = 0; line < length; line++) {
            for (int index = 0; index < groupCount; index++) {
                if (keywordColours[line] == keys[index]) {
                    symbolGroupIndex[line] = index;
                    break;
                }
            }
        }

        ScrollPanel[] bcs = {null};
        BuilderLinearLayout[] aks = {null};
        IntCallback[] callbacks = {null};

        // First symbol index of each letter

        int[] letters = new int[26];
        letterStarts = letters;
        // Letter A starts at symbol 5 and the scan begins at 6, so symbols before 5 belong to no
        // letter run.
        letters[0] = 5;

        int index = 6;
        char group = 'A';
        // The last 6 + 12 + 8 = 26 symbols form a tail outside the letter runs, reached through
        // the column's three tail rows; with 126 symbols the scan stops before index 100.
        while (index < symbolNames.length - 6 - 12 - 8) {
            char first = Character.toUpperCase(symbolNames[index].charAt(0));
            if (first != group) {
                // At each change of first letter, this letter and every later one point at the new
                // index. A letter without symbols therefore keeps the start of the letter before
                // it, and buildGroupIndex hides it by that equality. Runs starting A at 5, C at 20
                // and E at 30 give A=5, B=5, C=20, D=20, E=30. Only letter initials (either case,
                // upper-cased) map into the table, and the run must be sorted by first letter.
                for (int u = first - 65; u < 26; u++) {
                    letters[u] = index;
                }
            }
            index++;
            group = first;
        }

        // First list position of each group in group order

        int[] order = groupOrder;
        int groups = order.length;
        int[] section = groupStarts = new int[groups];
        int accum = 0;

        // For each group in groupOrder, count its symbols outside the tail and record the running
        // total before it: counts 10, 7 and 4 give starts 0, 10 and 17.
        for (int cursor = 0; cursor < groups; cursor++) {
            int count = 0;
            for (int u = 0; u < symbolGroupIndex.length - 6 - 12 - 8; u++) {
                if (symbolGroupIndex[u] == order[cursor]) {
                    count++;
                }
            }
            section[cursor] = accum;
            accum += count;
        }

        // Only CROPPED mode regroups the list: positions are filled group by group in groupOrder,
        // matching groupStarts. Tail positions are never written, so the tail keeps its identity
        // order and still begins at length - 26.
        if (EditorState.getScreenMode() == EditorState.ScreenMode.CROPPED) {
            int position = 0;
            for (int u = 0; u < groups; u++) {
                for (int line = 0; line < length - 6 - 12 - 8; line++) {
                    if (symbolGroupIndex[line] == order[u]) {
                        symbolOrder[position] = line;
                        position++;
                    }
                }
            }
        }

        // Hanging indent for the indented ranges: 0 on a paragraph's first line and 24dp on the
        // lines after it.
        int margin = QMSHEditor.dpToPx(24.0F);

        // Shows the documentation of one symbol, styled by its span table

        symbolSelector = new IntCallback() {
            @Override
            public final void accept(int symbol) {
                int mode = EditorState.getSizeMode();
                // The name colour and the colour of highlighted ranges depend on whether the size
                // mode is SMALL.
                int colour = (mode == EditorState.SizeMode.SMALL) ? colors[symbol] : keywordColours[symbol];
                int colorArrow = (mode == EditorState.SizeMode.SMALL) ? -12549952 : -16760704;

                int nameLength = symbolNames[symbol].length();
                int titleLength = descriptions[symbol].length();
                StyledText styledTitle = new StyledText(descriptions[symbol]);
                StyledText styledBody = new StyledText(cachedLabels[symbol]);

                // The title's last nameLength characters are coloured and bolded, e.g. a
                // 20-character title with a 4-character name styles characters 16 to 20; the
                // body's first nameLength characters get the same style.
                int nameStart = titleLength - nameLength;
                styledTitle.foregroundColor(colour, nameStart, titleLength).bold(nameStart, titleLength);
                styledBody.foregroundColor(colour, 0, nameLength).bold(0, nameLength);

                // Table layout: four counts, then bold, grey, highlighted and indented ranges
                int[] spans = docIndexes[symbol];

                // Counts are numbers of ints, two per range, so the loops step by 2. For spans {2,
                // 4, 0, 2, ...} the bold pair is at 4-5, grey pairs at 6-9, no highlights, and the
                // indent pair at 10-11.
                for (int u = 0; u < spans[0]; u += 2) {
                    int start = u + 4;
                    int end = start + 1;
                    styledBody.bold(spans[start], spans[end]);
                    // A range starting with 'p' and ending with 'x' is also made smaller; ends are
                    // exclusive, so its last character is at end - 1.
                    if (styledBody.charAt(spans[start]) == 'p' && styledBody.charAt(spans[end] - 1) == 'x') {
                        styledBody.smaller(spans[start], spans[end]);
                    }
                }

                int greyBegin = spans[0] + 4;
                for (int u = 0; u < spans[1]; u += 2) {
                    int at = greyBegin + u;
                    styledBody.foregroundColor(-8355712, spans[at], spans[at + 1]);
                }

                int highlightBegin = greyBegin + spans[1];
                for (int u = 0; u < spans[2]; u += 2) {
                    int start = highlightBegin + u;
                    int end = start + 1;
                    styledBody.bold(spans[start], spans[end]);
                    styledBody.foregroundColor(colorArrow, spans[start], spans[end]);
                    if (styledBody.charAt(spans[start]) == 'p' && styledBody.charAt(spans[end] - 1) == 'x') {
                        styledBody.smaller(spans[start], spans[end]);
                    }
                }

                int indentBegin = highlightBegin + spans[2];
                for (int u = 0; u < spans[3]; u += 2) {
                    LeadingMarginSpan.Standard indent = new LeadingMarginSpan.Standard(0, margin);
                    int at = indentBegin + u;
                    styledBody.setSpan(indent, spans[at], spans[at + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                symbolTitle.setText(styledTitle);
                symbolDescription.setText(styledBody);
                // The page returns to the top for each new symbol, and the symbol is remembered
                // for the theme listener and saveState.
                symbolScroll.setScrollY(0);
                selectedSymbol = symbol;
            }
        };

        // Times the building of the signature list and prints the elapsed time after the label
        // below.
        Stopwatch watch = new Stopwatch((byte) 0);
        int sizeMode = EditorState.getSizeMode();

        RelativeLayout.LayoutParams scrollerParams = newRelativeParamsWithRules(REL_MATCH_PARENT, panelSize, inset, 0, 0,
                0, new int[] {ALIGN_PARENT_BOTTOM});

        // values supplies the theme-0 paint colours and keys the other family, both indexed by
        // group slot.
        BuilderLinearLayout panel = buildSymbolRowWithSignatures(context, bcs, aks, rowHeight, edgeWidth,
                scrollerParams, sizeMode, symbolNames, keywordLabels, symbolOrder, symbolGroupIndex, values, keys,
                symbolSelector, callbacks);

        watch.stop().printElapsed("KERNEL_SIGNATURE_LIST_INITIALISATION : ");

        kernelParams = scrollerParams;
        kernelPanel = panel;
        kernelScroll = bcs[0];
        kernelBody = aks[0];
        kernelListener = callbacks[0];
        leftPanel.addView(panel);
    }

    // Letter or group index column beside the kernel list

    private void buildGroupIndex(Context context, int panelWidth, int cellSize, int[] letterStarts,
            int[] groupStarts) {
        // Background and text colour per theme index; row holds the theme index, not a row number.
        int[] bg = {-13619152, -2039584, -1250068};
        int[] section = {-10461088, -14671840, -10461088};
        int row = EditorState.getSizeMode() - 1;

        BuilderLinearLayout outerLayout = new BuilderLinearLayout(context);
        outerLayout.setLayoutParams(newRelativeParams(panelWidth, REL_MATCH_PARENT));
        BuilderLinearLayout outer = outerLayout.withPadding(0);
        outer.setOrientation(VERTICAL);
        outer.setBackgroundColor(bg[row]);

        ScrollPanel scrollPanel = new ScrollPanel(context);
        scrollPanel.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        ScrollPanel scroll = scrollPanel.clearPadding();
        scroll.setVerticalScrollBarEnabled(false);

        BuilderLinearLayout lineLayout = new BuilderLinearLayout(context);
        lineLayout.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        BuilderLinearLayout line = lineLayout.withPadding(0);
        line.setOrientation(VERTICAL);

        // With no letter table the column stays empty, with no drawing view and no click handling.
        if (letterStarts != null && letterStarts.length > 0) {
            // A letter is shown when it starts a new run of symbols

            boolean[] letterInclude = new boolean[letterStarts.length];
            for (int i = 0; i < letterInclude.length; i++) {
                // A and Z are always shown; any other letter only when its start differs from the
                // previous letter's, so A=5, B=5, C=20 hides B.
                letterInclude[i] = i == 0 || i == letterInclude.length - 1 || letterStarts[i] != letterStarts[i - 1];
            }

            int letterCount = 0;
            for (int i = 0; i < letterInclude.length; i++) {
                if (letterInclude[i]) {
                    letterCount++;
                }
            }

            // shownLetters lists the visible letters in order, so visible row k (counting from 1)
            // maps back to its letter for the jump.
            char[] shownLetters = new char[letterCount];
            int position = 0;
            for (int i = 0; i < letterInclude.length; i++) {
                if (letterInclude[i]) {
                    shownLetters[position] = (char) (i + 65);
                    position++;
                }
            }

            // FULL-mode rows: one arrow row on top, the visible letters, and three tail rows at
            // the bottom; 20 visible letters give 24 rows.
            int rowCount = letterCount + 1 + 3;
            // Offsets into the tail for the bottom, second and third tail rows; with tailStart 100
            // they jump to 100, 106 and 118.
            int[] tailOffsets = {0, 6, 18};

            int smallText = QMSHEditor.dpToPx(10.0F);
            int largeText = QMSHEditor.dpToPx(12.0F);
            // Baseline offset of two fifths of the larger text size after integer division, e.g.
            // 36 / 5 * 2 = 14.
            int baseline = largeText / 5 * 2;

            StyledPaint letterPaint = new StyledPaint();
            letterPaint.setAntiAlias(true);
            letterPaint.setStyle(StyledPaint.fillStyle);
            float largeSize = largeText;
            letterPaint.setTextSize(largeSize);
            // section1 draws the arrow, letters and group names in bold sans; section2 and
            // section3 draw the tail marks in bold serif italic at the large and small sizes;
            // section4 shades the tail rows and section5 draws dividers.
            StyledPaint section1 = letterPaint.withColor(section[row]);
            section1.setTextAlign(StyledPaint.centerAlign);
            section1.setFakeBoldText(true);

            StyledPaint symbolPaint = new StyledPaint();
            symbolPaint.setAntiAlias(true);
            symbolPaint.setStyle(StyledPaint.fillStyle);
            symbolPaint.setTextSize(largeSize);
            StyledPaint section2 = symbolPaint.withColor(section[row]);
            section2.setTextAlign(StyledPaint.centerAlign);
            section2.setFakeBoldText(true);

            StyledPaint tagPaint = new StyledPaint();
            tagPaint.setAntiAlias(true);
            tagPaint.setStyle(StyledPaint.fillStyle);
            tagPaint.setTextSize(smallText);
            StyledPaint section3 = tagPaint.withColor(section[row]);
            section3.setTextAlign(StyledPaint.centerAlign);
            section3.setFakeBoldText(true);

            Typeface serifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
            section2.setTypeface(serifBoldItalic);
            section3.setTypeface(serifBoldItalic);

            StyledPaint shadePaint = new StyledPaint();
            shadePaint.setAntiAlias(false);
            shadePaint.setStyle(StyledPaint.fillStyle);
            StyledPaint section4 = shadePaint.withColor(268435456);

            StyledPaint dividerPaint = new StyledPaint();
            dividerPaint.setAntiAlias(false);
            dividerPaint.setStyle(StyledPaint.fillStyle);
            StyledPaint section5 = dividerPaint.withColor(536870912);

            // Length along the column given to each group name in CROPPED mode: three cells minus
            // the small text size, e.g. 3 * 90 - 30 = 240px.
            int divider = cellSize * 3 - smallText;
            String[] names = {"Booleans", "Primitives", "Transforms", "Colours", "Instancing", "Utilities",
                    "Parameters", "Entities", "Directives"};

            ColorBar natureView = new ColorBar(context) {
                @Override
                public final void draw(Canvas surface) {
                    super.draw(surface);
                    int width = surface.getWidth();
                    int height = surface.getHeight();
                    int screenMode = EditorState.getScreenMode();
                    int drawn = 0;

                    // The screen mode is read at draw time; modes other than FULL and CROPPED draw
                    // nothing beyond the background.
                    if (screenMode == EditorState.ScreenMode.FULL) {
                        // Letters top-down, with the tail categories at the bottom
                        surface.drawRect(0.0F, height - cellSize * 3, width, height, section4);
                        // Labels are centred on x = width / 2; the arrow fills row 0 and the tail
                        // marks the last three cells, from bottom to top #, ET and PT.
                        float x = width / 2;
                        surface.drawText("\u2191", x, cellSize / 2 + baseline, section1);
                        surface.drawText("PT", x, height - cellSize * 3 + cellSize / 2 + baseline, section3);
                        surface.drawText("ET", x, height - cellSize * 2 + cellSize / 2 + baseline, section3);
                        surface.drawText("#", x, height - cellSize * 1 + cellSize / 2 + baseline, section2);

                        // Visible letters fill rows 1 onward in alphabetical order, one cell each.
                        for (int g = 65; g <= 90; g++) {
                            if (letterInclude[g - 65]) {
                                surface.drawText(String.valueOf((char) g), x,
                                        cellSize * drawn + cellSize + cellSize / 2 + baseline, section1);
                                drawn++;
                            }
                        }
                    } else if (screenMode == EditorState.ScreenMode.CROPPED) {
                        // Group names drawn sideways
                        float x = width / 2 - 1;
                        surface.drawText("\u2191", x, cellSize / 2 + cellSize / 4 + baseline, section1);
                        // Rotating the canvas 90 degrees about the arrow's cell lays the names
                        // along the column's length; the rotation is undone after drawing.
                        surface.rotate(90.0F, panelWidth / 2, cellSize / 2);

                        for (int index = 0; index < names.length; index++) {
                            // Names start 1.5 cells down, each centred in its divider length: name
                            // 2 with cellSize 90 and divider 240 is at 135 + 480 + 120 = 735.
                            surface.drawText(names[index],
                                    cellSize + cellSize / 2 + divider * index + divider / 2,
                                    panelWidth / 2 + baseline, section1);
                        }

                        // Divider bars 2px thick, across the middle half of the column width, mark
                        // every name boundary: ten bars for nine names.
                        for (; drawn <= names.length; drawn++) {
                            surface.drawRect(cellSize + cellSize / 2 + divider * drawn - 1, panelWidth / 4,
                                    cellSize + cellSize / 2 + divider * drawn + 1, panelWidth - panelWidth / 4,
                                    section5);
                        }

                        surface.rotate(-90.0F, panelWidth / 2, cellSize / 2);
                    }
                }
            };

            // The view is letterCount + 4 cells tall, which equals rowCount, so the tail marks
            // drawn on the last three cells line up with the last three click rows.
            natureView.setLayoutParams(newLinearParams(panelWidth, letterCount * cellSize + cellSize * 4, 0.0F, 0, 0,
                    0, 0));
            ColorBar nature = natureView.clearPadding();
            nature.setBackgroundColor(16777215);
            line.addView(nature);

            int[] offset = {0, 0};
            nature.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent m) {
                    offset[0] = (int) m.getX();
                    offset[1] = (int) m.getY();
                    return false;
                }
            });

            // Jumps the kernel list to the tapped letter or group

            nature.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The tail begins 26 symbols before the end of symbolNames.
                    int tailStart = symbolNames.length - 6 - 12 - 8;
                    int target;

                    if (EditorState.getScreenMode() == EditorState.ScreenMode.CROPPED) {
                        // Touch y is measured from where the names start, and above that the list
                        // jumps to the top. Segments 0-5 map to groupStarts and 6-8 to tail
                        // offsets in reverse: with cellSize 90 and divider 240, y 700 gives 565 /
                        // 240 = 2, groupStarts[2], while segment 6 uses tailOffsets[2].
                        int along = offset[1] - (cellSize + cellSize / 2);
                        if (along < 0) {
                            target = 0;
                        } else {
                            int groupIndex = along / divider;
                            int groupTotal = groupStarts.length + tailOffsets.length;
                            if (groupIndex < groupStarts.length) {
                                target = groupStarts[groupIndex];
                            } else if (groupIndex < groupTotal) {
                                target = tailStart + tailOffsets[groupTotal - 1 - groupIndex];
                            } else {
                                // Touches past the last segment do nothing, not even the sound.
                                return;
                            }
                        }
                    } else {
                        // Otherwise the touched cell picks the target: cell 0 the top, cells 1 to
                        // the visible letter count their letter's start, and the last three the
                        // tail entries.
                        int cell = offset[1] / cellSize;
                        if (cell < 0 || cell >= rowCount) {
                            return;
                        }
                        if (cell == 0) {
                            target = 0;
                        } else if (cell <= shownLetters.length) {
                            target = letterStarts[shownLetters[cell - 1] - 'A'];
                        } else {
                            target = tailStart + tailOffsets[rowCount - 1 - cell];
                        }
                    }

                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    // The kernel list is opened first, then scrolled to target * cellSize, as list
                    // rows are cellSize tall: position 20 with 90px rows scrolls to 1800.
                    setLeftPanelOpen(true);
                    kernelScroll.setScrollY(target * cellSize);
                }
            });

            // Recolours the background and the three text paints; the shade and divider paints
            // keep their colours in every theme.
            groupListener = new IntCallback() {
                @Override
                public final void accept(int themeIndex) {
                    outer.setBackgroundColor(bg[themeIndex]);
                    section1.withColor(section[themeIndex]);
                    section3.withColor(section[themeIndex]);
                    section2.withColor(section[themeIndex]);
                    nature.invalidate();
                }
            };
        }

        groupPanel = outer;
        groupScroll = scroll;
        groupBody = line;
        scroll.addView(line);
        outer.addView(scroll);
        leftPanel.addView(outer);
    }

    // First call builds the frame, tabs and info page; the second builds kernel and article panels

    private void buildPanels(Context pick, int header, boolean buildFinishedDone) {
        // Panels are 200dp in portrait and 100dp in other orientations: the height of the bottom
        // lists and the bottom margin of the pages above them.
        int wide = QMSHEditor.dpToPx(200.0F);
        int narrow = QMSHEditor.dpToPx(100.0F);

        rightWidth = wide;
        leftWidth = wide;
        rightWidthAlt = narrow;
        leftWidthAlt = narrow;

        int inset = QMSHEditor.dpToPx(32.0F);
        int panelSize = wide;
        if (EditorState.getOrientation() != EditorState.OrientationMode.PORTRAIT) {
            panelSize = narrow;
        }
        int rowHeight = QMSHEditor.dpToPx(30.0F);
        int gap = QMSHEditor.dpToPx(10.0F);

        // First stage: records the inset and open margins, creates the left and right panels
        // hidden, and builds the footer tiles, header tabs and info panel. The margins are set
        // only here, so they follow the orientation at construction.
        if (!buildFinishedDone) {
            leftInset = inset;
            leftOpenMargin = panelSize;
            rightOpenMargin = panelSize;

            FluentLayout left = new FluentLayout(pick);
            left.setLayoutParams(newRelativeParams(REL_MATCH_PARENT, REL_MATCH_PARENT));
            leftPanel = left.withPadding(0);

            FluentLayout right = new FluentLayout(pick);
            right.setLayoutParams(newRelativeParams(REL_MATCH_PARENT, REL_MATCH_PARENT));
            rightPanel = right.withPadding(0);

            // Left and right panels sit in the panel row beside the placeholder image;
            // buildInfoPanel adds the info panel to the same row.
            panelRow.addView(leftPanel);
            panelRow.addView(rightPanel);
            setVisibility(leftPanel, false);
            setVisibility(rightPanel, false);

            buildTabs(pick);
            buildLetterIndex(pick, header, gap);
            buildInfoPanel(pick, inset, gap);
            return;
        }

        // Order matters: buildKernelIndex fills letterStarts and groupStarts, which
        // buildGroupIndex reads, and the left panel receives the page, list and column in that
        // order; the article page and its list follow.
        buildSymbolList(pick, inset, panelSize, gap);
        buildKernelIndex(pick, inset, panelSize, rowHeight, gap);
        // The column is inset wide and uses rowHeight as its cell size, the height of a kernel
        // list row, so a list position times cellSize is its scroll offset.
        buildGroupIndex(pick, inset, rowHeight, letterStarts, groupStarts);
        buildArticleIndex(pick, inset, panelSize, gap);
        buildArticleList(pick, panelSize, rowHeight, gap);

        // One mode listener for the kernel side and one for the guides side; each forwards the
        // theme index and re-runs its selector so the open page's colours follow the new theme.
        symbolThemeListener = new EditorState.ValueListener() {
            @Override
            public final void onValueChanged(int mode) {
                int themeIndex = mode - 1;
                symbolListListener.accept(themeIndex);
                kernelListener.accept(themeIndex);
                groupListener.accept(themeIndex);
                if (selectedSymbol >= 0) {
                    symbolSelector.accept(selectedSymbol);
                }
            }
        };

        articleThemeListener = new EditorState.ValueListener() {
            @Override
            public final void onValueChanged(int mode) {
                int themeIndex = mode - 1;
                articleIndexListener.accept(themeIndex);
                articleListListener.accept(themeIndex);
                if (selectedArticle >= 0) {
                    articleSelector.accept(selectedArticle);
                }
            }
        };

        // Shows whichever side matches a tab chosen before this stage ran.
        setVisibility(leftPanel, activeTab == 1);
        setVisibility(rightPanel, activeTab == 2);
    }

    // Key tab: type legend and the styled function summary

    private void buildInfoPanel(Context pick, int legendHeight, int gap) {
        // Background, body text, legend background and legend text colours per theme index.
        int[] bg = {-14671840, -460552, -197380};
        int[] fg = {-4144960, -14671840, -12566464};
        int[] head = {-12566464, -2039584, -2039584};
        int[] back = {-8355712, -12566464, -10461088};

        int themeIndex = EditorState.getSizeMode() - 1;

        BuilderLinearLayout inputLayout = new BuilderLinearLayout(pick);
        inputLayout.setLayoutParams(newRelativeParams(REL_MATCH_PARENT, REL_MATCH_PARENT));
        BuilderLinearLayout panel = inputLayout.withPadding(0);
        panel.setOrientation(VERTICAL);
        panel.setBackgroundColor(bg[themeIndex]);
        infoPanel = panel;

        // legendParams is kept so the size listener can change the legend's height and weight in
        // place.
        LinearLayout.LayoutParams legendParams = newWrappedLinearParams(MATCH_PARENT, legendHeight);

        StyledLabel key = new StyledLabel(pick);
        key.setLayoutParams(legendParams);
        key = key.withPaddingAll(0);
        key.setGravity(CENTER_HORIZONTAL | CENTER_VERTICAL);
        key.setText("I:Integer | D:Double | S:String | 3D:Mesh | 2D:Shape");
        StyledLabel legend = key.withTextSize(14);
        legend.setTextColor(back[themeIndex]);
        legend.setBackgroundColor(head[themeIndex]);
        legendLabel = legend;

        sizeListener = new EditorState.SizeListener() {
            @Override
            public final void onSizeChanged(int orientation) {
                // Portrait gives a fixed legendHeight strip with weight 0; otherwise height 0 with
                // weight 1, so the legend and the weight-1 scroll split the panel height equally.
                if (orientation == EditorState.OrientationMode.PORTRAIT) {
                    legend.withTextSize(14);
                    legendParams.height = legendHeight;
                    legendParams.weight = 0.0F;
                } else {
                    legend.withTextSize(12);
                    legendParams.height = 0;
                    legendParams.weight = 1.0F;
                }
            }
        };

        ScrollPanel scrollPanel = new ScrollPanel(pick);
        scrollPanel.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0F, 0, 0, 0, 0));
        // Half a gap of scroll padding at top and bottom; the text gets 1.5 gaps at the sides,
        // e.g. 45px for a 30px gap, and a full gap above and below.
        int halfGap = gap / 2;
        ScrollPanel scroll = scrollPanel.setVerticalPadding(halfGap, halfGap);
        infoScroll = scroll;

        StyledLabel textLabel = new StyledLabel(pick);
        textLabel.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        int textpadX = gap * 2 - halfGap;
        StyledLabel label = textLabel.withPadding(textpadX, gap, textpadX, gap).withTextSize(14);
        label.setTextColor(fg[themeIndex]);
        infoText = label;

        // Each SegmentOffsetTables array holds start, end pairs into the summary text below, so
        // every loop steps by 2.
        int[] segMark = SegmentOffsetTables.mainOffsets;
        int[] segFG1 = SegmentOffsetTables.groupOffsetsA;
        int[] segMD1 = SegmentOffsetTables.groupOffsetsB;
        int[] segFG2 = SegmentOffsetTables.alternateOffsets;
        int[] segFG5 = SegmentOffsetTables.setOffsetsE;
        int[] segFG6 = SegmentOffsetTables.setOffsetsF;
        int[] segFG7 = SegmentOffsetTables.setOffsetsG;
        int[] segFG8 = SegmentOffsetTables.setOffsetsH;
        int[] segFG9 = SegmentOffsetTables.setOffsetsI;
        int[] segFG10 = SegmentOffsetTables.setOffsetsJ;

        // Same summary text, styled once for light themes and once for the dark theme

        StyledText baseText = new StyledText("3D CUBE\n   cube ( D:size )\n   cube ( D:width, D:height, D:depth )\n   cube ( D:x, D:y, D:z, D:width, D:height, D:depth )\n\n3D SPHERE\n   sphere ( D:diameter )\n   sphere ( I:slices, I:stacks )\n   sphere ( D:diameter, I:slices, I:stacks )\n\n3D CAPSULE\n   capsule ( D:radius, D:length )\n   capsule ( D:radius, D:length, I:segments, I:steps )\n\n3D CONE\n   cone ( I:segments )\n   cone ( D:radius, D:length, I:segments )\n\n3D CYLINDER\n   cylinder ( I:segments )\n   cylinder ( D:radius, D:length, I:segments )\n\n3D CYLICONE\n   cylicone ( D:lower_radius, D:upper_radius )\n   cylicone ( D:lower_radius, D:upper_radius,\n      ...I:length, I:segments )\n\n3D TORUS\n   torus ( D:major_radius, D:minor_radius,\n      ...I:major_steps, I:minor_steps )\n\n3D ELLIPSOID\n   ellipsoid ( D:width, D:height, D:depth )\n   ellipsoid ( D:width, D:height, D:depth,\n      ...I:slices, I:stacks )\n\n3D TETRAHEDRON\n   tetrahedron ( D:size )\n\n3D OCTAHEDRON\n   octahedron ( D:size )\n\n3D DODECAHEDRON\n   dodecahedron ( D:size )\n\n3D ICOSAHEDRON\n   icosahedron ( D:size )\n\n3D PYRAMID\n   pyramid ( D:size )\n\n3D WEDGE\n   wedge ( D:size )\n\n3D GABLE\n   gable ( D:size )\n\n3D DIAMOND\n   diamond ( D:size )\n\n3D BRACKET\n   bracket ( D:size )\n\n2D BOX\n   box ( D:size )\n   box ( D:width, D:height )\n   box ( D:x, D:y, D:width, D:height )\n\n2D BEVELED-BOX\n   bbox ( D:bevel )\n   bbox ( D:size, D:bevel )\n   bbox ( D:width, D:height, D:bevel )\n   bbox ( D:x, D:y, D:width, D:height, D:bevel )\n\n2D ROUNDED-BOX\n   rbox ( D:radius, I:steps )\n   rbox ( D:size, D:radius, I:steps )\n   rbox ( D:width, D:height, D:radius, I:steps )\n   rbox ( D:x, D:y, D:w, D:h, D:radius, I:steps )\n\n2D CIRCLE\n   circle ( D:radius )\n   circle ( D:radius, I:segments )\n   circle ( D:ox, D:oy, D:radius, I:segments )\n\n2D OVAL | ELLIPSE\n   oval ( D:width, D:height )\n   oval ( D:width, D:height, I:segments )\n   oval ( D:x, D:y, D:width, D:height, I:segments )\n\n2D ARC\n   arc ( I:segments, D:start_angle, D:end_angle )\n   arc ( D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n   arc ( D:ox, D:oy, D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n\n2D PIE\n   pie ( I:segments, D:start_angle, D:end_angle )\n   pie ( D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n   pie ( D:ox, D:oy, D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n\n2D ARCH | ARCHWAY\n   arch ( D:radius, D:length )\n   arch ( D:radius, D:length, I:steps )\n   arch ( D:radius, D:y, D:length, I:steps )\n\n2D CAPSULE | CAP-2D\n   cap2D ( D:radius, D:length)\n   cap2D ( D:radius, D:length, I:steps )\n   cap2D ( D:radius, D:x1, D:y1, D:x2, D:y2, I:steps )\n\nT \u2192 TRANSLATE\n   t ( D:x, D:y, D:z )\n   tx ( D:x_distance )\n   ty ( D:y_distance )\n   tz ( D:z_distance )\n\nS \u2192 SCALE\n   s ( D:x, D:y, D:z )\n   s ( D:factor )\n   sx ( D:x_factor )\n   sy ( D:y_factor )\n   sz ( D:z_factor )\n\nR \u2192 ROTATE\n   rx ( D:x_degrees )\n   ry ( D:y_degrees )\n   rz ( D:z_degrees )\n\nI \u2192 INVERT | MIRROR | REFLECT\n   ix ()\n   iy ()\n   iz ()\n\nC \u2192 CENTER\n   c (), cxyz ()\n   cx (), cy (), cz ()\n   cxy (), cxz (), cyz ()\n\nZ \u2192 ZERO (TO-ORIGIN)\n   z (), zxyz ()\n   zx (), zy (), zz ()\n   zxy (), zxz (), zyz ()\n\nNZ \u2192 NEGATIVE-ZERO\n   nz (), nzxyz ()\n   nzx (), nzy (), nzz ()\n   nzxy (), nzxz (), nzyz (), nzxyz ()\n\nDUO \u2192 DUPLICATE | CLONE\n   duo ()\n\nL \u2192 LINEAR-REPEAT\n   l ( I:count, D:dx, D:dy, D:dz )\n   lx ( I:count, D:dx )\n   ly ( I:count, D:dy )\n   lz ( I:count, D:dz )\n\nRING \u2192 RADIAL-RING-REPEAT\n   ring_x ( I:count )\n   ring_y ( I:count )\n   ring_z ( I:count )\n   ring_x ( I:count, D:start_angle, D:end_angle )\n   ring_y ( I:count, D:start_angle, D:end_angle )\n   ring_z ( I:count, D:start_angle, D:end_angle )\n\nG \u2192 GRID | CARTESIAN-GRID-REPEAT\n   grid ( I:xcount, I:ycount, I:zcount, D:dx, D:dy, D:dz )\n   grid_xy ( I:xcount, I:ycount, D:dx, D:dy )\n   grid_xz ( I:xcount, I:zcount, D:dx, D:dz )\n   grid_yz ( I:ycount, I:zcount, D:dy, D:dz )\n\nINST \u2192 GENERAL-INSTANCE-REPEAT\n   inst_x ( D:x_offsets... )\n   inst_y ( D:y_offsets... )\n   inst_z ( D:z_offsets... )\n\n+ \u2192 UNION | ADD | OR\n   Operator-Overload: +\n   As Geometric Arithmetic Expression: x = a + b\n   As Variadic Batch Operation:\n      x = union ( a, b, c, ... , n )\n      x = a . union ( b, c, ... , n )\n\n- \u2192 DIFFERENCE | MINUS | SUBTRACT\n   Operator-Overload: -\n   As Geometric Arithmetic Expression: x = a - b\n   As Variadic Batch Operation:\n      x = difference ( a, b, c, ... , n )\n      x = a . difference ( b, c, ... , n )\n\n& \u2192 INTERSECTION | AND\n   Operator-Overload: &\n   As Geometric Arithmetic Expression: x = a & b\n   As Variadic Batch Operation:\n      x = intersect ( a, b, c, ... , n )\n      x = a . intersect ( b, c, ... , n )\n\n% \u2192 SYMMETRIC-DIFFERENCE | XOR\n   Operator-Overload: %\n   As Geometric Arithmetic Expression: x = a % b\n   As Pre-Fix & Post-Fix Operation:\n      x = xor ( a, b )\n      x = a . xor ( b )\n\n! \u2192 COMPLEMENT | NOT\n   Operator-Overload: !\n   As Geometric Arithmetic Expression: x = !a\n   As Pre-Fix & Post-Fix Operation:\n      x = complement ( a )\n      x = a . complement\n\nRGB | RGBA\n   rgb ( D:intensity )\n   rgb ( D:red, D:green, D:blue )\n   rgb ( D:red, D:green, D:blue, D:alpha )\n\nHSB | HSBA\n   hsb ( D:hue )\n   hsb ( D:hue, D:saturation, D:brightness )\n   hsb ( D:hue, D:saturation, D:brightness, D:alpha )\n\nINT\n   INT name = value\n   INT name ( I:value, I:min, I:max )\n   INT name ( I:value, I:min, I:max, S:label )\n   INT name ( I:value, I:min, I:max,\n      ...S:label, S:units, S:descript )\n\nDBL\n   DBL name = value\n   DBL name ( D:value, D:min, D:max )\n   DBL name ( D:value, D:min, D:max, S:label )\n   DBL name ( D:value, D:min, D:max,\n      ...S:label, S:units, S:descript )\n\nNMM \u2192 MERGE | NON-MANIFOLD-MERGE\n   merge ( 3D:a, 3D:b, 3D:c, ... , 3D:n )\n   merge ( 2D:a, 2D:b, 2D:c, ... , 2D:n )\n\nSHR \u2192 SHEAR\n   shr_x ( D:max_offset_y, D:max_offset_z )\n   shr_y ( D:max_offset_x, D:max_offset_z )\n   shr_z ( D:max_offset_x, D:max_offset_y )\n   shr_x ( D:min_dy, D:min_dz, D:max_dy, D:max_dz )\n   shr_y ( D:min_dx, D:min_dz, D:max_dx, D:max_dz )\n   shr_z ( D:min_dx, D:min_dy, D:max_dx, D:max_dy )\n\nTAP \u2192 TAPER\n   tap_x ( D:min_factor_x, D:max_factor_x )\n   tap_y ( D:min_factor_y, D:max_factor_y )\n   tap_z ( D:min_factor_z, D:max_factor_z )\n\nTWST \u2192 TWIST\n   twist_x ( D:min_revolution_x, D:max_revolution_x )\n   twist_y ( D:min_revolution_y, D:max_revolution_y )\n   twist_z ( D:min_revolution_z, D:max_revolution_z )\n\nCH \u2192 CONVEX-HULL\n   convex (), convex_xyz ()\n   convex_xy (), convex_xz (), convex_yz ()\n\nGCH \u2192 GOURAUD-CONVEX-HULL\n   g_convex (), g_convex_xyz ()\n   g_convex_xy (), g_convex_xz (), g_convex_yz ()\n\n3D TOROID\n   toroid ( 2D:closed_profile_shape )\n   toroid ( 2D:closed_profile_shape, I:segments )\n\n3D REVOLUTION\n   revolve ( 2D:open_profile_shape )\n   revolve ( 2D:open_profile_shape, I:segments )\n\n3D EXTRUSION\n   extrude_x ( 2D:shape )\n   extrude_y ( 2D:shape )\n   extrude_z ( 2D:shape )\n   extrude_x ( 2D:shape, D:width )\n   extrude_y ( 2D:shape, D:height )\n   extrude_z ( 2D:shape, D:depth )\n   extrude_x ( 2D:shape, D:min_x, D:max_x )\n   extrude_y ( 2D:shape, D:min_y, D:max_y )\n   extrude_z ( 2D:shape, D:min_z, D:max_z )\n\n3D PROFILE-RAIL\n   rail_xy ( 2D:profile_shape, 2D:rail_shape )\n   rail_xz ( 2D:profile_shape, 2D:rail_shape )\n   rail_yz ( 2D:profile_shape, 2D:rail_shape )\n\n3D OPEN-PROFILE-RAIL\n   o_rail_xy ( 2D:profile_shape, 2D:rail_shape )\n   o_rail_xz ( 2D:profile_shape, 2D:rail_shape )\n   o_rail_yz ( 2D:profile_shape, 2D:rail_shape )\n\n2D TRIANGLE\n   tri ( D:radius )\n   tri ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy )\n\n2D QUADRILATERAL\n   quad ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy, D:dx, D:dy )\n\n2D PARALLELOGRAM\n   pgram ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy )\n\n2D REGULAR-POLYGON\n   reg ( I:sides )\n   reg ( D:radius, I:sides )\n   reg3 (), reg4 (), reg5 (), reg6 ()\n   reg7 (), reg8 (), reg9 (), reg10 ()\n\n2D POLYGON | POLY\n   poly ( D:xy_coordinates... )\n\n2D PATH | POLYLINE\n   path ( D:xy_coordinates... )\n\nPage End.");
        StyledText labelText = new StyledText("3D CUBE\n   cube ( D:size )\n   cube ( D:width, D:height, D:depth )\n   cube ( D:x, D:y, D:z, D:width, D:height, D:depth )\n\n3D SPHERE\n   sphere ( D:diameter )\n   sphere ( I:slices, I:stacks )\n   sphere ( D:diameter, I:slices, I:stacks )\n\n3D CAPSULE\n   capsule ( D:radius, D:length )\n   capsule ( D:radius, D:length, I:segments, I:steps )\n\n3D CONE\n   cone ( I:segments )\n   cone ( D:radius, D:length, I:segments )\n\n3D CYLINDER\n   cylinder ( I:segments )\n   cylinder ( D:radius, D:length, I:segments )\n\n3D CYLICONE\n   cylicone ( D:lower_radius, D:upper_radius )\n   cylicone ( D:lower_radius, D:upper_radius,\n      ...I:length, I:segments )\n\n3D TORUS\n   torus ( D:major_radius, D:minor_radius,\n      ...I:major_steps, I:minor_steps )\n\n3D ELLIPSOID\n   ellipsoid ( D:width, D:height, D:depth )\n   ellipsoid ( D:width, D:height, D:depth,\n      ...I:slices, I:stacks )\n\n3D TETRAHEDRON\n   tetrahedron ( D:size )\n\n3D OCTAHEDRON\n   octahedron ( D:size )\n\n3D DODECAHEDRON\n   dodecahedron ( D:size )\n\n3D ICOSAHEDRON\n   icosahedron ( D:size )\n\n3D PYRAMID\n   pyramid ( D:size )\n\n3D WEDGE\n   wedge ( D:size )\n\n3D GABLE\n   gable ( D:size )\n\n3D DIAMOND\n   diamond ( D:size )\n\n3D BRACKET\n   bracket ( D:size )\n\n2D BOX\n   box ( D:size )\n   box ( D:width, D:height )\n   box ( D:x, D:y, D:width, D:height )\n\n2D BEVELED-BOX\n   bbox ( D:bevel )\n   bbox ( D:size, D:bevel )\n   bbox ( D:width, D:height, D:bevel )\n   bbox ( D:x, D:y, D:width, D:height, D:bevel )\n\n2D ROUNDED-BOX\n   rbox ( D:radius, I:steps )\n   rbox ( D:size, D:radius, I:steps )\n   rbox ( D:width, D:height, D:radius, I:steps )\n   rbox ( D:x, D:y, D:w, D:h, D:radius, I:steps )\n\n2D CIRCLE\n   circle ( D:radius )\n   circle ( D:radius, I:segments )\n   circle ( D:ox, D:oy, D:radius, I:segments )\n\n2D OVAL | ELLIPSE\n   oval ( D:width, D:height )\n   oval ( D:width, D:height, I:segments )\n   oval ( D:x, D:y, D:width, D:height, I:segments )\n\n2D ARC\n   arc ( I:segments, D:start_angle, D:end_angle )\n   arc ( D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n   arc ( D:ox, D:oy, D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n\n2D PIE\n   pie ( I:segments, D:start_angle, D:end_angle )\n   pie ( D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n   pie ( D:ox, D:oy, D:radius, I:segments,\n      ...D:start_angle, D:end_angle )\n\n2D ARCH | ARCHWAY\n   arch ( D:radius, D:length )\n   arch ( D:radius, D:length, I:steps )\n   arch ( D:radius, D:y, D:length, I:steps )\n\n2D CAPSULE | CAP-2D\n   cap2D ( D:radius, D:length)\n   cap2D ( D:radius, D:length, I:steps )\n   cap2D ( D:radius, D:x1, D:y1, D:x2, D:y2, I:steps )\n\nT \u2192 TRANSLATE\n   t ( D:x, D:y, D:z )\n   tx ( D:x_distance )\n   ty ( D:y_distance )\n   tz ( D:z_distance )\n\nS \u2192 SCALE\n   s ( D:x, D:y, D:z )\n   s ( D:factor )\n   sx ( D:x_factor )\n   sy ( D:y_factor )\n   sz ( D:z_factor )\n\nR \u2192 ROTATE\n   rx ( D:x_degrees )\n   ry ( D:y_degrees )\n   rz ( D:z_degrees )\n\nI \u2192 INVERT | MIRROR | REFLECT\n   ix ()\n   iy ()\n   iz ()\n\nC \u2192 CENTER\n   c (), cxyz ()\n   cx (), cy (), cz ()\n   cxy (), cxz (), cyz ()\n\nZ \u2192 ZERO (TO-ORIGIN)\n   z (), zxyz ()\n   zx (), zy (), zz ()\n   zxy (), zxz (), zyz ()\n\nNZ \u2192 NEGATIVE-ZERO\n   nz (), nzxyz ()\n   nzx (), nzy (), nzz ()\n   nzxy (), nzxz (), nzyz (), nzxyz ()\n\nDUO \u2192 DUPLICATE | CLONE\n   duo ()\n\nL \u2192 LINEAR-REPEAT\n   l ( I:count, D:dx, D:dy, D:dz )\n   lx ( I:count, D:dx )\n   ly ( I:count, D:dy )\n   lz ( I:count, D:dz )\n\nRING \u2192 RADIAL-RING-REPEAT\n   ring_x ( I:count )\n   ring_y ( I:count )\n   ring_z ( I:count )\n   ring_x ( I:count, D:start_angle, D:end_angle )\n   ring_y ( I:count, D:start_angle, D:end_angle )\n   ring_z ( I:count, D:start_angle, D:end_angle )\n\nG \u2192 GRID | CARTESIAN-GRID-REPEAT\n   grid ( I:xcount, I:ycount, I:zcount, D:dx, D:dy, D:dz )\n   grid_xy ( I:xcount, I:ycount, D:dx, D:dy )\n   grid_xz ( I:xcount, I:zcount, D:dx, D:dz )\n   grid_yz ( I:ycount, I:zcount, D:dy, D:dz )\n\nINST \u2192 GENERAL-INSTANCE-REPEAT\n   inst_x ( D:x_offsets... )\n   inst_y ( D:y_offsets... )\n   inst_z ( D:z_offsets... )\n\n+ \u2192 UNION | ADD | OR\n   Operator-Overload: +\n   As Geometric Arithmetic Expression: x = a + b\n   As Variadic Batch Operation:\n      x = union ( a, b, c, ... , n )\n      x = a . union ( b, c, ... , n )\n\n- \u2192 DIFFERENCE | MINUS | SUBTRACT\n   Operator-Overload: -\n   As Geometric Arithmetic Expression: x = a - b\n   As Variadic Batch Operation:\n      x = difference ( a, b, c, ... , n )\n      x = a . difference ( b, c, ... , n )\n\n& \u2192 INTERSECTION | AND\n   Operator-Overload: &\n   As Geometric Arithmetic Expression: x = a & b\n   As Variadic Batch Operation:\n      x = intersect ( a, b, c, ... , n )\n      x = a . intersect ( b, c, ... , n )\n\n% \u2192 SYMMETRIC-DIFFERENCE | XOR\n   Operator-Overload: %\n   As Geometric Arithmetic Expression: x = a % b\n   As Pre-Fix & Post-Fix Operation:\n      x = xor ( a, b )\n      x = a . xor ( b )\n\n! \u2192 COMPLEMENT | NOT\n   Operator-Overload: !\n   As Geometric Arithmetic Expression: x = !a\n   As Pre-Fix & Post-Fix Operation:\n      x = complement ( a )\n      x = a . complement\n\nRGB | RGBA\n   rgb ( D:intensity )\n   rgb ( D:red, D:green, D:blue )\n   rgb ( D:red, D:green, D:blue, D:alpha )\n\nHSB | HSBA\n   hsb ( D:hue )\n   hsb ( D:hue, D:saturation, D:brightness )\n   hsb ( D:hue, D:saturation, D:brightness, D:alpha )\n\nINT\n   INT name = value\n   INT name ( I:value, I:min, I:max )\n   INT name ( I:value, I:min, I:max, S:label )\n   INT name ( I:value, I:min, I:max,\n      ...S:label, S:units, S:descript )\n\nDBL\n   DBL name = value\n   DBL name ( D:value, D:min, D:max )\n   DBL name ( D:value, D:min, D:max, S:label )\n   DBL name ( D:value, D:min, D:max,\n      ...S:label, S:units, S:descript )\n\nNMM \u2192 MERGE | NON-MANIFOLD-MERGE\n   merge ( 3D:a, 3D:b, 3D:c, ... , 3D:n )\n   merge ( 2D:a, 2D:b, 2D:c, ... , 2D:n )\n\nSHR \u2192 SHEAR\n   shr_x ( D:max_offset_y, D:max_offset_z )\n   shr_y ( D:max_offset_x, D:max_offset_z )\n   shr_z ( D:max_offset_x, D:max_offset_y )\n   shr_x ( D:min_dy, D:min_dz, D:max_dy, D:max_dz )\n   shr_y ( D:min_dx, D:min_dz, D:max_dx, D:max_dz )\n   shr_z ( D:min_dx, D:min_dy, D:max_dx, D:max_dy )\n\nTAP \u2192 TAPER\n   tap_x ( D:min_factor_x, D:max_factor_x )\n   tap_y ( D:min_factor_y, D:max_factor_y )\n   tap_z ( D:min_factor_z, D:max_factor_z )\n\nTWST \u2192 TWIST\n   twist_x ( D:min_revolution_x, D:max_revolution_x )\n   twist_y ( D:min_revolution_y, D:max_revolution_y )\n   twist_z ( D:min_revolution_z, D:max_revolution_z )\n\nCH \u2192 CONVEX-HULL\n   convex (), convex_xyz ()\n   convex_xy (), convex_xz (), convex_yz ()\n\nGCH \u2192 GOURAUD-CONVEX-HULL\n   g_convex (), g_convex_xyz ()\n   g_convex_xy (), g_convex_xz (), g_convex_yz ()\n\n3D TOROID\n   toroid ( 2D:closed_profile_shape )\n   toroid ( 2D:closed_profile_shape, I:segments )\n\n3D REVOLUTION\n   revolve ( 2D:open_profile_shape )\n   revolve ( 2D:open_profile_shape, I:segments )\n\n3D EXTRUSION\n   extrude_x ( 2D:shape )\n   extrude_y ( 2D:shape )\n   extrude_z ( 2D:shape )\n   extrude_x ( 2D:shape, D:width )\n   extrude_y ( 2D:shape, D:height )\n   extrude_z ( 2D:shape, D:depth )\n   extrude_x ( 2D:shape, D:min_x, D:max_x )\n   extrude_y ( 2D:shape, D:min_y, D:max_y )\n   extrude_z ( 2D:shape, D:min_z, D:max_z )\n\n3D PROFILE-RAIL\n   rail_xy ( 2D:profile_shape, 2D:rail_shape )\n   rail_xz ( 2D:profile_shape, 2D:rail_shape )\n   rail_yz ( 2D:profile_shape, 2D:rail_shape )\n\n3D OPEN-PROFILE-RAIL\n   o_rail_xy ( 2D:profile_shape, 2D:rail_shape )\n   o_rail_xz ( 2D:profile_shape, 2D:rail_shape )\n   o_rail_yz ( 2D:profile_shape, 2D:rail_shape )\n\n2D TRIANGLE\n   tri ( D:radius )\n   tri ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy )\n\n2D QUADRILATERAL\n   quad ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy, D:dx, D:dy )\n\n2D PARALLELOGRAM\n   pgram ( D:ax, D:ay, D:bx, D:by, D:cx, D:cy )\n\n2D REGULAR-POLYGON\n   reg ( I:sides )\n   reg ( D:radius, I:sides )\n   reg3 (), reg4 (), reg5 (), reg6 ()\n   reg7 (), reg8 (), reg9 (), reg10 ()\n\n2D POLYGON | POLY\n   poly ( D:xy_coordinates... )\n\n2D PATH | POLYLINE\n   path ( D:xy_coordinates... )\n\nPage End.");

        // Bold, italic and the first grey ranges are styled the same in both copies; the later
        // loops give each copy its own colour for the same ranges.
        for (int index = 0; index < segMark.length; index += 2) {
            baseText.bold(segMark[index], segMark[index + 1]);
            labelText.bold(segMark[index], segMark[index + 1]);
        }

        for (int index = 0; index < segFG1.length; index += 2) {
            baseText.italic(segFG1[index], segFG1[index + 1]);
            labelText.italic(segFG1[index], segFG1[index + 1]);
        }

        for (int index = 0; index < segMD1.length; index += 2) {
            baseText.foregroundColor(-8355712, segMD1[index], segMD1[index + 1]);
            labelText.foregroundColor(-8355712, segMD1[index], segMD1[index + 1]);
        }

        for (int index = 0; index < segFG2.length; index += 2) {
            baseText.foregroundColor(-15724528, segFG2[index], segFG2[index + 1]);
            labelText.foregroundColor(-986896, segFG2[index], segFG2[index + 1]);
        }

        for (int index = 0; index < segFG5.length; index += 2) {
            baseText.foregroundColor(-16760704, segFG5[index], segFG5[index + 1]);
            labelText.foregroundColor(-16744208, segFG5[index], segFG5[index + 1]);
        }

        for (int index = 0; index < segFG6.length; index += 2) {
            baseText.foregroundColor(-14647264, segFG6[index], segFG6[index + 1]);
            labelText.foregroundColor(-12533696, segFG6[index], segFG6[index + 1]);
        }

        for (int index = 0; index < segFG7.length; index += 2) {
            baseText.foregroundColor(-12549904, segFG7[index], segFG7[index + 1]);
            labelText.foregroundColor(-8339216, segFG7[index], segFG7[index + 1]);
        }

        for (int index = 0; index < segFG8.length; index += 2) {
            baseText.foregroundColor(-12582784, segFG8[index], segFG8[index + 1]);
            labelText.foregroundColor(-4161296, segFG8[index], segFG8[index + 1]);
        }

        for (int index = 0; index < segFG9.length; index += 2) {
            baseText.foregroundColor(-8380384, segFG9[index], segFG9[index + 1]);
            labelText.foregroundColor(-1032128, segFG9[index], segFG9[index + 1]);
        }

        for (int index = 0; index < segFG10.length; index += 2) {
            baseText.foregroundColor(-8355712, segFG10[index], segFG10[index + 1]);
            labelText.foregroundColor(-4144960, segFG10[index], segFG10[index + 1]);
        }

        // Theme index 0 starts with labelText; the listener below chooses it again whenever the
        // mode is SMALL.
        label.setText(themeIndex == 0 ? labelText : baseText);
        scroll.addView(label);
        panel.addView(legend);
        panel.addView(scroll);

        infoThemeListener = new EditorState.ValueListener() {
            @Override
            public final void onValueChanged(int mode) {
                int theme = mode - 1;
                infoPanel.setBackgroundColor(bg[theme]);
                legend.setBackgroundColor(head[theme]);
                legend.setTextColor(back[theme]);
                label.setTextColor(fg[theme]);
                infoText.setText(mode == EditorState.SizeMode.SMALL ? labelText : baseText);
            }
        };

        // The info panel goes straight into the panel row rather than the left or right panel, and
        // stays shown until a tab other than Key is chosen.
        panelRow.addView(panel);
    }

    // Guides tab: article page

    private void buildArticleIndex(Context pick, int inset, int panelSize, int gap) {
        ScrollPanel[] bcs = {null};
        StyledLabel[] bfs = {null};
        StyledLabel[] bfs1 = {null};
        CenteredText[] tiles = {null};
        IntCallback[] callbacks = {null};
        int sizeMode = EditorState.getSizeMode();

        // No left margin, as the guides side has no letter column; the bottom margin panelSize
        // leaves room for the article list.
        RelativeLayout.LayoutParams scrollerParams = newRelativeParamsWithRules(REL_MATCH_PARENT, REL_MATCH_PARENT, 0, 0, 0,
                panelSize);

        BuilderLinearLayout panel = buildHeaderRow(pick, bcs, bfs, bfs1, tiles, inset, gap, scrollerParams, sizeMode,
                "Article Index",
                "<b>Quick-Mesh</b><br>Version 0.1.7<br><br><b>Reference Articles and User Guides</b><br><br>This document provides a set of tutorials and how-to guides that explain aspects of the Quick-Mesh Mobile-Editor.<br><br>For further information (including details of the QMSH-Kernel) refer to Quick-Mesh's Online-Documentation available at:<br>\u2192 https://docs.example<br><br>\u2192 <i>(select an article from the index to view its data)</i><br><br><font color='#808080'>Page-End.</font>",
                callbacks);

        articleIndexParams = scrollerParams;
        articleIndexPanel = panel;
        articleIndexScroll = bcs[0];
        articleIndexDescription = bfs[0];
        articleIndexTitle = bfs1[0];

        // The page's Index button shows or hides the article list below it.
        tiles[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View outset) {
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                setRightPanelOpen(!rightPanelOpen);
            }
        });

        articleIndexListener = callbacks[0];
        rightPanel.addView(panel);
    }

    // Guides tab: list of article titles

    private void buildArticleList(Context pick, int panelSize, int rowHeight, int edgeWidth) {
        // Three parallel HelpTopics arrays: titles fill the list, and headings and pages become
        // the page title and body when a row is chosen.
        String[] artTitle = HelpTopics.titles;
        String[] artInfo = HelpTopics.headings;
        String[] artBody = HelpTopics.pages;

        ScrollPanel[] bcs = {null};
        BuilderLinearLayout[] aks = {null};
        IntCallback[] callbacks = {null};

        articleSelector = new IntCallback() {
            @Override
            public final void accept(int article) {
                // Both texts are parsed as HTML; the scroll resets to the top and the article is
                // remembered for the theme listener and saveState.
                articleIndexTitle.setText(Html.fromHtml(artInfo[article]));
                articleIndexDescription.setText(Html.fromHtml(artBody[article]));
                articleIndexScroll.setScrollY(0);
                selectedArticle = article;
            }
        };

        int sizeMode = EditorState.getSizeMode();

        RelativeLayout.LayoutParams scrollParams = newRelativeParamsWithRules(REL_MATCH_PARENT, panelSize, 0, 0, 0, 0,
                new int[] {ALIGN_PARENT_BOTTOM});

        // The plain list passes the row index straight to articleSelector, so list row i shows
        // article i.
        BuilderLinearLayout panel = buildSymbolRow(pick, bcs, aks, rowHeight, edgeWidth, scrollParams, sizeMode,
                artTitle, articleSelector, callbacks);

        articleListParams = scrollParams;
        articleListPanel = panel;
        articleListScroll = bcs[0];
        articleListBody = aks[0];
        articleListListener = callbacks[0];
        rightPanel.addView(panel);
    }

    // Save / restore of the active tab and selections

    public final String saveState() {
        // One tagged line each for the tab, symbol and article between begin and end markers; tab
        // 1, symbol 12 and no article give lines ending in :1;, :12; and :-1;.
        String a = "#ACTIVE_LIBRARY_TAB_INDEX:" + activeTab + ";\n";
        String b = "#ACTIVE_KERNEL_SYMBOL_INDEX:" + selectedSymbol + ";\n";
        String c = "#ACTIVE_GUIDE_ARTICLE_INDEX:" + selectedArticle + ";\n";
        return "#BEGIN_LIBRARY_REFERENCE;\n" + a + b + c + "#END_LIBRARY_REFERENCE;\n";
    }

    final void setLeftPanelOpen(boolean open) {
        // Shows or hides the kernel list and gives the page above it the full height or all but
        // leftOpenMargin. Needs the second build stage, which creates symbolParams, symbolPanel
        // and kernelPanel.
        leftPanelOpen = open;
        setVisibility(kernelPanel, leftPanelOpen);
        symbolParams.bottomMargin = open ? leftOpenMargin : 0;
        symbolPanel.requestLayout();
    }

    public final boolean restoreState(String joinedStates) {
        // Locates the begin and end markers; the end must follow the begin, otherwise nothing is
        // restored and false is returned.
        int beginCode = joinedStates.indexOf("#BEGIN_LIBRARY_REFERENCE;\n");
        int endCode = joinedStates.indexOf("#END_LIBRARY_REFERENCE;\n");
        int len = joinedStates.length();
        String standAloneContent;

        if (beginCode >= 0 && beginCode <= len && endCode >= 0 && endCode <= len && endCode > beginCode) {
            // Skips the 26 characters of the begin marker, newline included, so the content starts
            // at the first tag line.
            beginCode += 26;
            standAloneContent = joinedStates.substring(beginCode, endCode);
        } else {
            standAloneContent = null;
        }

        if (standAloneContent != null && standAloneContent.length() != 0) {
            // Only the first three lines are examined, each recognised by its tag in any order; a
            // token that is null or not a number fails to parse, the exception is caught, and that
            // value stays -1.
            String[] stateValues = standAloneContent.split("\n");
            int tabIndex = -1;
            int symbolIndex = -1;
            int articleIndex = -1;

            for (int index = 0; index < 3 && index < stateValues.length; index++) {
                String tag = stateValues[index];
                if (tag.startsWith("#ACTIVE_LIBRARY_TAB_INDEX:")) {
                    String token = extractStateValue(tag);
                    try {
                        tabIndex = Integer.parseInt(token);
                    } catch (Exception ignored) {
                    }
                } else if (tag.startsWith("#ACTIVE_KERNEL_SYMBOL_INDEX:")) {
                    String token = extractStateValue(tag);
                    try {
                        symbolIndex = Integer.parseInt(token);
                    } catch (Exception ignored) {
                    }
                } else if (tag.startsWith("#ACTIVE_GUIDE_ARTICLE_INDEX:")) {
                    String token = extractStateValue(tag);
                    try {
                        articleIndex = Integer.parseInt(token);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Nothing is applied unless a tab index was read. Clicks are replayed with
            // suppressClicks set, muting the tab and placeholder sounds; the placeholder click
            // runs the second build stage when a symbol or article must be shown, and the
            // selectors then fill the pages.
            if (tabIndex >= 0) {
                suppressClicks = true;
                tabLabels[tabIndex].callOnClick();
                if (symbolIndex >= 0 || articleIndex >= 0) {
                    closeIcon.callOnClick();
                }
                if (symbolIndex >= 0) {
                    symbolSelector.accept(symbolIndex);
                }
                if (articleIndex >= 0) {
                    articleSelector.accept(articleIndex);
                }
                // The flag is cleared again so later taps play their sound.
                suppressClicks = false;
                return true;
            }
        }
        return false;
    }

    final void setRightPanelOpen(boolean open) {
        // Same as setLeftPanelOpen for the guides side: toggles the article list and the article
        // page's bottom margin.
        rightPanelOpen = open;
        setVisibility(articleListPanel, rightPanelOpen);
        articleIndexParams.bottomMargin = open ? rightOpenMargin : 0;
        articleIndexPanel.requestLayout();
    }

    // Returns the text between ':' and ';', or null

    private static final String extractStateValue(String token) {
        // Uses the first ':' and the first ';': '#ACTIVE_KERNEL_SYMBOL_INDEX:12;' yields '12',
        // while a missing ';' or one before the ':' gives null.
        int head = token.indexOf(":");
        int tail = token.indexOf(";");
        int len = token.length();
        if (head >= 0 && head <= len && tail >= 0 && tail <= len && tail > head) {
            head++;
            return token.substring(head, tail);
        }
        return null;
    }
}
