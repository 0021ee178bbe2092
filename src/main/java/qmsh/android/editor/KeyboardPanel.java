/*
 * Builds a custom on-screen keyboard for editing one line of text and exposes it through the
 * static instance set by the constructor. The constructor must run before openEditor,
 * setKeyboardVisible or isKeyboardVisible, because those read instance. openEditor loads the text
 * and a submit callback. The key canvas works out each key's bounds while drawing, and its click
 * listener hit-tests the last touch against those bounds to insert a character at cursorPosition.
 * The action row moves the cursor, toggles shift, deletes, submits or cancels. The text field
 * draws a caret from cursorPosition times a fixed monospace character width.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Uses a vertical LinearLayout. buildLayout adds only the key canvas to this panel; buttonRow,
 * editRow and previewView are separate views that are built and shown or hidden alongside it.
 */
final class KeyboardPanel extends LinearLayout
{
	public BuilderLinearLayout buttonRow, editRow;
	public ColorBar previewView;
	StyledLabel textField;
	private HorizontalScroller scrollPanel;
	private OnSubmitListener listener;
	/**
	 * shiftActive picks which of the two character tables is drawn and inserted; keyboardVisible
	 * mirrors the last value passed to setKeyboardVisible.
	 */
	private boolean keyboardVisible = true, shiftActive = false;
	private Editable editable;
	/**
	 * Index into editable where the next character goes, kept between 0 and editable.length() by
	 * the action buttons; the text field's touch handler sets it from a touch position.
	 */
	private int cursorPosition;
	/**
	 * Set once in buildLayout from the text field's paint; the caret position depends on every
	 * character having this same width.
	 */
	private float charWidth, lineHeight;
	/**
	 * Written by buildLayout, so each new panel replaces the values left by the previous one.
	 */
	private static int keyHeight, boardHeight;

	public interface OnSubmitListener {
		public void onSubmit(String value);
	}

	public KeyboardPanel(QMSHEditor activity) {
		super(activity);
		// Any later construction replaces this static reference, so the static methods always act
		// on the most recently built panel.
		instance = this;
		buildLayout(activity);
	}

	private static LinearLayout.LayoutParams createLinearParams(int width, int height, float weight, int startMargin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.weight = weight;
		params.setMargins(startMargin, 0, 0, 0);
		return params;
	}

