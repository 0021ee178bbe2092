/*
 * Builds the editor's view tree: a header row of drawn icon buttons, an editor area where a
 * vertical scroller wraps a line-number gutter and a horizontal scroller around the CodeView, a
 * bottom spacer sized to the on-screen keyboard, a footer, and a floating panel of toggle buttons.
 * The panel owns the cursor state (cursorPosition, cursorLine, cursorColumn) and the selection
 * state (selecting, selectionStart, selectionEnd). Each editing or moving method updates that
 * state alongside the CodeView, and the CodeView's draw override reads it to paint the caret and
 * selection marks. Key events pass through a single listener that maps key codes to characters or
 * shortcuts and then calls insertChar, backspace or a cursor move, followed by scrollToCursor.
 * Touches either place the cursor or drive two-finger zoom and pan. serialize and restoreFromText
 * write and read the cursor and source as a tagged text block.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * A final subclass of Layouts, so the layout-parameter helpers and constants (MATCH_PARENT,
 * REL_MATCH_PARENT, ALIGN_PARENT_RIGHT, dpToPx) are called without a prefix.
 */
final class CodeEditorPanel extends Layouts {
    /**
     * Set by the constructor to the panel it builds, so a later construction replaces the
     * reference.
     */
    public static CodeEditorPanel instance;
    /**
     * Created once, on the first call to showKeyboardInitial, and null until then; popupContent is
     * the transparent view it shows.
     */
    PopupWindow popup;
    View popupContent;
    /**
     * Internal clipboard: filled by copySelection and setClipboard, and read by pasteSelection,
     * which does nothing while it is null or empty.
     */
    String selectedText;
    int cursorPosition = 0; private int cursorLine = 0; private int cursorColumn = 0; private int pendingColumn = 0;
    /**
     * Offsets that may come in either order, because the anchor is cursorPosition and the moving
     * end can sit before it; copySelection and deleteSelection take the lower one first. Equal
     * values mean an empty selection.
     */
    int selectionStart = 0; int selectionEnd = 0; boolean selecting = false;
    /**
     * fontSize moves in steps of 2 and is clamped to the range 8 to 24 by the buttons and the
     * pinch code; resizeEditor adds 4 before calling setTextSize.
     */
    private int fontSize = 12; private int minFontSize = 8; private int maxFontSize = 24;
    private int padding;
    /**
     * Mirrors whether the floating scope panel is visible; it starts false because the panel is
     * hidden at the end of the constructor.
     */
    private boolean symbolsVisible = false;
    /**
     * Copies of CodeView metrics that resizeEditor alone refreshes; the CodeView draw override
     * uses them to place the caret and selection marks.
     */
    private float charWidth; private float lineHeight; private float paddingLeft; private float paddingTop;
    Context context;
    private QMSHEditor editor;
    /**
     * The root stacks header, editor area, bottom spacer and footer vertically, in that order.
     */
    public BuilderLinearLayout rootLayout; public BuilderLinearLayout headerLayout;
    public FluentLayout editorArea; public BuilderLinearLayout footerLayout;
    FluentLayout scopePanel;
    /**
     * bottomParams is the height of the spacer below the editor; gutterParams sizes the
     * line-number view; scrollParams.leftMargin is kept equal to the gutter width so the text
     * starts to its right.
     */
    private LinearLayout.LayoutParams bottomParams; RelativeLayout.LayoutParams gutterParams;
    private RelativeLayout.LayoutParams scrollParams;
    ColorBar bottomHandle;
    /**
     * Header buttons indexed as in keyboardLabels; setSelectionKeyEnabled shows or hides index 6.
     */
    private ImageBuilder[] keyButtons; private BuilderLinearLayout lineNumberView;
    CodeView editText; private FluentLayout scrollContent;
    private HorizontalScroller hScroll; private ScrollPanel vScroll;
    /**
     * scopeEnabled is passed to CodeView.highlight in setSourceText; both flags are flipped by
     * their panel buttons, which then call reloadSource.
     */
    public boolean scopeEnabled = false; public boolean pfdnEnabled = false;
    /**
     * True from the second finger going down in preview mode until ACTION_UP; both scrollers stop
     * intercepting touches while it is set.
     */
    private boolean pinching = false;
    /**
     * Chooses whether a two-finger move resizes the font or pans; it starts as PINCH_ZOOM and is
     * changed only by the two panel buttons.
     */
    private int gestureMode = GestureMode.PINCH_ZOOM;
    /**
     * Finger positions and the distance between them, both at the start of the gesture (touch*,
     * startSpan) and at the latest move (current*, currentSpan).
     */
    private double touch0X, touch0Y, touch1X, touch1Y, startSpan, currentTouch0X, currentTouch0Y, currentTouch1X, currentTouch1Y, currentSpan;
    /**
     * Scroll position and finger midpoint captured when the pinch starts.
     */
    private double startScrollX, startScrollY, midpointX, midpointY;
    /**
     * Fraction of the content width and height that lay under the pinch midpoint when it started.
     */
    private double ratioX, ratioY;
    /**
     * Distance of the midpoint from the scroll edge at the start, so the same content spot can be
     * kept under the fingers.
     */
    private double scrollOffsetX, scrollOffsetY; private double startFontSize;
    /**
     * Built in the constructor: the show action restores the scope panel to full height with all
     * four buttons, and the hide action shrinks it to its top row.
     */
    TaskStep showPanelAction = null; TaskStep hidePanelAction = null;
    /**
     * When positive, toggleKeyboard stores a ClearAction in pendingAction and hides the system
     * keyboard instead of aligning the bottom panel; clearPendingAction resets pendingAction.
     */
    int pendingCount = 0;
    TaskStep pendingAction = null;
    /**
     * Run through scheduleScroll so that it executes after pending layout. It maps the cursor cell
     * to a scroll fraction so the cursor lands mid-viewport, or hugs an edge when it lies within
     * half a viewport of that edge.
     */
    private final Runnable cursorScrollTask = new Runnable() { @Override public final void run() {
        // Smoothly scrolls so that the cursor is centred where possible.
        final int panelWidth = hScroll.getWidth(); final int panelHeight = vScroll.getHeight();
        final double charWidth = CodeEditorPanel.this.charWidth; final double lineHeight = CodeEditorPanel.this.lineHeight;
        final int paneColumns = editText.maxLineLength; final int paneLines = editText.lineCount; final double cursorColumn = CodeEditorPanel.this.cursorColumn;
        final int cursorLine = CodeEditorPanel.this.cursorLine;
        // Fractions of the content that lie before the middle of the cursor's cell.
        double ratioX = ((cursorColumn + 0.5) / (double) paneColumns); double ratioY = (((double) cursorLine + 0.5) / (double) paneLines);
        // Half the viewport expressed as a fraction of the content. With 100 columns and 40
        // visible, centreX is 0.2.
        final double centreX = ((double) panelWidth * 0.5 / charWidth / (double) paneColumns); final double centreY = ((double) panelHeight * 0.5 / lineHeight / (double) paneLines);
        // Rescales the cursor fraction into the scroll range. For column 59 of 100 with centreX
        // 0.2, ratioX is (0.595 - 0.2) / 0.6, about 0.658, so the left edge lands near column 39.5
        // and column 59.5 is centred.
        if (ratioX < centreX) { ratioX = 0.0; } else if (ratioX > (1.0 - centreX)) { ratioX = 1.0; }
        else { ratioX = ((ratioX - centreX) / (1.0 - centreX * 2.0)); }
        if (ratioY < centreY) { ratioY = 0.0; } else if (ratioY > (1.0 - centreY)) { ratioY = 1.0; }
        else { ratioY = ((ratioY - centreY) / (1.0 - centreY * 2.0)); }
        // The largest scroll offset on each axis, which is the content size minus the viewport
        // size.
        final double edgeRatioX = (double) (editText.contentWidth - panelWidth); final double edgeRatioY = (double) (editText.contentHeight - panelHeight);
        vScroll.smoothScrollTo(0, (int) (ratioY * edgeRatioY));
        hScroll.smoothScrollTo((int) (ratioX * edgeRatioX), 0);
    }};
    /**
     * Jumps straight to the far end. scrollToCursor posts these so that they run after layout has
     * picked up a longer line or an added line.
     */
    private final Runnable scrollXTask = new Runnable() { @Override public final void run() { hScroll.setScrollX(editText.contentWidth - hScroll.getWidth()); } };
    private final Runnable scrollYTask = new Runnable() { @Override public final void run() { vScroll.setScrollY(editText.contentHeight - vScroll.getHeight()); } };
    // ══════ CODE EDITOR PANEL ══════
    public CodeEditorPanel(final QMSHEditor editor) {
        // instance and context are set before any child view is built; the listeners below reach
        // the editor through QMSHEditor.instance.
        CodeEditorPanel.instance = this; this.editor = editor; this.context = (Context) editor;
        // Sizes are given in dp and converted to pixels. scopeButtonSize also serves as the
        // CodeView's left and right padding and as the size of the focus squares.
        final int headerHeight = QMSHEditor.dpToPx(40.0F); final int footerHeight = QMSHEditor.dpToPx(15.0F); final int keyboardControlBarHeight = QMSHEditor.dpToPx(30.0F); final int scopeButtonSize = QMSHEditor.dpToPx(5.0F); this.padding = QMSHEditor.dpToPx(10.0F);
        // Each colour table has three entries, indexed by getSizeMode() - 1, so that mode has to
        // be 1, 2 or 3.
        final int[] editorColours = new int[] {0xFF101010, 0xFFFFFFFF, 0xFFFFFFFF};
        final int[] textColours = new int[] {0xFFF8F8F8, 0xFF202020, 0xFF202020};
        final int[] gutterColours = new int[] {0xFF202020, 0xFFECECEC, 0xFFE8E8E8};
        final int[] gutterTextColours = new int[] {0xFF606060, 0xFFA0A0A0, 0xFFFFFFFF};
        final int[] headerColours = new int[] {0xFF282828, 0xFFA0A0A0, 0xFFD0D0D0};
        final int[] footerColours = new int[] {0xFF282828, 0xFF808080, 0xFFD0D0D0};
        // iteration is read only once, so the background colours set in this constructor keep the
        // mode in force at construction time. The draw overrides below call getSizeMode at every
        // draw and follow changes.
        final StyledPaint backgroundPaint = new StyledPaint(); backgroundPaint.setAntiAlias(false); final int iteration = EditorState.getSizeMode() - 1;
        final BuilderLinearLayout root = new BuilderLinearLayout(editor);
        root.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, MATCH_PARENT));
        rootLayout = root.withPadding(0);
        rootLayout.setOrientation(VERTICAL);
        final StyledPaint markColor1Paint = new StyledPaint(); markColor1Paint.setAntiAlias(false); markColor1Paint.setStyle(StyledPaint.fillStyle); final StyledPaint markColor1 = markColor1Paint.withColor(0xFFF0C000);
        final StyledPaint markColor2Paint = new StyledPaint(); markColor2Paint.setAntiAlias(false); markColor2Paint.setStyle(StyledPaint.fillStyle); final StyledPaint markColor2 = markColor2Paint.withColor(0xFF80C0F0);
        final StyledPaint markColor3Paint = new StyledPaint(); markColor3Paint.setAntiAlias(false); markColor3Paint.setStyle(StyledPaint.fillStyle); final StyledPaint markColor3 = markColor3Paint.withColor(0xFF40C020);
        final BuilderLinearLayout header = new BuilderLinearLayout(editor);
        header.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, headerHeight));
        headerLayout = header.withPadding(0);
        headerLayout.setOrientation(HORIZONTAL);
        headerLayout.setBackgroundColor(headerColours[iteration]);
        // The focus marks are drawn after super.draw so that they sit on top of the scrolled text.
        final FluentLayout area = new FluentLayout(editor) { @Override public final void draw(final Canvas canvas) { super.draw(canvas);
            // The focus marks appear only in edit state 1.
            if (EditorState.getEditState() == 1) { int w = canvas.getWidth(); canvas.getHeight();
                // Focus marks in the top-right corner while the editor holds keyboard focus.
                if (editText.hasFocus() && editText.hasWindowFocus()) { canvas.drawRect(w - scopeButtonSize * 2, scopeButtonSize, w - scopeButtonSize, scopeButtonSize * 2, markColor1);
                    canvas.drawRect(w - scopeButtonSize * 4, scopeButtonSize, w - scopeButtonSize * 3, scopeButtonSize * 2, markColor2);
                    canvas.drawRect(w - scopeButtonSize * 2, scopeButtonSize * 3, w - scopeButtonSize, scopeButtonSize * 4, markColor3); } } }
        };
        // A height of 0 with weight 1 makes the editor area take whatever height the header,
        // spacer and footer leave.
        area.setLayoutParams(newLinearParams(MATCH_PARENT, 0, 1.0f, 0, 0, 0, 0));
        editorArea = area.withPadding(0);
        editorArea.setBackgroundColor(editorColours[iteration]);
        final BuilderLinearLayout footer = new BuilderLinearLayout(editor);
        footer.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, footerHeight));
        footerLayout = footer.withPadding(0);
        footerLayout.setOrientation(HORIZONTAL);
        footerLayout.setBackgroundColor(footerColours[iteration]);
        // The spacer starts at zero height; setBottomHeight grows it when a keyboard needs room.
        bottomParams = newWrappedLinearParams(MATCH_PARENT, 0);
        this.bottomHandle = new ColorBar(editor);
        bottomHandle.setLayoutParams(bottomParams);
        bottomHandle.setBackgroundColor(editorColours[iteration]);
        // Only the count and order of these labels matter; each icon is drawn by its index in the
        // drawable below, and the strings are never shown.
        final String[] keyboardLabels = new String[] {"<", ">", "^", "V", "-", "+", "selection", "refresh", "shortcuts"};
        this.keyButtons = new ImageBuilder[keyboardLabels.length];
        for (int i = 0; i < keyboardLabels.length; i++) {
            // A final copy of the index, captured by the drawable and the click listener.
            final int keyIndex = i;
            final ImageBuilder button = new ImageBuilder(editor);
            button.setLayoutParams(newWrappedLinearParams(headerHeight, headerHeight));
            final ImageBuilder eb = button.withoutPadding();
            eb.setBackgroundColor(0);
            // Each button gets its own drawable and paint. A triangle path is built from the size
            // at its first draw and reused after that.
            eb.setImageDrawable(new PathDrawable() { private Path path; private final int[] colours = new int[] { 0xFF808080, 0xFFECECEC, 0xFFFFFFFF }; private final StyledPaint paint; {
                paint = new StyledPaint(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(2.0F); }
                @Override public final void drawContent(final Canvas canvas, final int width, final int height) { paint.withColor(colours[EditorState.getSizeMode() - 1]);
                    // Left-pointing triangle. For a 90 by 90 button the points are (58,32),
                    // (32,45) and (58,58).
                    switch (keyIndex) { case 0:if (path == null) { path = closedPath(new int[]{width - width / 3 - 2, height / 3 + 2, width / 3 + 2, height / 2, width - width / 3 - 2, height - height / 3 - 2});}
                    canvas.drawPath(path, paint); return;
                    case 1: if (path == null) { path = closedPath(new int[]{width / 3 + 2, height / 3 + 2, width - width / 3 - 2, height / 2, width / 3 + 2, height - height / 3 - 2});}
                    canvas.drawPath(path, paint); return;
                    case 2: if (path == null) { path = closedPath(new int[]{width / 3 + 2, height - height / 3 - 2, width / 2, height / 3 + 2, width - width / 3 - 2, height - height / 3 - 2});}
                    canvas.drawPath(path, paint); return;
                    case 3: if (path == null) { path = closedPath(new int[]{width / 3 + 2, height / 3 + 2, width / 2, height - height / 3 - 2, width - width / 3 - 2, height / 3 + 2});}
                    canvas.drawPath(path, paint); return;
                    case 4:
                        // Minus sign: a bar 2 pixels tall across the middle third.
                        canvas.drawRect(width / 3, height / 2 - 1, width - width / 3, height / 2 + 1, paint); return;
                    // Plus sign: the same bar with a vertical bar across the middle third.
                    case 5: canvas.drawRect(width / 3, height / 2 - 1, width - width / 3, height / 2 + 1, paint);
                    canvas.drawRect(width / 2 - 1, height / 3, width / 2 + 1, height - height / 3, paint); return;
                    // Selection icon: two vertical bars with square caps and two horizontal bars.
                    // It switches this drawable's paint to fill style, which persists for later
                    // draws of this button.
                    case 6: paint.setStyle(StyledPaint.fillStyle);
                    canvas.drawRect(width / 3 - 1, height / 3, width / 3 + 1, height - height / 3, paint); // vertical
                    canvas.drawRect(width - width / 3 - 1, height / 3, width - width / 3 + 1, height - height / 3, paint);
                    canvas.drawRect(width / 3 - 2, height / 3 - 2, width / 3 + 2, height / 3 + 2, paint); // Top-left
                    canvas.drawRect(width - width / 3 - 2, height / 3 - 2, width - width / 3 + 2, height / 3 + 2, paint); // Top-right
                    canvas.drawRect(width / 3 - 2, height - height / 3 - 4 - 4 + 2, width / 3 + 2, height - height / 3 + 2, paint); // bottom-left
                    canvas.drawRect(width - width / 3 - 2, height - height / 3 - 4 - 4 + 2, width - width / 3 + 2, height - height / 3 + 2, paint); // Bottom-right
                    canvas.drawRect(width / 3, height / 3 - 1, width - width / 3, height / 3 + 1, paint); // Top-centre
                    canvas.drawRect(width / 3, height / 2 - 1, width - width / 3, height / 2 + 1, paint); // centre
                    return;
                    // Refresh icon: a dot below the centre, an arrowhead triangle, and a
                    // 270-degree stroked arc starting at the bottom.
                    case 7:
                        paint.setStyle(StyledPaint.fillStyle);
                        canvas.drawRect(width / 2 - width / 40, height - height / 3 - height / 20, width / 2 + width / 40, height - height / 3 + height / 20, paint);
                        if (path == null) {
                            path = closedPath(new int[] { width - width/3 - width/20 - width/40, height/2
                                , width - width/3 + width/20 + width/40, height/2
                                , width - width/3, height/2 + height/8 } );
                        }
                        canvas.drawPath(path, paint);
                        paint.setStyle(StyledPaint.strokeStyle);
                        paint.setStrokeWidth((float) (width / 20));
                        canvas.drawArc(new RectF(width / 3, height / 3, width - width / 3, height - height / 3), 90.0F, 270.0F, false, paint);
                    return;
                    // Three dots forming a triangle, with a radius of width/20 + width/40.
                    case 8: final float f = (float) (width / 20 + width / 40);
                    canvas.drawCircle(width / 2, height / 4 + height / 8 + height / 40, f, paint); // top
                    final int bottomY = height - height / 4 - height / 8 - height / 40;
                    canvas.drawCircle(width / 4 + width / 8, bottomY, f, paint); // bottom-left
                    canvas.drawCircle(width - width / 4 - width / 8, bottomY, f, paint); // bottom-right
                    return;
                    default:
                        break; }
                }
            });
            // The scale type is set after the drawable so that it applies to the drawn icon.
            eb.setScaleType(ImageBuilder.DEFAULT_SCALE_TYPE);
            keyButtons[i] = eb;
            // Arrow buttons move the cursor and then scroll it into view at once. The other
            // buttons call the same methods as the Ctrl shortcuts and the toolbar.
            eb.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View v) {
                switch(keyIndex)
                {
                case 0: moveCursorLeft(true); scrollToCursor(); return;
                case 1: moveCursorRight(); scrollToCursor(); return;
                case 2: moveCursorUp(); scrollToCursor(); return;
                case 3: moveCursorDown(); scrollToCursor(); return;
                case 4: decreaseFontSize(); return;
                case 5: increaseFontSize(); return;
                case 6: toggleKeyboard(); return;
                case 7: reloadSource(); return;
                case 8: toggleScopePanel(); return;
                default:
                    break;
                }
            }
            });
            headerLayout.addView(eb);
            // A weighted spacer after the "+" button pushes the selection, refresh and panel
            // buttons to the right end of the header.
            if (keyIndex == 5) {
                final ColorBar spacer = new ColorBar(editor);
                spacer.setLayoutParams(newLinearParams(0, MATCH_PARENT, 1.0f, 0, 0, 0, 0));
                headerLayout.addView(spacer);
            }
            // The selection button starts hidden until setSelectionKeyEnabled(true).
            if (keyIndex == 6) { Layouts.setVisibility(eb, false); }

        }
        // The gutter's starting width is a placeholder; resizeEditor and updateGutterWidth replace
        // it with the width its digits need.
        gutterParams = newRelativeParamsWithRules(keyboardControlBarHeight, REL_MATCH_PARENT, 0, 0, 0, 0, new int[0]);
        // The gutter draws a number for every line, 1-based, at the CodeView's line pitch. With
        // lineHeight 20, offsetY 0 and baseline 15, line index 2 is drawn at y = 55.
        lineNumberView = new BuilderLinearLayout(editor)
        {
            @Override public final void draw(final Canvas canvas) { super.draw(canvas);
                final CodeView view = editText;
                // The colour is read from the current size mode at each draw.
                final int colour = gutterTextColours[EditorState.getSizeMode() - 1];
                view.lineNumberPaint.withColor(colour);
                final int width = canvas.getWidth();
                canvas.getHeight();
                final int x = width - view.extraWidth;
                final int top = view.offsetY;
                // Without styled text no numbers are drawn.
                if (view.styledText != null) {
                    for (int line = 0; line < view.lineCount; line++) {
                        canvas.drawText("" + (line + 1), x, view.lineHeight * line + top + view.baseline, view.lineNumberPaint);
                    }
                }
            }
        };
        lineNumberView.setLayoutParams(gutterParams);
        // 0x808080 has a zero alpha byte, so the gutter's own background is transparent;
        // scrollContent paints the gutter strip behind it.
        lineNumberView.withPadding(0).setBackgroundColor(0x808080);
        // For each size mode: [0] is the caret and selection-mark colour, and [1] is the
        // translucent fill of the cell at the caret.
        final int[][] cursorColours = new int[3][];
        cursorColours[0] = new int[] {0xFF2080F8, 0x800080F8};
        cursorColours[1] = new int[] {0xFF202020, 0x200080F8};
        cursorColours[2] = new int[] {0xFF004080, 0x400080F8};
        final StyledPaint selectionColorPainter = new StyledPaint().withColor(cursorColours[iteration][0]);
        final StyledPaint selectionFillPainter = new StyledPaint().withColor(cursorColours[iteration][1]);
        // A faint band that spans the whole width of the cursor's line.
        final StyledPaint selectionStrokePainter = new StyledPaint().withColor(0x10808080);
        // The caret layers are drawn first and super.draw last, so the text appears on top of the
        // line band, caret and cell fill.
        this.editText = new CodeView(editor) {
            @Override public final void draw(final Canvas canvas) {
                // Pixel position of the cursor cell. Column 3 with charWidth 10 and paddingLeft 5
                // gives x = 35.
                final float selX = CodeEditorPanel.this.cursorColumn * CodeEditorPanel.this.charWidth + CodeEditorPanel.this.paddingLeft;
                final float selY = CodeEditorPanel.this.cursorLine * CodeEditorPanel.this.lineHeight + CodeEditorPanel.this.paddingTop;
                canvas.drawRect(0.0F, selY, canvas.getWidth(), selY + CodeEditorPanel.this.lineHeight, selectionStrokePainter);
                final float cursorRight = selX + 1.0F;
                canvas.drawRect(selX - 1.0F, selY, cursorRight, selY + CodeEditorPanel.this.lineHeight, selectionColorPainter);
                if (CodeEditorPanel.this.selecting) {
                    // Mark at the moving end of the selection.
                    final float selEndX = getCursorColumn() * CodeEditorPanel.this.charWidth + CodeEditorPanel.this.paddingLeft;
                    final float selEndY = getCursorLine() * CodeEditorPanel.this.lineHeight + CodeEditorPanel.this.paddingTop;
                    canvas.drawRect(selEndX - 1.0F, selEndY, selEndX + 1.0F, selEndY + CodeEditorPanel.this.lineHeight, selectionColorPainter);
                    if (CodeEditorPanel.this.selectionStart != CodeEditorPanel.this.cursorPosition) {
                        // Mark at the fixed end of the selection.
                        final float selStartX = (selectionReversed ? selectionEndColumn : selectionStartColumn) * CodeEditorPanel.this.charWidth + CodeEditorPanel.this.paddingLeft;
                        final float selStartY = (selectionReversed ? selectionEndLine : selectionStartLine) * CodeEditorPanel.this.lineHeight + CodeEditorPanel.this.paddingTop;
                        canvas.drawRect(selStartX - 1.0F, selStartY, selStartX + 1.0F, selStartY + CodeEditorPanel.this.lineHeight, selectionColorPainter);
                    }
                } else { canvas.drawRect(cursorRight, selY, selX + CodeEditorPanel.this.charWidth, selY + CodeEditorPanel.this.lineHeight, selectionFillPainter); }
                super.draw(canvas);
            }
            // Reports the view as a text editor so the input method can connect to it.
            @Override public final boolean onCheckIsTextEditor() {
                return true;
            }
            // Returns a connection whose editable buffer never holds real text; characters reach
            // the editor through key events and onKey.
            @Override public final InputConnection onCreateInputConnection(final EditorInfo arg2) {
                BaseInputConnection output = new BaseInputConnection(this, false) {
                    private Editable buffer = null;
                    // From API 14, any request to delete text becomes one DEL key down and up,
                    // which the key listener turns into backspace() or a selection delete,
                    // whatever lengths the IME asked for.
                    @Override public final boolean deleteSurroundingText(final int leftLength, final int rightLength) {
                        if (Build.VERSION.SDK_INT >= 14) {
                            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                        }
                        return super.deleteSurroundingText(leftLength, rightLength);
                    }
                    @Override public final Editable getEditable() {
                        if (Build.VERSION.SDK_INT < 14) {
                            return super.getEditable();
                        }
                        // Keeps a single placeholder character so that the IME always has something to delete.
                        if (buffer == null) {
                            // On insertion the buffer is emptied and then holds only the new text;
                            // on deletion it is reset to the single "@". Other replacements run as
                            // usual, so the buffer never builds up a copy of the document.
                            buffer = new SpannableStringBuilder("@") { @Override public final SpannableStringBuilder replace(final int st, final int en, final CharSequence source, final int start, final int end) {
                                if (end > start) { super.replace(0, length(), "", 0, 0); return super.replace(0, 0, source, start, end); } else if (en > st) {
                                    super.replace(0, length(), "", 0, 0); return super.replace(0, 0, "@", 0, 1); }
                                return super.replace(st, en, source, start, end); }
                            };
                            // The selection sits after the placeholder, so a backspace from the
                            // IME has a character before it to remove.
                            Selection.setSelection(buffer, 1);
                        } else if (buffer.length() == 0) { buffer.append("@"); Selection.setSelection(buffer, 1); }
                        return buffer;
                    }
                };
                // Clears the action label, input type and IME options before the connection is
                // returned.
                arg2.actionLabel = null; arg2.inputType = 0; arg2.imeOptions = 0;
                return output;
            }
        };
        editText.setLayoutParams(newWrappedLinearParams(WRAP_CONTENT, WRAP_CONTENT));
        editText.setBackgroundColor(0);
        // offsetX and offsetY must match the left and top padding set on the next line, because
        // touch hit-testing subtracts them to find the column and line.
        editText.offsetX = scopeButtonSize; editText.offsetY = 0; editText.extraWidth = scopeButtonSize; editText.extraHeight = 3;
        editText.setPadding(scopeButtonSize, 0, scopeButtonSize, 3);
        // A monospace typeface keeps every character the same width, which the
        // column-times-charWidth arithmetic for the caret and touches depends on.
        editText.typeface = Typeface.MONOSPACE; editText.updateTypefaces(); editText.refreshLayout(); editText.invalidate();
        editText.scrollOffset = textColours[iteration];
        editText.updateTypefaces();
        editText.invalidate();
        // Symbols that the layout-based lookup may produce. The listener also uses the list to
        // send shifted keys past the fixed table.
        final char[] symbols = new char[] { '#', '~', '!', '|', '"', '*', '%', '^', '&', '(', ')', '_', '{', '}', '\'', '?', '<', '>', ':', '+', '@' };
        // Key handling runs in this order: overlay capture, the placeholder check, delete, Ctrl
        // shortcuts, printable characters, then arrow keys. Any key not handled returns false so
        // that the system can deal with it.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only key-down events are handled; key-up always falls through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (EditorState.getEditState() == 1) {
                        QMSHEditor ed = QMSHEditor.instance;
                        // While any overlay is open, every key is consumed so that nothing reaches
                        // the text; only Escape or Back closes the overlay.
                        if (ed.overlayShown1 || ed.overlayShown2 || ed.overlayShown3 || ed.overlayShown4 || ed.overlayShown5
                        || ed.overlayShown6 || ed.overlayShown7 || ed.overlayShown8 || ed.overlayShown9 || ed.overlayShown10
                        || ed.overlayShown11 || ed.overlayShown12 || ed.overlayShown13 || ed.overlayShown14 || ed.overlayShown15
                        || ed.overlayShown16 || ed.overlayShown17 || ed.overlayShown18 || ed.overlayShown19 || ed.overlayShown20) {
                            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                               QMSHEditor.instance.closeOverlay();
                            }
                            return true;
                        }
                    }
                    // Ignore the placeholder character kept in the input connection.
                    if ("@".charAt(0) == event.getUnicodeChar() && event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD) {
                        return true;
                    }
                    // Delete with a selection asks for confirmation before it removes the selected
                    // text; without one it removes a single character.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (selecting) { deleteSelection(true); return true; }
                        backspace(); scrollToCursor();
                        return true;
                    }
                    final boolean capsLocked = event.isCapsLockOn();
                    final boolean shiftHeld = event.isShiftPressed();
                    final boolean ctrlHeld = event.isCtrlPressed();
                    // Ctrl shortcuts and Escape are active only in edit state 1.
                    if (EditorState.getEditState() == 1) {
                        if (ctrlHeld) {
                            switch(keyCode) {
                            case KeyEvent.KEYCODE_0:
                                resetFontSize();
                                return true;
                            case KeyEvent.KEYCODE_A:
                                setSelectionMode(true);
                                // Selection mode is switched on first, so selectAll's range draws
                                // with the selection marks.
                                selectAll();
                                return true;
                            case KeyEvent.KEYCODE_C:
                                copySelection();
                                return true;
                            case KeyEvent.KEYCODE_N:
                                QMSHEditor.instance.newFile(true);
                                return true;
                            case KeyEvent.KEYCODE_O:
                                QMSHEditor.instance.openFile();
                                return true;
                            case KeyEvent.KEYCODE_P:
                                QMSHEditor.instance.runScript();
                                return true;
                            case KeyEvent.KEYCODE_R:
                                reloadSource();
                                return true;
                            case KeyEvent.KEYCODE_S:
                                QMSHEditor.instance.saveFile(true);
                                return true;
                            case KeyEvent.KEYCODE_V:
                                pasteSelection();
                                return true;
                            case KeyEvent.KEYCODE_X:
                                cutSelection();
                                // Selection mode is turned off after cutting, which resets both
                                // selection offsets to 0.
                                setSelectionMode(false);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                                decreaseFontSize();
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                                increaseFontSize();
                                return true;
                            default:
                                break;
                            }
                        }
                        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            QMSHEditor.instance.closeOverlay();
                            return true;
                        }
                    }
                    // With exactly one of caps lock and shift active only letters are mapped here.
                    final boolean upperCase = (capsLocked && !shiftHeld) || (!capsLocked && shiftHeld);
                    boolean handled = true;
                    char c = ' ';
                    // Letters come from key codes, not from the keyboard's character map, so they
                    // always type ASCII a to z whatever the layout.
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_A: c = upperCase ? 'A' : 'a'; break;
                    case KeyEvent.KEYCODE_B: c = upperCase ? 'B' : 'b'; break;
                    case KeyEvent.KEYCODE_C: c = upperCase ? 'C' : 'c'; break;
                    case KeyEvent.KEYCODE_D: c = upperCase ? 'D' : 'd'; break;
                    case KeyEvent.KEYCODE_E: c = upperCase ? 'E' : 'e'; break;
                    case KeyEvent.KEYCODE_F: c = upperCase ? 'F' : 'f'; break;
                    case KeyEvent.KEYCODE_G: c = upperCase ? 'G' : 'g'; break;
                    case KeyEvent.KEYCODE_H: c = upperCase ? 'H' : 'h'; break;
                    case KeyEvent.KEYCODE_I: c = upperCase ? 'I' : 'i'; break;
                    case KeyEvent.KEYCODE_J: c = upperCase ? 'J' : 'j'; break;
                    case KeyEvent.KEYCODE_K: c = upperCase ? 'K' : 'k'; break;
                    case KeyEvent.KEYCODE_L: c = upperCase ? 'L' : 'l'; break;
                    case KeyEvent.KEYCODE_M: c = upperCase ? 'M' : 'm'; break;
                    case KeyEvent.KEYCODE_N: c = upperCase ? 'N' : 'n'; break;
                    case KeyEvent.KEYCODE_O: c = upperCase ? 'O' : 'o'; break;
                    case KeyEvent.KEYCODE_P: c = upperCase ? 'P' : 'p'; break;
                    case KeyEvent.KEYCODE_Q: c = upperCase ? 'Q' : 'q'; break;
                    case KeyEvent.KEYCODE_R: c = upperCase ? 'R' : 'r'; break;
                    case KeyEvent.KEYCODE_S: c = upperCase ? 'S' : 's'; break;
                    case KeyEvent.KEYCODE_T: c = upperCase ? 'T' : 't'; break;
                    case KeyEvent.KEYCODE_U: c = upperCase ? 'U' : 'u'; break;
                    case KeyEvent.KEYCODE_V: c = upperCase ? 'V' : 'v'; break;
                    case KeyEvent.KEYCODE_W: c = upperCase ? 'W' : 'w'; break;
                    case KeyEvent.KEYCODE_X: c = upperCase ? 'X' : 'x'; break;
                    case KeyEvent.KEYCODE_Y: c = upperCase ? 'Y' : 'y'; break;
                    case KeyEvent.KEYCODE_Z: c = upperCase ? 'Z' : 'z'; break;
                    default:
                        // With shift or caps lock active, keys that then type one of symbols
                        // skip this table and are resolved below. Shift+1 on a US layout can
                        // reach '!' that way.
                        if (upperCase && new String(symbols).indexOf(event.getUnicodeChar()) >= 0) { handled = false; break; }
                        switch (keyCode) {
                        // Digits and punctuation in this table are fixed characters; the number
                        // pad maps to the same ones.
                        case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_NUMPAD_0: c = '0'; break;
                        case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_NUMPAD_1: c = '1'; break;
                        case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_NUMPAD_2: c = '2'; break;
                        case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_NUMPAD_3: c = '3'; break;
                        case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_NUMPAD_4: c = '4'; break;
                        case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_NUMPAD_5: c = '5'; break;
                        case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_NUMPAD_6: c = '6'; break;
                        case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_NUMPAD_7: c = '7'; break;
                        case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_NUMPAD_8: c = '8'; break;
                        case KeyEvent.KEYCODE_9: case KeyEvent.KEYCODE_NUMPAD_9: c = '9'; break;
                        case KeyEvent.KEYCODE_SPACE: c = ' '; break;
                        // Tab is passed on as '\t', and insertChar turns it into two spaces.
                        case KeyEvent.KEYCODE_TAB: c = '\t'; break;
                        case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: c = '\n'; break;
                        case KeyEvent.KEYCODE_COMMA: case KeyEvent.KEYCODE_NUMPAD_COMMA: c = ','; break;
                        case KeyEvent.KEYCODE_PERIOD: case KeyEvent.KEYCODE_NUMPAD_DOT: c = '.'; break;
                        case KeyEvent.KEYCODE_MINUS: case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: c = '-'; break;
                        case KeyEvent.KEYCODE_EQUALS: case KeyEvent.KEYCODE_NUMPAD_EQUALS: c = '='; break;
                        case KeyEvent.KEYCODE_LEFT_BRACKET: c = '['; break;
                        case KeyEvent.KEYCODE_RIGHT_BRACKET: c = ']'; break;
                        case KeyEvent.KEYCODE_BACKSLASH: c = '\\'; break;
                        case KeyEvent.KEYCODE_SEMICOLON: c = ';'; break;
                        case KeyEvent.KEYCODE_SLASH: case KeyEvent.KEYCODE_NUMPAD_DIVIDE: c = '/'; break;
                        case KeyEvent.KEYCODE_STAR: case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: c = '*'; break;
                        case KeyEvent.KEYCODE_PLUS: case KeyEvent.KEYCODE_NUMPAD_ADD: c = '+'; break;
                        default: handled = false; break;
                        }
                        // Ends the outer default case once the inner table has set c or cleared
                        // handled.
                        break;
                    }
                    // Remaining symbols are resolved from the key's character map with the current meta state.
                    if (!handled) {
                        // getMatch returns '\0' when the key produces none of symbols with the
                        // current meta state.
                        final char match = event.getMatch(symbols, event.getMetaState());
                        if (match != '\0') { c = match; handled = true; }
                    }
                    // Any printable character is inserted at the cursor, and the view jumps to
                    // keep it visible.
                    if (handled) {
                        insertChar(c); scrollToCursor(); return true;
                    }
                    // Arrow keys apply only in edit state 1.
                    if (EditorState.getEditState() == 1) {
                        switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Holding shift starts a selection at the cursor, and releasing it
                            // ends the selection, before the move. This way shift plus an arrow
                            // extends from the current cursor.
                            if (selecting != shiftHeld) { setSelectionMode(shiftHeld); }
                            moveCursorUp();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (selecting != shiftHeld) { setSelectionMode(shiftHeld); }
                            moveCursorDown();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (selecting != shiftHeld) { setSelectionMode(shiftHeld); }
                            moveCursorLeft(true);
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (selecting != shiftHeld) { setSelectionMode(shiftHeld); }
                            moveCursorRight();
                            handled = true;
                            break;
                        default:
                            break;
                        }
                    }
                    // Reached with handled still false when no arrow matched, so the key falls
                    // through to return false.
                    if (handled) {
                        scrollToCursor(); return true;
                    }
                }
                return false;
            }
        });
        // Shared between the touch listener and the two scrollers' onLayout. Index 0 is horizontal
        // and index 1 is vertical; the touch code sets a target and a flag, and the next layout
        // pass applies it.
        final int[] pendingScrollPos = new int[] {0, 0};
        final boolean[] scrollPending = new boolean[] {false, false};
        scrollParams = newRelativeParamsWithRules(REL_MATCH_PARENT, REL_MATCH_PARENT, keyboardControlBarHeight, 0, 0, 0);
        final HorizontalScroller horizontal = new HorizontalScroller(editor) {
            // In preview mode a second finger is never intercepted by the scroller, so the
            // CodeView's listener receives the whole pinch.
            @Override public final boolean onInterceptTouchEvent(final MotionEvent event) {
                if (EditorState.isPreviewVisible()) {
                    if (pinching || event.getPointerCount() > 1) { return false; }
                } return super.onInterceptTouchEvent(event); }
            // Applies a pending horizontal scroll only during a pinch in preview mode, and clears
            // the flag so that each target is applied once.
            @Override public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
                super.onLayout(changed, l, t, r, b);
                // Applies the scroll position computed while pinch-zooming once the new size is laid out.
                if (!EditorState.isPreviewVisible()) { return; }
                if (!pinching) { return; }
                if (!scrollPending[0]) { return; }
                scrollPending[0] = false;
                setScrollX(pendingScrollPos[0]);
            }
        };
        horizontal.setLayoutParams(scrollParams);
        // The fill-viewport setting lets the CodeView stretch to the scroller's width when its
        // text is narrower.
        horizontal.setHorizontalScrollBarEnabled(false); horizontal.setFillViewport(true);
        hScroll = horizontal;
        hScroll.addView(editText);
        // Paints the gutter strip, as wide as the line-number view, before the children draw over
        // it.
        scrollContent = new FluentLayout(editor) { @Override public final void draw(final Canvas canvas) {
            backgroundPaint.withColor(gutterColours[EditorState.getSizeMode() - 1]);
            canvas.drawRect(0.0F, 0.0F, lineNumberView.getWidth(), canvas.getHeight(), backgroundPaint);
            super.draw(canvas); }
        };
        scrollContent.setLayoutParams(newWrappedLinearParams(MATCH_PARENT, WRAP_CONTENT));
        // hScroll is added before lineNumberView, so the numbers are drawn after, and above, the
        // text scroller.
        scrollContent.addView(hScroll);
        scrollContent.addView(lineNumberView);
        scrollContent.setBackgroundColor(0x808080);
        // The vertical scroller mirrors the horizontal one: it does not intercept multi-touch
        // while previewing, and it applies index 1 of the pending scroll after layout.
        final ScrollPanel vertical = new ScrollPanel(editor) {
            @Override public final boolean onInterceptTouchEvent(final MotionEvent event) {
                if (!EditorState.isPreviewVisible()) { return super.onInterceptTouchEvent(event); }
                if (pinching || event.getPointerCount() > 1) { return false; }
                return super.onInterceptTouchEvent(event); }
            @Override public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
                super.onLayout(changed, l, t, r, b);
                if (!EditorState.isPreviewVisible()) { return; }
                if (!pinching) { return; }
                if (!scrollPending[1]) { return; }
                scrollPending[1] = false;
                setScrollY(pendingScrollPos[1]);
            }
        };
        vertical.setFillViewport(true);
        vertical.setLayoutParams(newRelativeParamsWithRules(REL_MATCH_PARENT, REL_MATCH_PARENT, 0, 0, 0, 0));
        vertical.addView(scrollContent);
        vScroll = vertical;
        editorArea.addView(vScroll);
        // Panel colours carry an alpha of 0xC0, so the text behind stays faintly visible.
        final int[] scopePanelColours = new int[] {0xC0505050, 0xC0E0E0E0, 0xC0E0E0E0};
        final int[] scopeButtonColours = new int[] {0xC0202020, 0xC0FFFFFF, 0xC0FFFFFF};
        // Anchored to the right edge. With a 40 dp header and 10 dp padding the panel is 100 dp
        // wide and 100 dp tall.
        final RelativeLayout.LayoutParams scopeParams = newRelativeParamsWithRules(
            headerHeight * 2 + padding * 2, headerHeight * 3 - padding * 2, 0, 0, 0, 0,
            new int[] { ALIGN_PARENT_RIGHT });
        final FluentLayout scope = new FluentLayout(editor);
        scope.setLayoutParams(scopeParams);
        scopePanel = scope.withPadding(0);
        scopePanel.setBackgroundColor(scopePanelColours[iteration]);
        // Consumes every touch on the panel's background so that it does not pass through to the
        // editor beneath.
        scopePanel.setOnTouchListener(new View.OnTouchListener() { @Override public final boolean onTouch(final View v, final MotionEvent e) { return true; } });
        // buttonHalfSize sets the gaps between buttons and the size of their glyphs; buttonSize is
        // the text size of the labels.
        final int legendHeight = QMSHEditor.dpToPx(2.0F); final int buttonHalfSize = QMSHEditor.dpToPx(4.0F); final int buttonSize = buttonHalfSize * 2;
        final StyledPaint activePaint = new StyledPaint(); activePaint.setAntiAlias(true); activePaint.setStyle(StyledPaint.fillStyle);
        final StyledPaint activePaint2 = activePaint.withColor(0xFF808080);
        activePaint2.setTextSize(buttonSize);
        activePaint2.setTextAlign(StyledPaint.centerAlign);
        activePaint2.setFakeBoldText(true);
        final StyledPaint inactivePaint = new StyledPaint(); inactivePaint.setAntiAlias(true); inactivePaint.setStyle(StyledPaint.fillStyle);
        final StyledPaint inactivePaint2 = inactivePaint.withColor(0x80808080);
        inactivePaint2.setTextSize(buttonSize);
        inactivePaint2.setTextAlign(StyledPaint.centerAlign);
        // Each of the four buttons takes one corner of a 2 by 2 grid. With a 100 dp panel and 4 dp
        // halves, each button is (100 - 12) / 2 = 44 dp wide and 40 + 20 - 10 - 4 - 2 = 44 dp
        // tall, which leaves three 4 dp gaps per axis.
        final ColorBar pfdnView = new ColorBar(editor) { // PF-DN
        @Override public final void draw(final Canvas canvas) {
            super.draw(canvas);
            final int width = canvas.getWidth(); final int height = canvas.getHeight();
            // The glyph and labels are drawn in the active paint while the flag is on and in the
            // faint paint while it is off.
            final StyledPaint bp = pfdnEnabled ? activePaint2 : inactivePaint2;
            canvas.drawCircle(width / 2, height / 4 + buttonHalfSize / 2, buttonHalfSize, bp);
            canvas.drawText("PF-DN", width / 2, height - buttonSize - buttonHalfSize - buttonHalfSize, bp);
            canvas.drawText("OPS.", width / 2, height - buttonHalfSize - buttonHalfSize, bp);
        }};
        // Top-left cell: the left and top margins are set, with no alignment rules.
        pfdnView.setLayoutParams(newRelativeParamsWithRules(( headerHeight*2 + padding*2 - buttonHalfSize*3 ) / 2
        , headerHeight + headerHeight / 2 - padding - buttonHalfSize - legendHeight, buttonHalfSize, buttonHalfSize, 0, 0, new int[0]));
        // floats left
        final ColorBar pfdnButton = pfdnView.clearPadding();
        pfdnButton.setBackgroundColor(scopeButtonColours[iteration]);
        final ColorBar scopeView = new ColorBar(editor) { // SCOPE
            @Override public final void draw(final Canvas canvas) { super.draw(canvas);
                final int width = canvas.getWidth(); final int height = canvas.getHeight();
                final StyledPaint cPaint;
                if (scopeEnabled) {
                    cPaint = activePaint2;
                } else {
                    cPaint = inactivePaint2;
                } // Center bracket-pair
                // Three bracket pairs drawn around a shared centre row; ml is that row's y
                // position.
                final int ml = height / 4 + buttonHalfSize / 2; final int cl = width / 2;
                canvas.drawRect(cl - buttonHalfSize - 2, ml - buttonHalfSize, cl - buttonHalfSize, ml + buttonHalfSize, cPaint);
                canvas.drawRect(cl - buttonHalfSize, ml - buttonHalfSize, cl - buttonHalfSize + 2, ml - buttonHalfSize + 2, cPaint);
                canvas.drawRect(cl - buttonHalfSize, ml + buttonHalfSize - 2, cl - buttonHalfSize + 2, ml + buttonHalfSize, cPaint);
                canvas.drawRect(cl + buttonHalfSize, ml - buttonHalfSize, cl + buttonHalfSize + 2, ml + buttonHalfSize, cPaint);
                canvas.drawRect(cl + buttonHalfSize - 2, ml - buttonHalfSize, cl + buttonHalfSize, ml - buttonHalfSize + 2, cPaint);
                canvas.drawRect(cl + buttonHalfSize - 2, ml + buttonHalfSize - 2, cl + buttonHalfSize, ml + buttonHalfSize, cPaint);
                // Left bracket-pair
                final int ll = width / 3;
                canvas.drawRect(ll - buttonHalfSize - 2, ml - buttonHalfSize, ll - buttonHalfSize, ml + buttonHalfSize, cPaint);
                canvas.drawRect(ll - buttonHalfSize, ml - buttonHalfSize, ll - buttonHalfSize + 2, ml - buttonHalfSize + 2, cPaint);
                canvas.drawRect(ll - buttonHalfSize, ml + buttonHalfSize - 2, ll - buttonHalfSize + 2, ml + buttonHalfSize, cPaint);
                canvas.drawRect(ll - buttonHalfSize - 2 - 2, ml - 1, ll - buttonHalfSize - 2, ml + 1, cPaint);
                // Right bracket-pair
                final int rr = width - width / 3;
                canvas.drawRect(rr + buttonHalfSize, ml - buttonHalfSize, rr + buttonHalfSize + 2, ml + buttonHalfSize, cPaint);
                canvas.drawRect(rr + buttonHalfSize - 2, ml - buttonHalfSize, rr + buttonHalfSize, ml - buttonHalfSize + 2, cPaint);
                canvas.drawRect(rr + buttonHalfSize - 2, ml + buttonHalfSize - 2, rr + buttonHalfSize, ml + buttonHalfSize, cPaint);
                canvas.drawRect(rr + buttonHalfSize + 2, ml - 1, rr + buttonHalfSize + 2 + 2, ml + 1, cPaint);
                canvas.drawText("SCOPE", width / 2, height - buttonSize - buttonHalfSize - buttonHalfSize, cPaint);
                canvas.drawText("OPS.", width / 2, height - buttonHalfSize - buttonHalfSize, cPaint);
        } };
        // Top-right cell: aligned to the parent's right, with top and right margins.
        scopeView.setLayoutParams(newRelativeParamsWithRules( ( headerHeight*2 + padding*2 - buttonHalfSize*3 ) / 2
        , headerHeight + headerHeight / 2 - padding - buttonHalfSize - legendHeight, 0, buttonHalfSize, buttonHalfSize, 0, new int[] { ALIGN_PARENT_RIGHT }));
        // floats right
        final ColorBar scopeButton = scopeView.clearPadding();
        scopeButton.setBackgroundColor(scopeButtonColours[iteration]);
        final ColorBar panView = new ColorBar(editor) { // PAN-MOVE
        @Override public final void draw(final Canvas canvas) { super.draw(canvas);
        final int width = canvas.getWidth(); final int height = canvas.getHeight();
        // Drawn as active only while two-finger moves pan the view.
        final StyledPaint bp = gestureMode == GestureMode.PAN_MOVE ? activePaint2 : inactivePaint2;
        canvas.drawCircle(width / 2, height / 4, buttonHalfSize / 2, bp);
        canvas.drawCircle(width / 2, height / 4 + buttonHalfSize, buttonHalfSize / 2, bp);
        canvas.drawRect(width / 4, height / 4 + buttonHalfSize / 2 - 1, width / 2 - buttonHalfSize, height / 4 + buttonHalfSize / 2 + 1, bp);
        canvas.drawRect(width / 2 + buttonHalfSize, height / 4 + buttonHalfSize / 2 - 1, width - width / 4, height / 4 + buttonHalfSize / 2 + 1, bp);
        canvas.drawRect(width / 2 - buttonHalfSize - 2, height / 4 + buttonHalfSize / 2 - 2, width / 2 - buttonHalfSize, height / 4 + buttonHalfSize / 2 + 2, bp);
        canvas.drawRect(width / 2 + buttonHalfSize, height / 4 + buttonHalfSize / 2 - 2, width / 2 + buttonHalfSize + 2, height / 4 + buttonHalfSize / 2 + 2, bp);
        canvas.drawText("PAN", width / 2, height - buttonSize - buttonHalfSize - buttonHalfSize, bp);
        canvas.drawText("MOVE", width / 2, height - buttonHalfSize - buttonHalfSize, bp);
        } };
        // Bottom-left cell: aligned to the parent's bottom, with left and bottom margins.
        panView.setLayoutParams(newRelativeParamsWithRules(( headerHeight*2 + padding*2 - buttonHalfSize*3 ) / 2
        , headerHeight + headerHeight / 2 - padding - buttonHalfSize - legendHeight, buttonHalfSize, 0, 0, buttonHalfSize, new int[] { ALIGN_PARENT_BOTTOM }));
        final ColorBar panButton = panView.clearPadding();
        panButton.setBackgroundColor(scopeButtonColours[iteration]);
        final ColorBar pinchView = new ColorBar(editor) { // PINCH-ZOOM, bottom-right
        @Override public final void draw(final Canvas canvas) { super.draw(canvas);
        final int width = canvas.getWidth(); final int height = canvas.getHeight();
        // Drawn as active only while two-finger moves zoom.
        final StyledPaint bp = gestureMode == GestureMode.PINCH_ZOOM ? activePaint2 : inactivePaint2;
        canvas.drawCircle(width / 4, height / 4 + buttonHalfSize / 2, buttonHalfSize / 2, bp);
        canvas.drawCircle(width - width / 4, height / 4 + buttonHalfSize / 2, buttonHalfSize / 2, bp);
        canvas.drawRect(width / 4 + buttonHalfSize, height / 4 + buttonHalfSize / 2 - 1, width - width / 4 - buttonHalfSize, height / 4 + buttonHalfSize / 2 + 1, bp);
        canvas.drawRect(width / 4 + buttonHalfSize, height / 4 + buttonHalfSize / 2 - 2, width / 4 + buttonHalfSize + 2, height / 4 + buttonHalfSize / 2 + 2, bp);
        canvas.drawRect(width - width / 4 - buttonHalfSize - 2, height / 4 + buttonHalfSize / 2 - 2, width - width / 4 - buttonHalfSize, height / 4 + buttonHalfSize / 2 + 2, bp);
        canvas.drawText("PINCH", width / 2, height - buttonSize - buttonHalfSize - buttonHalfSize, bp);
        canvas.drawText("ZOOM", width / 2, height - buttonHalfSize - buttonHalfSize, bp);
        } };
        // Bottom-right cell: aligned to the right and bottom.
        pinchView.setLayoutParams(newRelativeParamsWithRules(( headerHeight*2 + padding*2 - buttonHalfSize*3 ) / 2
        , headerHeight + headerHeight / 2 - padding - buttonHalfSize - legendHeight, 0, 0, buttonHalfSize, buttonHalfSize, new int[] { ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM }));
        final ColorBar pinchButton = pinchView.clearPadding();
        pinchButton.setBackgroundColor(scopeButtonColours[iteration]);
        // Set up action listeners
        pfdnButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View v) {
            if (EditorState.isPickModeDefault()) { QMSHEditor.instance.playClick(); }
            pfdnEnabled = (pfdnEnabled == false);
            pfdnButton.invalidate();
            reloadSource();
        } });
        scopeButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View v) {
            if (EditorState.isPickModeDefault()) { QMSHEditor.instance.playClick(); }
            scopeEnabled = (scopeEnabled == false);
            scopeButton.invalidate();
            reloadSource();
        } });
        // Picking a gesture mode repaints both mode buttons, because the one that was active must
        // now draw in the faint paint.
        panButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View v) {
            if (EditorState.isPickModeDefault()) { QMSHEditor.instance.playClick(); }
            gestureMode = GestureMode.PAN_MOVE;
            panButton.invalidate();
            pinchButton.invalidate();
        } });
        pinchButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View v) {
            if (EditorState.isPickModeDefault()) { QMSHEditor.instance.playClick(); }
            gestureMode = GestureMode.PINCH_ZOOM;
            panButton.invalidate();
            pinchButton.invalidate();
        } });
        // Add controls to scope panel
        scopePanel.addView(pfdnButton);
        scopePanel.addView(scopeButton);
        scopePanel.addView(panButton);
        scopePanel.addView(pinchButton);
        // Actions that expand or collapse the scope panel.
        showPanelAction = new TaskStep() { @Override public final void execute() {
            scopeParams.height = headerHeight * 3 - padding * 2;
            scopePanel.requestLayout();
            Layouts.setVisibility(panButton, true);
            Layouts.setVisibility(pinchButton, true);
        }
        };
        hidePanelAction = new TaskStep() { @Override public final void execute() {
            // Half the full height plus the legend gap keeps only the top row. With the numbers
            // above, that is 100 / 2 + 2 = 52 dp, and the bottom-row buttons are hidden.
            scopeParams.height = (headerHeight * 3 - padding * 2) / 2 + legendHeight;
            scopePanel.requestLayout();
            Layouts.setVisibility(panButton, false);
            Layouts.setVisibility(pinchButton, false);
        }
        };
        // The panel starts hidden and is added after the scroller, so when shown it draws above
        // the text.
        Layouts.setVisibility(scopePanel, false);
        editorArea.addView(scopePanel);
        // The order of addView sets the vertical order of the root: header, editor, keyboard
        // spacer, footer.
        rootLayout.addView(headerLayout);
        rootLayout.addView(editorArea);
        rootLayout.addView(bottomHandle);
        rootLayout.addView(footerLayout);
        // Button sizes used in the keyboard-height sums: the width is used in portrait and the
        // height in landscape.
        final int keyboardButtonWidth = QMSHEditor.dpToPx(40.0F); final int keyboardButtonHeight = QMSHEditor.dpToPx(50.0F);
        // Where the last single touch went down, compared on ACTION_UP to tell a tap from a drag.
        final int[] pointer1 = new int[] {0, 0};
        editText.setFocusableInTouchMode(true); // enable keyboard text input
        // Handles taps, which place the cursor and bring up a keyboard, and, in preview mode,
        // two-finger zoom and pan.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getAction();
                // A second finger in preview mode records the starting font size, finger
                // positions, span, scroll offsets and midpoint. The event is consumed even when a
                // pinch is already running.
                if (EditorState.isPreviewVisible() && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    if (event.getPointerCount() == 2 && !pinching) {
                        startFontSize = fontSize;
                        touch0X = event.getX(0); touch0Y = event.getY(0);
                        touch1X = event.getX(1); touch1Y = event.getY(1);
                        // Straight-line distance between the two fingers; later moves divide by it
                        // to get the scale.
                        startSpan = Math.sqrt((touch0X - touch1X) * (touch0X - touch1X) + (touch0Y - touch1Y) * (touch0Y - touch1Y));
                        pinching = true;
                        startScrollX = hScroll.getScrollX();
                        startScrollY = vScroll.getScrollY();
                        // Event positions are in CodeView coordinates, which move with the scroll,
                        // so subtracting the scroll gives the midpoint's place in the viewport.
                        final double mX = touch0X + (touch1X - touch0X) * 0.5; final double mY = touch0Y + (touch1Y - touch0Y) * 0.5;
                        midpointX = mX; midpointY = mY;
                        scrollOffsetX = mX - startScrollX;
                        scrollOffsetY = mY - startScrollY;
                        // The fraction of the content under the midpoint. The zoom code multiplies
                        // it by the new content size so the same text stays under the fingers.
                        ratioX = mX / (double) editText.contentWidth;
                        ratioY = mY / (double) editText.contentHeight;
                    }
                    return true;
                }
                // Records the press position and consumes the event, so the matching ACTION_UP
                // arrives here.
                if (action == MotionEvent.ACTION_DOWN) {
                    pointer1[0] = (int) event.getX(); pointer1[1] = (int) event.getY();
                    return true;
                }
                if (EditorState.isPreviewVisible() && action == MotionEvent.ACTION_MOVE) {
                    if (event.getPointerCount() == 2 && pinching)
                    {
                        currentTouch0X = event.getX(0); currentTouch0Y = event.getY(0);
                        currentTouch1X = event.getX(1); currentTouch1Y = event.getY(1);
                        currentSpan = Math.sqrt((currentTouch0X - currentTouch1X) * (currentTouch0X - currentTouch1X) + (currentTouch0Y - currentTouch1Y) * (currentTouch0Y - currentTouch1Y));
                        if (gestureMode == GestureMode.PINCH_ZOOM) {
                            // The new size is scaled, rounded, made even and clamped. Starting at
                            // 12, a scale of 1.15 gives 14, 1.1 gives 13.7 rounded to 13 and
                            // lowered to 12, and 2.5 is clamped to 24.
                            double scale = (currentSpan / startSpan);
                            int increment = (int) (startFontSize * scale + 0.5);
                            if (increment % 2 != 0) { --increment; }
                            if (increment < minFontSize) { increment = minFontSize; }
                            if (increment > maxFontSize) { increment = maxFontSize; }
                            if (increment != fontSize) {
                                fontSize = increment;
                                // resizeEditor runs only when the even size actually changes,
                                // which keeps relayouts down during a slow pinch.
                                resizeEditor();
                                final int panelWidth = hScroll.getWidth(); final int panelHeight = vScroll.getHeight();
                                final int contentWidth = editText.contentWidth; final int contentHeight = editText.contentHeight;
                                final boolean canScrollX = contentWidth > panelWidth; final boolean canScrollY = contentHeight > panelHeight;
                                final double scrollRatioX = ratioX; final double scrollRatioY = ratioY;
                                // Keep the pinch midpoint over the same content; applied after the next layout.
                                if (canScrollX) { pendingScrollPos[0] = (int)((contentWidth * scrollRatioX) - scrollOffsetX); scrollPending[0] = true; }
                                if (canScrollY) { pendingScrollPos[1] = (int)((contentHeight * scrollRatioY) - scrollOffsetY); scrollPending[1] = true; }
                            }
                        } else {
                            if (gestureMode == GestureMode.PAN_MOVE) {
                                double midX = currentTouch0X + (currentTouch1X - currentTouch0X) * 0.5;
                                double midY = currentTouch0Y + (currentTouch1Y - currentTouch0Y) * 0.5;
                                // Removing the current scroll and the starting viewport offset
                                // leaves how far the midpoint has moved since the start. Scrolling
                                // back by that amount makes the text follow the fingers; a 30 px
                                // move to the right lowers the scroll by 30.
                                midX = midX - hScroll.getScrollX() - scrollOffsetX; midY = midY - vScroll.getScrollY() - scrollOffsetY;
                                hScroll.setScrollX((int)(startScrollX - midX));
                                vScroll.setScrollY((int)(startScrollY - midY));
                            }
                        }
                    }
                    // Any move in preview mode is consumed, including single-finger moves, so the
                    // CodeView itself never gets them.
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    if (EditorState.isPreviewVisible()) {
                    // Lifting a finger only ends a pinch, so zooming never moves the cursor.
                    if (pinching) { pinching = false; return true; } }
                    final int pointer2X = (int) event.getX(); final int pointer2Y = (int) event.getY();
                    int dragX = pointer1[0] - pointer2X; if (dragX < 0) { dragX = -dragX; } // abs
                    int dragY = pointer1[1] - pointer2Y; if (dragY < 0) { dragY = -dragY; } // abs
                    // A move of more than 128 px on either axis counts as a drag, and the cursor
                    // stays where it is.
                    if (dragX > 128 || dragY > 128) { return true; } // dragging/gesturing, not clicking.
                    // In edit state 0, tool mode 0 shows the app's own keyboard and sizes the
                    // spacer to it, while tool mode 1 asks for the system keyboard if none is
                    // shown.
                    if (EditorState.getEditState() == 0) {
                        if (EditorState.getToolMode() == 0) {
                            KeyboardLayout.setKeyboardVisible(true);
                            int bottomHeight = KeyboardLayout.getKeyboardHeight() + KeyboardLayout.getRowHeight() - (EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? keyboardButtonWidth : keyboardButtonHeight) - footerHeight;
                            if (QMSHEditor.instance.fullScreen) { bottomHeight += (EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? keyboardButtonWidth : keyboardButtonHeight); }
                            setBottomHeight(bottomHeight);
                        } else {
                            if (EditorState.getToolMode() == 1) {
                                if (!KeyboardLayout.isKeyboardShown()) {
                                    showKeyboardInitial();
                                }
                            }
                        }
                    } else {
                        if (EditorState.getEditState() == 1) {
                            // Edit state 1 takes keyboard focus, repaints the editor area so its
                            // focus marks update, and leaves selection mode so that the tap moves
                            // the cursor.
                            if (EditorState.getEditState() == 1) { editText.requestFocus(); editorArea.invalidate(); }
                            if (selecting) { setSelectionMode(false); }
                        }
                    }
                    // Place the cursor at the touched character.
                    final CodeView view = editText;
                    // Rounds to the nearest character boundary. With offsetX 5 and charWidth 10, x
                    // = 38 gives column 3 and x = 46 gives column 4; the line is truncated, not
                    // rounded.
                    final int column = (int) (((double) event.getX() - view.offsetX) / view.charWidth + 0.5);
                    final int line = (int) (((double) event.getY() - view.offsetY) / view.lineHeight);
                    int newPosition = 0;
                    if (view.styledText != null) {
                        if (line < view.lineCount) {
                            // A tap past a line's end clamps to that end, a tap below the last
                            // line goes to the end of the text, and with no styled text the
                            // position is 0.
                            newPosition = column < view.lineLengths[line] ? view.lineStarts[line] + column : view.lineStarts[line] + view.lineLengths[line];
                        } else {
                            newPosition = view.getLength();
                        }
                    }
                    // If selection mode is still on, as it can be outside edit state 1, this
                    // extends the selection instead of moving the cursor.
                    setCursorPosition(newPosition);
                    editText.invalidate();
                    // The scroll is re-centred only in tool mode 0 and with no selection.
                    if (EditorState.getToolMode() == 0 && !selecting) {
                        scheduleScroll();
                    }
                    return true;
                }
                return false;
            }
        });
        // Loads the first font metrics and gutter size before any text is set.
        resizeEditor();
        // Hands ShortcutState the colour tables, paints and views that depend on the size mode,
        // and stores it as EditorState.valueListenerH.
        EditorState.valueListenerH = new ShortcutState(this, headerColours, editorColours
        , footerColours, backgroundPaint, gutterColours, scrollContent
        , selectionColorPainter, cursorColours, selectionFillPainter, keyButtons, scopePanelColours
        , pfdnButton, scopeButtonColours, scopeButton, panButton, pinchButton);
        // On an orientation change with a keyboard shown, the spacer is resized from the keyboard
        // height for that orientation. The button size is subtracted only outside full screen,
        // matching alignBottomPanel.
        EditorState.orientationListeners = new EditorState.SizeListener() {
            @Override
            public final void onSizeChanged(final int orientation) {
                if (KeyboardLayout.isKeyboardShown()) {
                    int bottomHeight = 0;
                    if (orientation == EditorState.OrientationMode.PORTRAIT) {
                        bottomHeight = KeyboardLayout.getPortraitHeight() + KeyboardLayout.getRowHeight() - (QMSHEditor.instance.fullScreen ? 0 : keyboardButtonWidth)
                        - footerHeight;
                    } else {
                        bottomHeight = KeyboardLayout.getLandscapeHeight() + KeyboardLayout.getRowHeight() - (QMSHEditor.instance.fullScreen ? 0 : keyboardButtonHeight)
                        - footerHeight;
                    } setBottomHeight(bottomHeight);
                }
                // Posted so that re-centring runs after the new layout; it is skipped during a
                // selection so the view does not jump away from it.
                rootLayout.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (selecting) { return; }
                        scheduleScroll();
                    }
                });
            }
        };
        // Starts with empty text. This also resets the scroll, collapses the spacer and puts the
        // cursor at the end of the empty text.
        setSourceText("", true);
    }
    /**
     * Returns null, so a caller can clear the field and use the result in a single expression.
     */
    static TaskStep clearPendingAction(final CodeEditorPanel panel) {
        panel.pendingAction = null;
        return null;
    }
    /**
     * In selection mode, the selection's moving end goes to the same column on the line above the
     * CodeView's cursor line, clamped to that line's end, or to offset 0 from the top line.
     * Otherwise the cursor moves up one line.
     */
    private void moveCursorUp() {
        final CodeView ed = editText;
        if (selecting) {
            if (ed.getCursorLine() > 0) {
                // Keep the column on the previous line, clamped to its length.
                final int column = ed.getCursorColumn();
                final int lineStart = ed.lineStart(ed.getCursorLine() - 1);
                final int lineLength = ed.lineLengths[ed.getCursorLine() - 1] + 1;
                selectionStart = cursorPosition;
                if (lineLength > column) {
                    selectionEnd = lineStart + column;
                } else {
                    selectionEnd = lineStart + lineLength - 1;
                }
                ed.setSelectionRange(selectionStart, selectionEnd);
                return;
            }
            selectionStart = cursorPosition;
            selectionEnd = 0;
            ed.setSelectionRange(selectionStart, selectionEnd);
            return;
        }
        if (cursorLine > 0) {
            final int column = cursorColumn;
            final int lineLength = ed.lineLengths[cursorLine - 1] + 1;
            if (lineLength > column) {
                cursorPosition -= column;
                cursorPosition -= lineLength - column;
                cursorLine--;
            } else {
                cursorPosition -= column;
                cursorPosition--;
                cursorLine--;
                cursorColumn = ed.lineLengths[cursorLine];
            }
            ed.invalidate();
            return;
        }
        // On the top line, Up goes to the start of the text; cursorLine is already 0.
        cursorPosition = 0;
        cursorColumn = 0;
        ed.invalidate();
    }
    /**
     * Mirrors moveCursorUp downwards. The selection end goes to the same column on the next line
     * or to the end of the text, and the cursor steps down, clamped to the next line's length.
     */
    private void moveCursorDown() {
        final CodeView ed = editText;
        if (selecting) {
            if (ed.getCursorLine() < ed.lineCount - 1) {
                final int column = ed.getCursorColumn();
                final int lineStart = ed.lineStart(ed.getCursorLine() + 1);
                final int lineLength = ed.lineLengths[ed.getCursorLine() + 1] + 1;
                selectionStart = cursorPosition;
                if (lineLength > column) {
                    selectionEnd = lineStart + column;
                } else {
                    selectionEnd = lineStart + lineLength - 1;
                }
                ed.setSelectionRange(selectionStart, selectionEnd);
                return;
            }
            selectionStart = cursorPosition;
            selectionEnd = ed.getLength();
            ed.setSelectionRange(selectionStart, selectionEnd);
            return;
        }
        if (cursorLine < ed.lineCount - 1) {
            final int column = cursorColumn;
            int nextLength = ed.lineLengths[cursorLine + 1] + 1;
            if (nextLength > column) {
                cursorPosition += ed.lineLengths[cursorLine] + 1;
                cursorLine++;
            } else {
                cursorPosition += ed.lineLengths[cursorLine] + 1 - column;
                nextLength--;
                cursorPosition += nextLength;
                cursorLine++;
                cursorColumn = nextLength;
            }
            ed.invalidate();
            return;
        }
        // On the last line, Down goes to the end of the text.
        cursorPosition = ed.getLength();
        cursorColumn = ed.lineLengths[cursorLine];
        ed.invalidate();
    }
    /**
     * Steps of 2 from 24 down to 8; the button does nothing at the minimum.
     */
    private void decreaseFontSize() {
        int size = fontSize;
        if (size > minFontSize) {
            size -= 2;
            fontSize = size;
            resizeEditor();
        }
    }
    /**
     * Steps of 2 from 8 up to 24; the button does nothing at the maximum.
     */
    private void increaseFontSize() {
        int size = fontSize;
        if (size < maxFontSize) {
            size += 2;
            fontSize = size;
            resizeEditor();
        }
    }
    /**
     * When pendingCount is positive, a ClearAction is queued and the system keyboard is hidden.
     * Otherwise the clipboard keyboard is shown, the spacer is resized to it, and the cursor is
     * re-centred.
     */
    private void toggleKeyboard() {
        if (pendingCount > 0) {
            pendingAction = new ClearAction(this);
            KeyboardLayout.showClipboard();
            hideKeyboard();
            return;
        }
        KeyboardLayout.showClipboard();
        alignBottomPanel();
        scheduleScroll();
    }
    /**
     * Shows or hides the floating panel; its state survives reloads because the flag is a field.
     */
    private void toggleScopePanel() {
        symbolsVisible = (symbolsVisible == false);
        Layouts.setVisibility(scopePanel, symbolsVisible);
    }
    /**
     * 12 is the size the field starts with, so Ctrl+0 returns to the starting zoom.
     */
    private void resetFontSize() {
        if (fontSize != 12) {
            fontSize = 12;
            resizeEditor();
        }
    }
    /**
     * The popup is built at most once and is shown only if the activity's content view already has
     * a window token. After that the menu and toolbar are hidden and the system keyboard is
     * requested for the CodeView.
     */
    private void showKeyboardInitial() {
        if ((EditorState.getEditState() != 0 || EditorState.getToolMode() == 1) && (EditorState.getEditState() != 1 || EditorState.getEditState() == 1)) {
            if (popup == null) {
                // An invisible full-height popup used to track the system keyboard's size.
                final int keyboardButtonWidth = dpToPx(40.0F);
                final int keyboardButtonHeight = dpToPx(50.0F);
                final int barHeight = dpToPx(15.0F);
                final ColorBar content = new ColorBar(context);
                content.setLayoutParams(newRelativeParams(REL_MATCH_PARENT, REL_MATCH_PARENT));
                content.setBackgroundColor(0);
                popupContent = content;
                // PopupLayoutListener receives the button and bar sizes used in the spacer height
                // sums elsewhere in this class.
                popupContent.getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(this, keyboardButtonWidth, keyboardButtonHeight, barHeight));
                popup = new PopupWindow(QMSHEditor.instance);
                popup.setSoftInputMode(21);
                popup.setInputMethodMode(1);
                // Zero width keeps the popup from covering the editor horizontally.
                popup.setWidth(0);
                popup.setHeight(-1);
                popup.setContentView(popupContent);
                final View contentRoot = QMSHEditor.instance.findViewById(android.R.id.content);
                // showAtLocation needs a window token, which exists only once the content view is
                // attached to a window.
                if (!popup.isShowing() && contentRoot.getWindowToken() != null) {
                    popup.setBackgroundDrawable(new ColorDrawable(0));
                    popup.showAtLocation(contentRoot, 0, 0, 0);
                }
            }
            QMSHEditor.instance.setMenuShown(false);
            QMSHEditor.instance.setToolbarShown(false);
            editText.requestFocus();
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 2);
        }
    }
    /**
     * The gutter width allows one digit per decimal place of the line count, up to 5, plus one and
     * a half padding. With 150 lines, charWidth 10 and padding 30 it is 3 × 10 + 30 + 15 = 75 px.
     */
    private int lineNumberWidth(final int lineCount) {
        // Width of the line-number gutter for the number of digits needed.
        int digits;
        if (lineCount < 10) {
            digits = 1;
        } else if (lineCount < 100) {
            digits = 2;
        } else if (lineCount < 1000) {
            digits = 3;
        } else if (lineCount < 10000) {
            digits = 4;
        } else {
            digits = 5;
        }
        return (int) (charWidth * digits + padding + padding / 2);
    }
    /**
     * Returns the text between the first ':' and the first ';', so "#CURSOR_LINE:12;" gives "12".
     * It returns null if either character is missing or the ';' comes first.
     */
    private static String parseField(final String line) {
        final int a = line.indexOf(":"); final int b = line.indexOf(";");
        final int length = line.length();
        if (a < 0 || a > length || b < 0 || b > length || b <= a) { return null; }
        return line.substring(a + 1, b);
    }
    /**
     * Spacer height is the keyboard height plus one row, minus the orientation's button size and
     * the 15 dp bar, with the button size added back in full screen. For example, 600 + 100 - 40 -
     * 15 = 645 px in portrait.
     */
    final void alignBottomPanel() {
        final int keyboardButtonWidth = QMSHEditor.dpToPx(40.0F);
        final int keyboardButtonHeight = QMSHEditor.dpToPx(50.0F);
        final int barHeight = QMSHEditor.dpToPx(15.0F);
        int bottomHeight = KeyboardLayout.getKeyboardHeight() + KeyboardLayout.getRowHeight() - (EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? keyboardButtonWidth : keyboardButtonHeight)
        - barHeight;
        if (QMSHEditor.instance.fullScreen) { bottomHeight += (EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? keyboardButtonWidth : keyboardButtonHeight); }
        setBottomHeight(bottomHeight);
    }
    /**
     * The gutter height and the cached metrics are read after setTextSize, so they reflect the new
     * size.
     */
    private void resizeEditor() { // Applies the current font size and refreshes the metrics that depend on it.
        // The text is drawn 4 units larger than fontSize, so the default 12 is passed as 16.
        final int fontSize = this.fontSize + 4; editText.setTextSize(fontSize);
        gutterParams.height = editText.contentHeight;
        charWidth = editText.charWidth; lineHeight = editText.lineHeight;
        paddingLeft = editText.getPaddingLeft(); paddingTop = editText.getPaddingTop();
        updateGutterWidth();
    }
    /**
     * The gutter width and the scroller's left margin must change together, or the text would
     * overlap or drift from the numbers.
     */
    final void updateGutterWidth() {
        final int w = lineNumberWidth(editText.lineCount);
        gutterParams.width = w;
        scrollParams.leftMargin = w;
    }
    /**
     * Writes a begin tag, three "#NAME:value;" lines for position, column and line, the source
     * between its own tags, and an end tag. restoreFromText reads exactly this layout.
     */
    public final String serialize() {
        String output = "#CURSOR_POSITION:";
        output += cursorPosition;
        output += ";\n";
        output += "#CURSOR_COLUMN:";
        output += cursorColumn;
        output += ";\n";
        output += "#CURSOR_LINE:";
        output += cursorLine;
        output += ";\n";
        // The begin tag is added in front only after the cursor fields are built.
        output = "#BEGIN_CODE_EDITOR;\n" + output;
        output += "#BEGIN_SOURCE;\n";
        // The source is written as is, so text without a final newline has "#END_SOURCE;" on its
        // last line; restoreFromText finds the tag with indexOf either way.
        output += editText.getText();
        output += "#END_SOURCE;\n";
        output += "#END_CODE_EDITOR;\n";
        return output;
    }
    /**
     * Inserts at cursorPosition and moves the cursor past what was inserted. Tab becomes two
     * spaces, so a tab at column 4 leaves the cursor at column 6.
     */
    public final void insertChar(final char character) {
        switch(character) {
        case '\t':
            final String blank = "  ";
            editText.insertText(cursorPosition, blank);
            cursorPosition += 2;
            cursorColumn += 2;
            break;
        // A newline starts a new line at column 0 and grows the gutter, since the line count and
        // possibly the digit count have changed.
        case '\n':
            editText.insertChar(cursorPosition, '\n');
            cursorPosition += 1;
            cursorLine += 1;
            cursorColumn = 0;
            gutterParams.height = editText.contentHeight;
            updateGutterWidth();
            break;
        default:
            editText.insertChar(cursorPosition, character);
            cursorPosition += 1;
            cursorColumn += 1;
            break;
        }
    }
    /**
     * Offsets outside 0 to the text length are ignored. In selection mode the cursor stays put as
     * the anchor and only the selection end moves.
     */
    public final void setCursorPosition(final int newPosition) {
        if (newPosition < 0 || newPosition > editText.getLength()) {
            return;
        }
        if (selecting) {
            selectionStart = cursorPosition;
            selectionEnd = newPosition;
            editText.setSelectionRange(selectionStart, selectionEnd);
        } else {
            cursorPosition = newPosition;
            // Line and column come from CodeView's line index, so all three cursor fields agree
            // after this call.
            cursorLine = editText.lineForOffset(newPosition);
            cursorColumn = newPosition - editText.lineStart(cursorLine);
        }
    }
    /**
     * Replaces the whole text, highlighted when isShowAnimation is true and plain otherwise,
     * resizes the gutter, and puts the cursor at the end. Callers that want a different cursor
     * overwrite it afterwards.
     */
    final void setSourceText(final String text, final boolean resetPosition) {
        final Stopwatch sw = new Stopwatch((byte) 0);
        EditorState.getSizeMode();
        if (EditorState.isShowAnimation()) {
            editText.setContent(CodeView.highlight(text, scopeEnabled));
        } else {
            editText.setText(text);
        }
        final int lineCount = editText.lineCount;
        final int contentHeight = editText.contentHeight;
        final int gutterWidth = lineNumberWidth(lineCount);
        gutterParams.width = gutterWidth;        gutterParams.height = contentHeight;
        scrollParams.leftMargin = gutterWidth;
        lineNumberView.invalidate();
        // The cursor goes to the end of the new text: the last line, at that line's length.
        cursorPosition = text.length();
        cursorLine = lineCount - 1; cursorColumn = editText.lineLengths[cursorLine];
        // A reset also scrolls to the top-left, collapses the spacer and hides the app's own
        // keyboard if one has been created.
        if (resetPosition) {
            hScroll.setScrollX(0); vScroll.setScrollY(0);
            setBottomHeight(0); if (KeyboardLayout.instance != null) { KeyboardLayout.setKeyboardVisible(false); }
        }
        // Without a reset, an active selection is re-applied to the rebuilt CodeView.
        if (selecting && !resetPosition) {
            editText.setSelectionRange(selectionStart, selectionEnd);
        }
        // The elapsed time of the rebuild is printed with this label.
        sw.stop().printElapsed("CODE-EDITOR-SET-RUNTIME : ");
    }
    public final void setSelectionKeyEnabled(final boolean enabled) {
        // The length check makes this a no-op if the buttons have not been built or index 6 does
        // not exist.
        if (keyButtons != null && keyButtons.length > 6) {
            Layouts.setVisibility(keyButtons[6], enabled);
        }
    }
    /**
     * Returns false and changes nothing unless both editor tags and both source tags are present
     * in order and the saved position fits inside the source.
     */
    public final boolean restoreFromText(final String data) {
        final int cursorDataStart = data.indexOf("#BEGIN_CODE_EDITOR;\n");
        final int cursorDataEnd = data.indexOf("#END_CODE_EDITOR;\n");
        final int length = data.length();
        String cursorData = null;
        if (cursorDataStart >= 0 && cursorDataStart <= length && cursorDataEnd >= 0 && cursorDataEnd <= length
        && cursorDataEnd > cursorDataStart) {
            // 20 is the length of "#BEGIN_CODE_EDITOR;\n", so the block starts just after that
            // tag.
            cursorData = data.substring(cursorDataStart + 20, cursorDataEnd);
        }
        if (cursorData == null || cursorData.length() == 0) { return false; }
        final int textDataStart = cursorData.indexOf("#BEGIN_SOURCE;\n");
        final int textDataEnd = cursorData.indexOf("#END_SOURCE;\n");
        final int mapLength = cursorData.length();
        String textData = null;
        if (textDataStart >= 0 && textDataStart <= mapLength && textDataEnd >= 0 && textDataEnd <= mapLength
        && textDataEnd > textDataStart) {
            // 15 is the length of "#BEGIN_SOURCE;\n".
            textData = cursorData.substring(textDataStart + 15, textDataEnd);
        }
        if (textData == null) { return false; }
        int pos = -1; int line = -1; int column = -1;
        // Only the first three lines are checked, which is where serialize writes the cursor
        // fields; a field that is missing or not a number stays -1.
        final String[] elements = cursorData.split("\n");
        for (int i = 0; i < 3 && i < elements.length; i++) {
            String e = elements[i];
            // Malformed values leave the field at -1.
            if (e.startsWith("#CURSOR_POSITION:")) {
                final String value = parseField(e);
                try { pos = Integer.parseInt(value); } catch (Exception exc) {
                }
            } else if (e.startsWith("#CURSOR_COLUMN:")) {
                final String value = parseField(e);
                try { column = Integer.parseInt(value); } catch (Exception exc) {
                }
            } else if (e.startsWith("#CURSOR_LINE:")) {
                final String value = parseField(e);
                try { line = Integer.parseInt(value); } catch (Exception exc) {
                }
            }
        }
        // Only the position is range-checked; the line and column are taken as read, even if they
        // are -1.
        if (pos < 0 || pos > textData.length()) { return false; }
        // The source is loaded without a reset so the scroll and keyboard stay as they are, and
        // then the saved cursor overwrites the end-of-text cursor that setSourceText set.
        setSourceText(textData, false);
        cursorPosition = pos; cursorColumn = column;
        cursorLine = line;
        scheduleScroll();
        return true;
    }
    /**
     * In edit state 0 the system keyboard is hidden only in tool mode 1, the mode that shows it
     * through showKeyboardInitial.
     */
    public final void hideKeyboard() {
        if (EditorState.getEditState() == 0 && EditorState.getToolMode() != 1) { return;}
        if (EditorState.getEditState() == 1 && EditorState.getEditState() != 1) { return; }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    /**
     * The spacer below the editor area takes exactly this height; the editor area, weighted to 1,
     * shrinks to match.
     */
    public final void setBottomHeight(final int pixels) {
        bottomParams.height = pixels;
        bottomHandle.requestLayout();
    }
    /**
     * Null is ignored, so the internal clipboard and the keyboard's clipboard keep their previous
     * text.
     */
    public final void setClipboard(final String string) {
        if (string != null) { selectedText = string; KeyboardLayout.setClipboardText(selectedText); }
    }
    /**
     * Turning the mode on starts an empty selection at the cursor; turning it off resets both
     * offsets to 0. The CodeView's hasSelection flag is kept equal to selecting.
     */
    public final void setSelectionMode(final boolean mode) {
        selecting = mode;
        editText.hasSelection = mode;
        editText.invalidate();
        if (mode) {// start an empty selection at the cursor
            selectionStart = cursorPosition;
            selectionEnd = cursorPosition;
            editText.setSelectionRange(cursorPosition, cursorPosition);
        } else {
            editText.setSelectionRange(0, 0); selectionEnd = selectionStart = 0;
        }
    }
    /**
     * Used after a flag changes so the text is rebuilt, with highlighting that reflects
     * scopeEnabled. The cursor is saved and restored because setSourceText moves it to the end.
     */
    public final void reloadSource() {
        // Re-applies the current text while keeping the cursor where it was.
        final int cursorPos = cursorPosition;
        final int cursorLin = cursorLine;
        final int cursorCol = cursorColumn;
        setSourceText(editText.getText(), false);
        cursorPosition = cursorPos;
        cursorLine = cursorLin;
        cursorColumn = cursorCol;
    }
    /**
     * Line and column are recomputed from the offset because the text may span several lines, and
     * any selection collapses to the new cursor. The gutter is resized only if a newline was
     * inserted.
     */
    public final void insertText(final String text) {
        editText.insertText(cursorPosition, text);
        cursorPosition += text.length();
        cursorLine = editText.lineForOffset(cursorPosition);
        cursorColumn = cursorPosition - editText.lineStart(cursorLine);
        selectionStart = selectionEnd = cursorPosition;
        editText.setSelectionRange(cursorPosition, cursorPosition);
        if (text.indexOf('\n') >= 0) {
            gutterParams.height = editText.contentHeight;
            updateGutterWidth();
        }
    }
    /**
     * An empty selection is ignored. The deletion runs at once, or after the user confirms in a
     * dialog, and it reads the selection offsets at the time it runs.
     */
    final void deleteSelection(final boolean confirm) {
        if (selectionStart == selectionEnd) { return; }
        final TaskStep action = new TaskStep() {
            @Override
            public final void execute() {
                int selectionStartTemp; int selectionEndTemp;

                // Sorts the ends because the moving end can lie before the anchor; the edit covers
                // the lower offset up to the higher one.
                selectionStartTemp = selectionStart < selectionEnd ? selectionStart : selectionEnd;
                selectionEndTemp = selectionStart > selectionEnd ? selectionStart : selectionEnd;
                // ensure, during deletion, selectionStart < selectionEnd
                editText.applyEdit(selectionStartTemp, selectionEndTemp);
                // Selection mode is switched off first so that setCursorPosition moves the cursor
                // rather than a selection end. It is then switched on again to restart an empty
                // selection at the deletion point.
                setSelectionMode(false);
                setCursorPosition(selectionStartTemp);
                setSelectionMode(true);
                gutterParams.height = editText.contentHeight; updateGutterWidth();
                // In edit state 1 the editor leaves selection mode after a deletion.
                if (EditorState.getEditState() == 1) { setSelectionMode(false); }
            } };
        if (confirm) {
            QMSHEditor.instance.showConfirmDialog("Confirm Selection Deletion", "<b>Note</b>: this action cannot be undone.", "Cancel", "Delete", action);
        } else {
            action.execute();
        }
    }
    /**
     * Sets the offsets and the CodeView's range but not the selecting flag; the Ctrl+A shortcut
     * sets that first.
     */
    public final void selectAll() {
        selectionStart = 0;
        selectionEnd = editText.getLength();
        editText.setSelectionRange(selectionStart, selectionEnd);
    }
    /**
     * In selection mode the moving end shrinks by one, stopping at 0, with the anchor reset to the
     * cursor. Otherwise the cursor steps back one character, wrapping to the end of the previous
     * line. Passing false skips the repaint.
     */
    final void moveCursorLeft(final boolean visible) {
        if (selecting) {
            if (selectionEnd > 0) {            selectionStart = cursorPosition;
                selectionEnd -= 1;
                if (visible) { editText.setSelectionRange(selectionStart, selectionEnd); }
            }
        } else {
            if (cursorColumn > 0) {            cursorPosition -= 1;
                cursorColumn -= 1;
                if (visible) { editText.invalidate(); }
            } else {
                // Stepping back from column 0 skips the newline, so the cursor lands at the
                // previous line's length.
                if (cursorLine > 0) {            cursorPosition -= 1;
                    cursorLine -= 1;
                    cursorColumn = editText.lineLengths[cursorLine];
                    if (visible) { editText.invalidate(); }
                }
            }
        }
    }
    /**
     * Copies and then deletes without a confirmation dialog, so Ctrl+X removes the text at once.
     */
    public final void cutSelection() {
        if (selectionStart == selectionEnd) { return; }
        copySelection();
        deleteSelection(false);
    }
    /**
     * Copies the text between the lower and higher offsets to the internal clipboard and to the
     * keyboard's clipboard.
     */
    public final void copySelection() {
        if (selectionStart == selectionEnd) { return; }
        final int lowerBound = selectionStart < selectionEnd ? selectionStart : selectionEnd;
        final int upperBound = selectionStart > selectionEnd ? selectionStart : selectionEnd;
        selectedText = editText.getTextRange(lowerBound, upperBound);
        KeyboardLayout.setClipboardText(selectedText);
    }
    /**
     * With a non-empty selection, the replacement waits for the user to confirm in a dialog;
     * otherwise the clipboard text is inserted at the cursor straight away.
     */
    public final void pasteSelection() {
        if (selectedText == null || selectedText.length() <= 0) { return; }
        if (selectionStart != selectionEnd) {
            final String pastedText = selectedText;
            final ReplaceAction action = new ReplaceAction(this, pastedText);
            QMSHEditor.instance.showConfirmDialog("Confirm Selection Replace", "<b>Note</b>: this action cannot be undone.", "Cancel", "Replace", action);
        } else {
            insertText(selectedText);
        }
    }
    public final void backspace() {
        if (cursorColumn > 0) {
            editText.applyEdit(cursorPosition - 1, cursorPosition);
            cursorPosition -= 1;
            cursorColumn -= 1;
        } else {
            if (cursorLine > 0) {
                cursorColumn = editText.lineLengths[cursorLine - 1];
                editText.applyEdit(cursorPosition - 1, cursorPosition);
                cursorPosition -= 1;
                cursorLine -= 1;
                gutterParams.height = editText.contentHeight;
                updateGutterWidth();
            }
        }
    }
    /**
     * Posting with no delay runs the centring scroll after the current event and any pending
     * layout.
     */
    public final void scheduleScroll() {
        vScroll.postDelayed(cursorScrollTask, 0L);
    }
    /**
     * Jumps, without smoothing, only on an axis where the cursor lies outside the visible range;
     * the range is estimated in column and line fractions. It does nothing when the content fits
     * the viewport on both axes.
     */
    public final void scrollToCursor() {
        final int pw = hScroll.getWidth(); final int ph = vScroll.getHeight();
        final int cw = editText.contentWidth; final int ch = editText.contentHeight; // only when the content can scroll
        if (cw > pw || ch > ph)
        {
            final double charWidth = this.charWidth; final double lineHeight = this.lineHeight;
            final int paneColumns = editText.maxLineLength; final int paneLines = editText.lineCount;
            final int sx = hScroll.getScrollX(); final int sy = vScroll.getScrollY();
            // Worked example: 100 columns, charWidth 10, scroll 200 and width 400 give a visible
            // range of 20/99 ≈ 0.20 to 60/101 ≈ 0.59, so column 70 (≈ 0.71) triggers a jump to
            // 0.71 of the scroll range.
            double hLower = (double) sx / charWidth / (double) (paneColumns - 1);
            double vLower = (double) sy / lineHeight / (double) (paneLines - 1);
            double hUpper = (double) (sx + pw) / charWidth / (double) (paneColumns + 1);
            double vUpper = (double) (sy + ph) / lineHeight / (double) (paneLines + 1);
            double curX = (double) cursorColumn / (double) (paneColumns - 1);
            double curY = (double) cursorLine / (double) (paneLines - 1);
            boolean autoScrollX = false; boolean autoScrollY = false;
            if (curX < hLower || curX > hUpper) { autoScrollX = true; }
            if (curY < vLower || curY > vUpper) { autoScrollY = true; }
            final double relativeWidth = 0.5 * pw / charWidth / (double) paneColumns;
            // A cursor within half a viewport of the left edge snaps to scroll 0 instead of
            // sitting partly off-centre.
            if (autoScrollX) { if (curX < relativeWidth) { curX = 0.0; } }
            // The last column or line forces a scroll to the far end. A posted task repeats it
            // after layout, when the content size may have grown.
            if (cursorColumn == paneColumns - 1) { curX = 1.0; autoScrollX = true; }
            if (cursorLine == paneLines - 1) { curY = 1.0; autoScrollY = true; }
            if (autoScrollX) { hScroll.setScrollX((int) (curX * (double) (cw - pw))); }
            if (autoScrollY) { vScroll.setScrollY((int) (curY * (double) (ch - ph))); }
            if (autoScrollX && cursorColumn == paneColumns - 1) { hScroll.postDelayed(scrollXTask, 0L); }
            if (autoScrollY && cursorLine == paneLines - 1) { vScroll.postDelayed(scrollYTask, 0L); }
        }
    }
    /**
     * In selection mode the moving end grows by one, up to the text length. Otherwise the cursor
     * steps forward, wrapping from a line's end to column 0 of the next line, and it does not move
     * past the end of the last line.
     */
    final void moveCursorRight() {
        if (selecting) {
            if (selectionEnd < editText.getLength()) {            selectionStart = cursorPosition;
                selectionEnd += 1;
                editText.setSelectionRange(selectionStart, selectionEnd);
            }
        } else {
            final int lineLength = editText.lineLengths[cursorLine];
            if (cursorColumn < lineLength) {            cursorPosition += 1;
                cursorColumn += 1;
                editText.invalidate();
            } else {
                if (cursorLine < editText.lineCount - 1) {            cursorPosition += 1;
                    cursorLine += 1;
                    cursorColumn = 0;
                    editText.invalidate();
                }
            }
        }
    }
    // ══════ END CODE EDITOR PANEL ══════
    static final class GestureMode {
        public static final int PINCH_ZOOM;
        public static final int PAN_MOVE;
        private static final int[] modeValues;
        static {
            PINCH_ZOOM = 1; PAN_MOVE = 2;
            modeValues = new int[] { PINCH_ZOOM, PAN_MOVE };
        }
        protected GestureMode() {
        }
    }
}
