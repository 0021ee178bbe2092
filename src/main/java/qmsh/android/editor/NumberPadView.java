/*
 * Builds a numeric entry panel with a drawn 4x3 key grid, a row of DONE, backspace and close icon
 * buttons, and a scrolling label showing the typed value. One static instance is kept, so open,
 * setActive and isActive act on the most recently constructed view. open loads a starting value
 * and a submit listener. Key taps insert at a tracked cursor into the label's editable buffer.
 * DONE parses that text by the requested value type and, on success, hands the number and raw text
 * to the listener and hides the pad. Theme changes go to a NumberPadThemeListener that shares this
 * view's paints.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

final class NumberPadView extends LinearLayout {

    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    public static int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;

    public static int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Receives the parsed number, boxed as an Integer, Long or Double depending on the value type,
     * together with the exact text the user entered.
     */
    public static interface ValueSubmitListener {
        void onValueSubmitted(Object value, String formatted);
    }

    private int keypadHeight;
    private int panelWidth;
    private int buttonSize;
    private float charWidth;
    private float lineHeight;
    /**
     * Index in textBuffer where taps insert and before which backspace deletes. open sets it to
     * the end of the loaded text, and each insert or delete moves it by one, so it stays within
     * 0..length.
     */
    private int cursorPosition;
    private boolean active = true;
    private KERNEL.ValueType numberType;

    private HorizontalScroller scrollView;
    private ValueSubmitListener callback;
    private Editable textBuffer;

    StyledLabel displayText;

    public BuilderLinearLayout topRow;

    public BuilderLinearLayout bottomRow;

    public ColorBar displayFrame;

    // view-singleton
    private static NumberPadView instance;

    /**
     * Records this view as the static instance used by open, setActive and isActive; a later
     * construction replaces it.
     */
    public NumberPadView(QMSHEditor context) {
        super(context);
        instance = this;
        build(context);
    }

    public static int vertical = LinearLayout.VERTICAL;

    public static int horizontal = LinearLayout.HORIZONTAL;

    public static int matchSpan = LinearLayout.LayoutParams.MATCH_PARENT;

    public static int wrapSpan = LinearLayout.LayoutParams.WRAP_CONTENT;

    public static int unitValue = 1;

    public static int bottomGravity = 80;

    public static int topGravity = 48;

    public static int centerVertical = 16;

    public static int leftGravity = 3;

    public static int centerGravity = 17;

    private static void printLine(String message) {
        System.out.println(message);
    }

    public static int rightGravity = 5;

    /**
     * Only the left margin is set, to spacing, which is how the icon buttons get their gap from
     * one another.
     */
    private static LinearLayout.LayoutParams makeLinearParams(int width, int height, float weight, int spacing) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.weight = weight;
        params.setMargins(spacing, 0, 0, 0);
        return params;
    }

    private static RelativeLayout.LayoutParams makeRelativeParams(int width, int height, int bottomMargin, int... rules) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        for (int rule : rules) layoutParams.addRule(rule);
        return layoutParams;
    }

    /**
     * Precondition: a view must have been constructed, or instance is null. Replaces the whole
     * buffer with initialValue and puts the cursor after it, so "12.5" leaves cursorPosition at 4.
     * It does not show the pad; that takes a separate setActive(true).
     */
    public static void open(KERNEL.ValueType valueType, String initialValue, ValueSubmitListener listener) {
        NumberPadView view = NumberPadView.instance;
        view.callback = listener;
        view.numberType = valueType;
        view.textBuffer.replace(0, view.textBuffer.length(), initialValue);
        NumberPadView.instance.cursorPosition = initialValue.length();
    }

    private void build(final QMSHEditor context) {
        // Rows run from top to bottom, and this row-major order fixes both the chars array and the
        // bounds index p used for hit-testing.
        final char[][] characterMap = {
            { '7', '8', '9'},
            { '4', '5', '6'},
            { '1', '2', '3'},
            { '0', '.', '-'},
        };

        final int keyMargin = QMSHEditor.dpToPx(6.0F);
        final int keyWidth;
        final int keyHeight;
        if(KeyboardLayout.largeText) {
            keyWidth = QMSHEditor.dpToPx(8 + 48);
            keyHeight = QMSHEditor.dpToPx(8 + 36);
        }
        else {
            keyWidth = QMSHEditor.dpToPx(48);
            keyHeight = QMSHEditor.dpToPx(36);
        }
        final int keyRadius = QMSHEditor.dpToPx(4.0F);
        buttonSize = QMSHEditor.dpToPx(40.0F);
        // Four key rows plus a margin above and below. With keyHeight 36 px and keyMargin 6 px
        // this is 4*36 + 2*6 = 156 px.
        keypadHeight = keyHeight * 4 + keyMargin * 2;
        // Each of the three columns gets keyWidth plus 2, plus the two side margins. With keyWidth
        // 48 this is 50*3 + 12 = 162 px.
        panelWidth = (keyWidth + 2) * 3 + keyMargin * 2;
        int menuPadding = QMSHEditor.dpToPx(10.0F);

        // Theme index from the 1-based size mode, the same mapping the theme listener uses later.
        // It indexes every color table and keyShaders, which has three entries.
        int theme = EditorState.getSizeMode() - 1;

        setLayoutParams(makeRelativeParams(panelWidth, wrapSpan, buttonSize, 14, 12));
        setOrientation(vertical);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(KeyboardLayout.themeBackgroundColors[theme]);

        // DISPLAY-FRAME
        ColorBar frame = new ColorBar(context);
        frame.setLayoutParams(makeRelativeParams(matchSpan, matchSpan, 0, new int[0]));
        displayFrame = frame.clearPadding();
        displayFrame.setBackgroundColor(KeyboardLayout.themeShiftColors[theme]);

        // TOP-ROW
        BuilderLinearLayout top = new BuilderLinearLayout(context);
        // Its bottom margin equals the pad's own margin plus keypadHeight, the pad's height, so
        // with the same rules this row stacks directly over the keypad. bottomRow adds one more
        // buttonSize to stack over this row.
        top.setLayoutParams(makeRelativeParams(panelWidth, buttonSize, keypadHeight + buttonSize, 14, 12));
        topRow = top.withPadding(0);
        topRow.setOrientation(horizontal);
        topRow.setBackgroundColor(KeyboardLayout.themeRowColors[theme]);

        // BOTTOM-ROW
        BuilderLinearLayout bottom = new BuilderLinearLayout(context);
        bottom.setLayoutParams(makeRelativeParams(panelWidth, buttonSize, keypadHeight + buttonSize + buttonSize, 14, 12));
        bottomRow = bottom.withPadding(0);
        bottomRow.setOrientation(horizontal);
        bottomRow.setBackgroundColor(KeyboardLayout.themeBackgroundColors[theme]);

        // One key shader per theme. Each gradient runs vertically over a single key row's span,
        // from keyMargin to keyMargin + keyHeight, between that theme's two gradient colors.
        final GradientShader[] keyShaders = new GradientShader[3];
        for(int s = 0; s < 3; s++) {
            keyShaders[s] = new GradientShader(0.0, keyMargin, 0.0, keyMargin + keyHeight, KeyboardLayout.keyGradientColors[s][0], KeyboardLayout.keyGradientColors[s][1], GradientShader.REPEAT_TILE);
        }

        final StyledPaint keyPaint = new StyledPaint();
        keyPaint.setAntiAlias(true);
        keyPaint.setStyle(StyledPaint.fillStyle);
        // keyPaint and labelPaint are shared with the theme listener, which changes this shader
        // and the label color in place.
        keyPaint.setShader(keyShaders[theme]);

        final int textSize = QMSHEditor.dpToPx(KeyboardLayout.largeText ? 16.0F : 14.0F);

        final StyledPaint labelPaint = new StyledPaint().withAntiAlias(true).withStyle(StyledPaint.fillStyle).withAlign(StyledPaint.centerAlign).withTextSize(textSize).withColor(KeyboardLayout.themeTextColors[theme]);

        // build keys
        final int keyCount = 0
            + characterMap[0].length
            + characterMap[1].length
            + characterMap[2].length
            + characterMap[3].length
        ;
        // Left, top, right and bottom of each key, indexed like chars. They are filled during
        // draw, so the click handler hit-tests against the last drawn layout.
        final float[] bounds1 = new float[keyCount];
        final float[] bounds2 = new float[keyCount];
        final float[] bounds3 = new float[keyCount];
        final float[] bounds4 = new float[keyCount];
        final char[] chars = new char[keyCount];

        for(int l = 0, j = 0; l < 4; l++) {
            for(int k = 0; k < characterMap[l].length; k++) {
                chars[j++] = characterMap[l][k];
            }
        }

        // KEYPAD
        final ColorBar keypad = new ColorBar(context) {
            @Override public final void draw(Canvas canvas) {
                long m = System.currentTimeMillis();
                super.draw(canvas);

                canvas.getWidth();
                canvas.getHeight();
                for(int j = 0, p = 0; j < characterMap.length; j++) {
                    char[] keyRow = characterMap[j];
                    int s = keyRow.length;
                    for(int q = 0; q < s; q++) {
                        // Columns step by keyWidth + 2, with a 1 px inset. With keyWidth 48,
                        // keyMargin 6 and keyHeight 36, column 1 spans 57..105 and row 0 spans
                        // 7..41.
                        bounds1[p] = (keyWidth + 2) * q + keyMargin + 1;
                        bounds2[p] = keyHeight * j + keyMargin + 1;
                        bounds3[p] = (keyWidth + 2) * q + keyMargin + 1 + keyWidth;
                        bounds4[p] = keyMargin + keyHeight * j + keyHeight - 1;
                        Layouts.drawRoundedRect(canvas, (int)bounds1[p], (int)bounds2[p], (int)bounds3[p], (int)bounds4[p], keyRadius, keyPaint);
                        // drawText's y is the baseline, so the center is pushed down by a fraction
                        // of the text size to place the glyph roughly mid-key.
                        canvas.drawText(keyRow, q, 1, (bounds1[p] + bounds3[p]) * 0.5F, (bounds2[p] + bounds4[p]) * 0.5F + textSize * 0.3675F, labelPaint);
                        p++;
                    }
                }
                printLine("RENDER-TIME : MONO-VIEW NUMBER-PAD : " + (System.currentTimeMillis() - m) + " ms");
            }
        };
        keypad.setLayoutParams(makeLinearParams(matchParent, keypadHeight, 0, 0));
        keypad.clearPadding().setBackgroundColor(0x808080);
        // Last touch position, written by the touch listener and read by the click listener,
        // because onClick receives no coordinates.
        final float[] drag = new float[2];
        final float[] dragStart = new float[2];
        keypad.setOnTouchListener(new OnTouchListener() {
            @Override public final boolean onTouch(View view, MotionEvent event) {
                drag[0] = event.getX();
                drag[1] = event.getY();
                if(event.getAction() == MotionEvent.ACTION_DOWN) { // INITIAL-TOUCH
                    dragStart[0] = drag[0];
                    dragStart[1] = drag[1];
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still fires onClick.
                return false;
            }
        });
        keypad.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View view) {
                float k = drag[0];
                float l = drag[1];
                int i = -1;
                // The first rectangle containing the point wins, with inclusive edges. A point in
                // the 2 px gaps between keys matches none, which leaves i at -1 so nothing is
                // typed.
                for(int j = 0; j < keyCount; j++) {
                    if(k >= bounds1[j] && k <= bounds3[j] && l >= bounds2[j] && l <= bounds4[j]) {
                        i = j;
                        break;
                    }
                }
                if(i >= 0) {
                    if(EditorState.isPickModeActive()) {
                        QMSHEditor.instance.playClick();
                    }
                    // Inserts at the cursor and advances it: buffer "12" with cursor 2 and key '5'
                    // becomes "125" with cursor 3. Characters are not validated here; malformed
                    // text such as "1-." only fails later, when DONE parses it.
                    textBuffer.insert(cursorPosition, String.valueOf(chars[i]));
                    cursorPosition++;

                    displayText.invalidate();
                    displayText.requestLayout();
                }
            }
        });
        addView(keypad);

        // DONE, BACKSPACE, CLOSE
        final String[] texts = new String[] { "DONE", "<-", "X" };
        String[] tooltips = new String[] { "APPLY-CHANGES", "DELETE (BACKSPACE)", "CLOSE (CANCEL-EDIT)" };
        final ImageBuilder[] imageViews = new ImageBuilder[3];
        PathDrawable[] paths = new PathDrawable[] { KeyboardLayout.createKeyIcon(5), KeyboardLayout.createKeyIcon(3), KeyboardLayout.createKeyIcon(4) };

        BuilderLinearLayout layout = topRow;
        ColorBar spacer = new ColorBar(context);
        // A zero-width spacer with weight 1 takes the free space, pushing the three buttons to the
        // right end of topRow.
        spacer.setLayoutParams(makeLinearParams(0, 0, 1.0F, 0));
        layout.addView(spacer);
        ImageBuilder imageView;

        for(int n = 0; n < 3; n++) {
            // A final copy is needed so each anonymous listener captures its own button index.
            final int index = n;
            imageView = new ImageBuilder(context);
            imageView.setLayoutParams(makeLinearParams(buttonSize, buttonSize, (0), keyMargin));
            imageView = imageView.withoutPadding();
            imageView.setBackgroundColor(0);
            imageView.setImageDrawable(paths[n]);
            imageViews[n] = imageView;
            imageView.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View view) {
                    if(EditorState.isPickModeActive()) {
                        QMSHEditor.instance.playClick();
                    }
                    if(index == 0) { // parse and apply the entered value
                        // The label's text is the buffer itself, so this is exactly what was
                        // typed. Blank or whitespace-only text is refused before any parsing.
                        String quoteString = displayText.getText().toString();
                        if(quoteString == null || quoteString.trim().length() == 0) {
                            QMSHEditor.instance.showError("Error - attempting to set undefined value.");
                            return;
                        }

                        String messageString;
                        Number number = null;
                        // Each parsed type presets its error message and clears it only when
                        // parsing succeeds, so a failure leaves number null. With INT, "7" yields
                        // 7, while "7.5" throws and keeps the integer message. Types other than
                        // DBL, LNG and INT run no parser.
                        switch(numberType) {
                            case DBL: {
                                messageString = "Error - decimal number expected.";
                                try {
                                    number = Double.parseDouble(quoteString);
                                    messageString = null;
                                }
                                catch(Exception ex) {
                                }
                                break;
                            }
                            case LNG: {
                                messageString = "Error - long integer number expected.";
                                try {
                                    number = Long.parseLong(quoteString);
                                    messageString = null;
                                }
                                catch(Exception ex) {
                                }
                                break;
                            }
                            case INT: {
                                messageString = "Error - integer number expected.";
                                try {
                                    number = Integer.parseInt(quoteString);
                                    messageString = null;
                                }
                                catch(Exception ex) {
                                }
                                break;
                            }
                            default: {
                                messageString = null;
                                break;
                            }
                        }
                        // Success is judged by number alone. The listener, if one is set, gets the
                        // boxed number and the raw text, and then the pad hides itself.
                        if(number != null) {
                            if(callback != null) {
                                callback.onValueSubmitted(number, quoteString);
                            }
                            NumberPadView.setActive(false);
                            return;
                        }
                        QMSHEditor.instance.showError(messageString);
                        return;
                    }
                    if(index == 1) { // remove character before cursor
                        if(cursorPosition > 0) {
                            textBuffer.delete(cursorPosition - 1, cursorPosition);
                            cursorPosition--;
                            displayText.invalidate();
                        }
                        return;
                    }
                    // Close hides the pad without calling the listener and leaves the buffer as it
                    // is.
                    if(index == 2) { // deactivate number-pad
                        NumberPadView.setActive(false);
                    }
                }
            });
            layout.addView(imageView);
        }

        // DISPLAY-TEXT
        LinearLayout.LayoutParams params = makeLinearParams(wrapContent, matchParent, (0), 0);

        StyledLabel styledLabel = new StyledLabel(context);
        styledLabel.setLayoutParams(params);
        styledLabel = styledLabel.withPadding(menuPadding, 0, menuPadding, 0);
        styledLabel.setGravity(rightGravity | centerVertical);
        styledLabel.setTypeface(Typeface.MONOSPACE);
        styledLabel = styledLabel.withTextSize(14);
        styledLabel.setTextColor(KeyboardLayout.themeLabelColors[theme]);
        displayText = styledLabel;
        displayText.setSingleLine();
        // EDITABLE makes getText return an Editable, which the cast below depends on. "0.0" shows
        // only until open replaces it.
        displayText.setText("0.0", TextView.BufferType.EDITABLE);
        textBuffer = (Editable)displayText.getText();
        charWidth = displayText.getPaint().measureText("A");
        lineHeight = displayText.getLineHeight();

        HorizontalScroller horizontalScroller = new HorizontalScroller(context);
        horizontalScroller.setLayoutParams(makeLinearParams(matchParent, matchParent, (0), 0));
        int scrollPadding = menuPadding / 2;
        horizontalScroller = horizontalScroller.setHorizontalPadding(scrollPadding, scrollPadding);
        horizontalScroller.setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the right-gravity label sit against the right edge while it is
        // shorter than the scroller; longer text scrolls horizontally.
        horizontalScroller.setFillViewport(true);
        scrollView = horizontalScroller;
        scrollView.addView(displayText);
        bottomRow.addView(scrollView);

        // PREVENT-CLICK-THROUGH
        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        setOnTouchListener(onTouchListener);
        displayFrame.setOnTouchListener(onTouchListener);
        topRow.setOnTouchListener(onTouchListener);
        bottomRow.setOnTouchListener(onTouchListener);

        // valueListenerJ is the pad's own theme slot in EditorState.
        EditorState.valueListenerJ = new NumberPadThemeListener(this, keyPaint, keyShaders, labelPaint, keypad, imageViews);
    }

    /**
     * Shows or hides the pad together with the frame and both rows, which build does not add as
     * children of this view. It also records the state that isActive reports.
     */
    public static void setActive(boolean value) {
        NumberPadView.instance.active = value;
        Layouts.setVisibility(NumberPadView.instance, value);
        Layouts.setVisibility(NumberPadView.instance.topRow, value);
        Layouts.setVisibility(NumberPadView.instance.bottomRow, value);
        Layouts.setVisibility(NumberPadView.instance.displayFrame, value);
    }

    public static boolean isActive() {
        return NumberPadView.instance.active;
    }
}