	private static RelativeLayout.LayoutParams createRelativeParams(int width, int height, int bottomMargin, int... rules) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, bottomMargin);
		for (int i = 0; i < rules.length; i++) {
			params.addRule(rules[i]);
		}
		return params;
	}

	/**
	 * Replaces the whole buffer with content and places the cursor after its last character, so
	 * "abc" gives cursorPosition 3. Throws if no panel has been constructed yet.
	 */
	public static void openEditor(String content, OnSubmitListener callback) {
		KeyboardPanel panel = instance;
		panel.listener = callback;
		Editable text = panel.editable;
		text.replace(0, text.length(), content);
		instance.cursorPosition = content.length();
	}

	private void buildLayout(QMSHEditor activity) {
		// Both tables have rows of 11, 11, 10 and 10 keys (42 in total) and match position by
		// position, so one key index finds the lowercase or uppercase character.
		char[][] lowercaseRows = {{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'},
			{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', ','},
			{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '_'},
			{'(', 'z', 'x', 'c', 'v', 'b', 'n', 'm', ')', ' '}};

		char[][] uppercaseRows = {{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'},
			{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', ','},
			{'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '_'},
			{'(', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', ')', ' '}};

		int edgePadding = QMSHEditor.dpToPx(6);
		int maxKeyWidth = QMSHEditor.dpToPx(31);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenhHeight = metrics.heightPixels;
		int gapSpace = 12;
		// Key width example, assuming dpToPx(6)=18 and dpToPx(31)=93. A 1080 px screen gives
		// (1080-36-12)/11 = 93.8. The difference from 93 is -0.8, so the 93 px default stays and
		// rows are 36 dp tall. A 1440 px screen gives 126.5, a difference of -33.5, so keys become
		// 126 px wide and rows 44 dp tall.
		double availableWidth = (screenWidth - edgePadding * 2 - gapSpace);
		double keyWidthRatio = availableWidth / 11;
		double keyDiff = maxKeyWidth - keyWidthRatio;
		double baseKeyWidth = maxKeyWidth;
		int gapOffset = 0;
		// fall back to screen-fitted keys when the default width is noticeably off
		if (keyDiff > 4.0 || keyDiff < -4.0)
		{
			baseKeyWidth = keyWidthRatio;
			gapOffset = 4 * 2;
		}
		int keyWidth = (int) baseKeyWidth;
		int keyMargin = gapOffset + 36;
		int rowHeight = QMSHEditor.dpToPx(keyMargin);
		int cornerRadius = QMSHEditor.dpToPx(4);
		int keyHeight = QMSHEditor.dpToPx(40);
		KeyboardPanel.keyHeight = keyHeight;
		// Board height is four rows plus top and bottom edge padding plus an extra strip of
		// padding, which draw later fills with backgroundPaint.
		int boardHeight = rowHeight * 4 + edgePadding * 2;
		int padding = QMSHEditor.dpToPx(10);
		boardHeight += padding;
		KeyboardPanel.boardHeight = boardHeight;
		// Size mode is 1-based and every theme array here is indexed from 0. Only three shaders
		// exist, so the index must be 0, 1 or 2.
		final int size = EditorState.getSizeMode() - 1;
		StyledPaint bottomPaint = new StyledPaint();
		bottomPaint.setAntiAlias(false);
		bottomPaint.setStyle(StyledPaint.fillStyle);
		final StyledPaint backgroundPaint = bottomPaint.withColor(KeyboardLayout.themeKeyColors[size]);
		RelativeLayout.LayoutParams fullParams = createRelativeParams(matchParent, wrapContent, 0, RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams(fullParams);
		setOrientation(verticalOrientation);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(KeyboardLayout.themeBackgroundColors[size]);
		ColorBar preview = new ColorBar(activity);
		preview.setLayoutParams(createRelativeParams(matchParent, matchParent, 0));
		preview = preview.clearPadding();
		preview.setBackgroundColor(KeyboardLayout.themeShiftColors[size]);
		this.previewView = preview;
		BuilderLinearLayout actionRow = new BuilderLinearLayout(activity);
		// The bottom margin of boardHeight puts the action row directly above the key board.
		actionRow.setLayoutParams(createRelativeParams(matchParent, keyHeight, boardHeight, RelativeLayout.ALIGN_PARENT_BOTTOM));
		actionRow = actionRow.withPadding(0);
		actionRow.setOrientation(horizontalOrientation);
		actionRow.setBackgroundColor(KeyboardLayout.themeRowColors[size]);
		this.buttonRow = actionRow;
		BuilderLinearLayout keyRow = new BuilderLinearLayout(activity);
		// The edit row's bottom margin adds one more keyHeight, so it sits above the action row.
		keyRow.setLayoutParams(createRelativeParams(matchParent, keyHeight, boardHeight + keyHeight, RelativeLayout.ALIGN_PARENT_BOTTOM));
		keyRow = keyRow.withPadding(0);
		keyRow.setOrientation(horizontalOrientation);
		keyRow.setBackgroundColor(KeyboardLayout.themeBackgroundColors[size]);
		this.editRow = keyRow;
		final GradientShader[] shaders = new GradientShader[3];
		for (int index = 0; index < 3; index++) {
			// Each gradient spans exactly one row height, from edgePadding to
			// edgePadding+rowHeight, and uses REPEAT_TILE mode, so every key row repeats the same
			// shading.
			shaders[index] = new GradientShader(0.0, (double) edgePadding, 0.0, edgePadding + rowHeight, KeyboardLayout.keyGradientColors[index][0], KeyboardLayout.keyGradientColors[index][1], GradientShader.REPEAT_TILE);
		}
		final StyledPaint keyPaint = new StyledPaint();
		keyPaint.setAntiAlias(true);
		keyPaint.setStyle(StyledPaint.fillStyle);
		keyPaint.setShader(shaders[size]);
		int textSizeDp = QMSHEditor.dpToPx(KeyboardLayout.largeText ? 16 : 14);
		StyledPaint labelPaint = new StyledPaint();
		labelPaint.setAntiAlias(true);
		labelPaint.setStyle(StyledPaint.fillStyle);
		labelPaint.setTextAlign(StyledPaint.centerAlign);
		labelPaint.setTextSize(textSizeDp);
		final StyledPaint textPaint = labelPaint.withColor(KeyboardLayout.themeTextColors[size]);
		int keyCount = 0;
		for (int index = 0; index < 4; index++) {
			keyCount += lowercaseRows[index].length;
		}
		// Key bounds stay zero until the first draw fills them, so hit-testing gives meaningful
		// results only after the board has been drawn once.
		final float[] keyLeft = new float[keyCount];
		final float[] keyTop = new float[keyCount];
		final float[] keyBottom = new float[keyCount];
		final float[] keyRight = new float[keyCount];
		final char[] lowercaseKeys = new char[keyCount];
		final char[] uppercaseKeys = new char[keyCount];
		final int textSize = textSizeDp;
		final int padding2 = padding;
		int index2 = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < lowercaseRows[row].length; col++) {
				lowercaseKeys[index2++] = lowercaseRows[row][col];
			}
		}
		int index3 = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < uppercaseRows[row].length; col++) {
				uppercaseKeys[index3++] = uppercaseRows[row][col];
			}
		}
		final int totalKeys = keyCount;
		final ColorBar keyboard = new ColorBar(activity) {
			@Override
			public final void draw(Canvas canvas) {
				long renderTime = System.currentTimeMillis();
				super.draw(canvas);
				int fullWidth = canvas.getWidth();
				int fullHeight = canvas.getHeight();
				int keyIndex = 0;
				for (int row = 0; row < lowercaseRows.length; row++) {
					int count = lowercaseRows[row].length;
					// Centres each row. With fullWidth 1080, keyWidth 93 and edgePadding 18, an
					// 11-key row gives (1080-95*11-36)/2 = -0.5. The 10-key last row gives 47, and
					// subtracting half a key width leaves 0.5.
					float offsetX = (fullWidth - (keyWidth + 2) * count - edgePadding * 2) * 0.5F;
					// the last row's final key is double width, so that row is centred accordingly
					if (row == lowercaseRows.length - 1) {
						offsetX -= keyWidth * 0.5F;
					}
					for (int col = 0; col < count; col++)
					{
						int localIndex = keyIndex;
						// Keys sit keyWidth+2 apart and are inset by 1 px, leaving a gap between
						// neighbours that no key covers.
						keyLeft[localIndex] = edgePadding + offsetX + (keyWidth + 2) * col + 1;
						keyTop[keyIndex] = edgePadding + rowHeight * row + 1;
						keyRight[keyIndex] = edgePadding + offsetX + (keyWidth + 2) * col + 1 + keyWidth;
						if (row == lowercaseRows.length - 1 && col == count - 1)
							keyRight[keyIndex] += keyWidth;
						keyBottom[keyIndex] = rowHeight * row + rowHeight - 1 + edgePadding;
						Layouts.drawRoundedRect(canvas, (int) keyLeft[keyIndex], (int) keyTop[keyIndex], (int) keyRight[keyIndex], (int) keyBottom[keyIndex], cornerRadius, keyPaint);
						keyIndex++;
					}
				}
				if (!shiftActive)
					for (int letter = 0; letter < totalKeys; letter++) {
						// Each label is centred horizontally on its key, and its baseline is
						// placed below the key's vertical centre by a fixed fraction of the text
						// size.
						canvas.drawText(lowercaseKeys, letter, 1, (keyLeft[letter] + keyRight[letter]) * 0.5F, (keyTop[letter] + keyBottom[letter]) * 0.5F + textSize * 0.3675F, textPaint);
					}
				else
					for (int letter = 0; letter < totalKeys; letter++) {
						canvas.drawText(uppercaseKeys, letter, 1, (keyLeft[letter] + keyRight[letter]) * 0.5F, (keyTop[letter] + keyBottom[letter]) * 0.5F + textSize * 0.3675F, textPaint);
					}
				// Fills the extra padding strip at the bottom of the board that was added to
				// boardHeight.
				canvas.drawRect(0, fullHeight - padding2, fullWidth, fullHeight, backgroundPaint);
				System.out.println("RENDER-TIME : MONO-VIEW FIELD-BOARD : " + (System.currentTimeMillis() - renderTime) + " ms");
			}
		};
		keyboard.setLayoutParams(createLinearParams(matchParentWidth, boardHeight, 0, 0));
		keyboard.clearPadding().setBackgroundColor(0x808080);
		final float[] lastTouchPosition = new float[2];
		final float[] lastDownPosition  = new float[2];
		// Returns false so the view still handles the gesture and fires its click listener. The
		// last coordinates stored here, normally from the final touch event before the click, are
		// what onClick hit-tests.
		keyboard.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event)
			{
				lastTouchPosition[0] = event.getX();
				lastTouchPosition[1] = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastDownPosition[0] = lastTouchPosition[0];
					lastDownPosition[1] = lastTouchPosition[1];
				}
				return false;
			}
		});
		keyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view)
			{
				int index = -1;
				float touchX = lastTouchPosition[0];
				float touchY = lastTouchPosition[1];
				
				// The first key whose bounds contain the touch wins. A touch in a gap between keys
				// leaves index at -1, and nothing is inserted.
				for (int key = 0; key < totalKeys; key++) {
					if (touchX >= keyLeft[key] && touchX <= keyRight[key] && touchY >= keyTop[key] && touchY <= keyBottom[key]) {
						index = key;
						break;
					}
				}
				
				if (index >= 0)
				{
					if (EditorState.isPickModeActive())
					{
						QMSHEditor.instance.playClick();
					}
					char newChar;
					if (shiftActive) {
						newChar = uppercaseKeys[index];
					} else {
						newChar = lowercaseKeys[index];
					}
					
					// The character goes in at the cursor and the cursor moves past it, so
					// repeated taps append in order.
					editable.insert(cursorPosition, String.valueOf(newChar));
					cursorPosition++;
					textField.invalidate();
					textField.requestLayout();
				}
			}
		});
		addView(keyboard);
		String[] actionNames = {"<", ">", "A", "DONE", "<-", "X"};
		final String[] actionLabels = {"CURSOR_LEFT", "CURSOR_RIGHT", "TOGGLE-CAPITALISE", "APPLY-CHANGES", "DELETE (BACKSPACE)", "CLOSE (CANCEL-EDIT)"};
		final ImageBuilder[] actionButtons = new ImageBuilder[6];
		PathDrawable[] iconDrawables = {KeyboardLayout.createKeyIcon(6), KeyboardLayout.createKeyIcon(7), KeyboardLayout.createKeyIcon(2), KeyboardLayout.createKeyIcon(5), KeyboardLayout.createKeyIcon(3), KeyboardLayout.createKeyIcon(4)};
		for (int actionIndex = 0; actionIndex < 6; actionIndex++) {
			// The last two buttons (delete and cancel) get an extra left margin of two edge
			// paddings.
			int marginStart = actionIndex > 3 ? edgePadding * 2 : 0;
			ImageBuilder button = new ImageBuilder(activity);
			button.setLayoutParams(createLinearParams(keyHeight, keyHeight, 0, marginStart));
			final ImageBuilder actionButton = button.withoutPadding();
			actionButton.setBackgroundColor(0x00000000);
			actionButton.setImageDrawable(iconDrawables[actionIndex]);
			actionButtons[actionIndex] = actionButton;
			final int buttonIndex = actionIndex;
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					if (EditorState.isPickModeActive()) {
						QMSHEditor.instance.playClick();
					}
					if (buttonIndex == 0) {
						// Cursor moves are clamped to the buffer, so the cursor stays between 0
						// and editable.length().
						if (cursorPosition > 0) {
							cursorPosition--;
							textField.invalidate();
						}
					} else if (buttonIndex == 1) {
						if (cursorPosition < editable.length()) {
							cursorPosition++;
							textField.invalidate();
						}
					} else if (buttonIndex == 2) {
						shiftActive = !shiftActive;
						// The shift button's background shows the state, using the active or
						// inactive theme colour for the current size mode.
						actionButton.setBackgroundColor((shiftActive ? KeyboardLayout.themeActiveColors : KeyboardLayout.themeInactiveColors)[EditorState.getSizeMode() - 1]);
						keyboard.invalidate();
					} else if (buttonIndex == 3) {
						String text = textField.getText().toString();
						// Text that is empty or only whitespace is rejected with an error and the
						// panel stays open. Otherwise the callback runs first and then the panel
						// is hidden.
						if (text != null && text.trim().length() != 0) {
						    if (listener != null) {
								listener.onSubmit(text);
							}
							KeyboardPanel.setKeyboardVisible(false);
						} else {
							QMSHEditor.instance.showError("Error - attempting to set empty string.");
						}
					} else if (buttonIndex == 4) {
						if (cursorPosition > 0) {
							// Removes the character just before the cursor; this does nothing when
							// the cursor is at 0.
							editable.delete(cursorPosition - 1, cursorPosition);
							cursorPosition--;
							textField.invalidate();
						}
					} else if (buttonIndex == 5) {
						// Cancel hides the panel without calling the listener and keeps the edited
						// text in the buffer.
						KeyboardPanel.setKeyboardVisible(false);
					}
				}
			});
			buttonRow.addView(actionButton);
			// A weighted spacer after the third button pushes the remaining three buttons to the
			// right end of the row.
			if (actionIndex == 2) {
				BuilderLinearLayout row = buttonRow;
				ColorBar spacer = new ColorBar(activity);
				spacer.setLayoutParams(createLinearParams(0, 0, 1, 0));
				row.addView(spacer);
			}
		}
		textField = new StyledLabel(activity) {
			final StyledPaint cursorPaint;
			final StyledPaint highlightPaint;
			{
				StyledPaint cursor = new StyledPaint();
				cursor.setAntiAlias(true);
				StyledPaint coloredCursor = cursor.withColor(0xFF202020);
				coloredCursor.setStyle(StyledPaint.fillStyle);
				cursorPaint = coloredCursor;
				StyledPaint highlight = new StyledPaint();
				highlight.setAntiAlias(true);
				StyledPaint coloredHighlight = highlight.withColor(0x800080F8);
				coloredHighlight.setStyle(StyledPaint.fillStyle);
				highlightPaint = coloredHighlight;
			}
			@Override
			public final void draw(Canvas canvas) {
				// Caret example: with charWidth 20, padding2 30 and cursorPosition 3, the caret is
				// a 2 px bar at x=90 and the highlight covers x=91 to 110, the character after the
				// cursor. Both are painted before super.draw, so the text appears on top.
				float cursorX = (cursorPosition * charWidth) + padding2;
				float cursorY = (canvas.getHeight() / 2) - (lineHeight / 2);
				canvas.drawRect(cursorX - 1, cursorY, cursorX + 1, cursorY + lineHeight, cursorPaint);
				canvas.drawRect(cursorX + 1, cursorY, cursorX + charWidth, cursorY + lineHeight, highlightPaint);
				super.draw(canvas);
			}
		};
		textField.setLayoutParams(createLinearParams(wrapContentHeight, matchParentWidth, 0, 0));
		StyledLabel label = textField.withPadding(padding2, 0, padding2, 0);
		label.setGravity(gravityLeft | gravityCenterVertical);
		label.setTypeface(Typeface.MONOSPACE);
		label.withTextSize(14).setTextColor(KeyboardLayout.themeLabelColors[size]);
		textField.setSingleLine();
		// BufferType.EDITABLE makes getText return an Editable, which the cast on the next line
		// relies on.
		textField.setText("...", TextView.BufferType.EDITABLE);
		editable = (Editable) textField.getText();
		// Measured after the monospace typeface and text size are applied, so one glyph width
		// matches every character's width.
		charWidth = textField.getPaint().measureText("A");
		lineHeight = textField.getLineHeight();
		HorizontalScroller scroller = new HorizontalScroller(activity);
		scroller.setLayoutParams(createLinearParams(matchParentWidth, matchParentWidth, 0, 0));
		HorizontalScroller paddedScroller = scroller.setHorizontalPadding(padding2 / 2, padding2 / 2);
		paddedScroller.setHorizontalScrollBarEnabled(false);
		paddedScroller.setFillViewport(true);
		scrollPanel = paddedScroller;
		scrollPanel.addView(textField);
		editRow.addView(scrollPanel);
		textField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event)
			{
				// Consuming ACTION_DOWN lets this view receive the matching ACTION_UP, which maps
				// the touch point to a character offset for the cursor. Other actions return
				// false.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN :
					break;
				case MotionEvent.ACTION_UP:
					cursorPosition = textField.getOffsetForPosition(event.getX(), event.getY());
					textField.invalidate();
					break;
				default : {
					return false;
				}
				}
				return true;
			}
		});
		// swallow touches so they do not reach the views beneath the panel
		View.OnTouchListener blockerTouch = new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		};
		// The panel, the preview and both rows consume every touch, so taps on gaps or backgrounds
		// do not reach the views behind them.
		setOnTouchListener(blockerTouch);
		previewView.setOnTouchListener(blockerTouch);
		buttonRow.setOnTouchListener(blockerTouch);
		editRow.setOnTouchListener(blockerTouch);
		// Re-themes the panel when the size mode changes, using the same 1-based to 0-based
		// mapping as buildLayout. It swaps in the matching key shader and repaints the board and
		// buttons.
		EditorState.valueListenerL = new EditorState.ValueListener() {
			@Override
			public final void onValueChanged(int value) {
				int valueIndex = value - 1;
                setBackgroundColor(KeyboardLayout.themeBackgroundColors[valueIndex]);
				previewView.setBackgroundColor(KeyboardLayout.themeShiftColors[valueIndex]);
				buttonRow.setBackgroundColor(KeyboardLayout.themeRowColors[valueIndex]);
				editRow.setBackgroundColor(KeyboardLayout.themeBackgroundColors[valueIndex]);
				keyPaint.setShader(shaders[valueIndex]); textPaint.withColor(KeyboardLayout.themeTextColors[valueIndex]);
				keyboard.invalidate();
				for (int index = 0; index < 6; index++) {
					actionButtons[index].invalidate();
				}
				textField.setTextColor(KeyboardLayout.themeLabelColors[valueIndex]);
				backgroundPaint.withColor(KeyboardLayout.themeKeyColors[valueIndex]);
			}
		};
	}

	/**
	 * The three rows are separate from this panel's own layout, so each one has its visibility set
	 * explicitly.
	 */
	public static void setKeyboardVisible(boolean visible) {
		instance.keyboardVisible = visible;
		Layouts.setVisibility(instance, visible);
		Layouts.setVisibility(instance.buttonRow, visible);
		Layouts.setVisibility(instance.editRow, visible);
		Layouts.setVisibility(instance.previewView, visible);
	}

	public static boolean isKeyboardVisible() {
		return instance.keyboardVisible;
	}

	/**
	 * Short static aliases for LinearLayout and Gravity constants, used when building the layout
	 * parameters.
	 */
	public static int matchParentWidth = LinearLayout.LayoutParams.MATCH_PARENT;
    public static int wrapContentHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
	public static int verticalOrientation = LinearLayout.VERTICAL;
    public static int horizontalOrientation = LinearLayout.HORIZONTAL;
	public static int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
    public static int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
	public static int unitValue = 1;
	public static int gravityCenterVertical = Gravity.CENTER_VERTICAL;
    public static int gravityCenter = Gravity.CENTER;
	public static int gravityTop = Gravity.TOP;
    public static int gravityLeft = Gravity.LEFT;
	public static int gravityRight = Gravity.RIGHT;
    public static int gravityBottom = Gravity.BOTTOM;
	public static KeyboardPanel instance;
}
