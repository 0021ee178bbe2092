/*
 * Builds and runs an on-screen code keyboard. It has a frame holding a drawn grid of character
 * keys, a selection panel and a clipboard panel, plus a separate bar of command buttons. The
 * constructor calls buildLayout, which sizes the keys from the screen, creates the views and wires
 * listeners that call the controller to insert, delete, select and use the clipboard. Each key
 * grid is one view: its draw method computes key rectangles into arrays, and its click listener
 * hit-tests those arrays with the position a touch listener saved. The static setters,
 * showClipboard and isKeyboardShown act through the instance field, so a keyboard must be
 * constructed first. Theme and orientation changes arrive through listeners registered with
 * EditorState.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A keyboard layout for editing text.
 */
final class KeyboardLayout extends RelativeLayout {
	
	{
		// Runs before the constructor body, so the static instance and row heights are set before
		// buildLayout reads rowHeight for icon and panel sizes. Each new keyboard replaces the
		// static instance that the static setters use.
		instance = this;
		rowHeight = QMSHEditor.dpToPx(40);
		tallRowHeight = QMSHEditor.dpToPx(50);
	}
	
	/**
	 * Each theme table has three entries, indexed by EditorState.getSizeMode() minus one, so size
	 * modes 1 to 3 map to indices 0 to 2. A mode outside that range throws
	 * ArrayIndexOutOfBoundsException wherever a table is read.
	 */
	public static final int[] themeBackgroundColors = {0xff404040, 0xff606060, 0xffd0d0d0};
	public static final int[] themeRowColors = {0xff282828, 0xff808080, 0xffc0c0c0};
	public static final int[] themeTextColors = {0xfff8f8f8, 0xff002040, 0xff002040};
	/**
	 * Start and end colors of the vertical gradient on the keys, one pair per theme index.
	 */
	public static final int[][] keyGradientColors = {
		{0xff202020, 0xff282828},
		{0xfff8f8f8, 0xffc0c0c0},
		{0xffffffff, 0xfff8f8f8},};
	public static final int[] themeKeyColors = {0xff202020, 0xff404040, 0xffa0a0a0};
	public static final int[] themeActiveColors = {0xff404040, 0xff404040, 0xffa0a0a0};
	/**
	 * Every entry has alpha zero, so an inactive toggle button shows no highlight.
	 */
	public static final int[] themeInactiveColors = {0x00000000, 0x00000000, 0x00000000};
	public static final int[] themeLabelColors = {0xffffffff, 0xffffffff, 0xffffffff};
	public static final int[] themeShiftColors = {0xc0002040, 0xc0204080, 0xc080a0c0};
	
	/** Whether the keys were resized to fit the screen width. */
	public static boolean largeText = false;
	
	// Layout sizes, orientations and gravities.
	public static int LINEAR_MATCH_PARENT = -1;
	/**
	 * These match the framework values. MATCH_PARENT is -1 and WRAP_CONTENT is -2 in
	 * ViewGroup.LayoutParams, and LinearLayout orientations are 0 and 1. The gravities match
	 * android.view.Gravity, so GRAVITY_CENTER equals GRAVITY_CENTER_HORIZONTAL |
	 * GRAVITY_CENTER_VERTICAL (1 | 16 = 17).
	 */
	public static int LINEAR_WRAP_CONTENT = -2;
	public static int VERTICAL = 1;
	public static int HORIZONTAL = 0;
	public static int MATCH_PARENT = -1;
	public static int WRAP_CONTENT = -2;
	public static int GRAVITY_CENTER_HORIZONTAL = 1;
	public static int GRAVITY_CENTER_VERTICAL = 16;
	public static int GRAVITY_CENTER = 17;
	public static int GRAVITY_TOP = 48;
	public static int GRAVITY_LEFT = 3;
	public static int GRAVITY_RIGHT = 5;
	public static int GRAVITY_BOTTOM = 80;
	
	/** The instance of this keyboard. */
	public static KeyboardLayout instance;
	/** The controller for this keyboard. */
	public CodeEditorPanel controller;

	/**
	 * A view outside this layout whose bottom margin setKeyboardVisible moves; it is touched only
	 * when both it and keyboardParams are non-null.
	 */
	public View keyboardView;
	public RelativeLayout.LayoutParams keyboardParams;
	
	/**
	 * mainParams places this frame at the parent's bottom. bottomParams places the command bar
	 * above it, with a bottom margin equal to keyboardHeight. setKeyboardBottomMargin and the size
	 * listener move the two together.
	 */
	public RelativeLayout.LayoutParams mainParams;
	public RelativeLayout.LayoutParams bottomParams;

	/**
	 * The command bar holding the tab, newline, shift, selection, delete and close buttons; its
	 * layout params are bottomParams.
	 */
	public BuilderLinearLayout keyRows;
	/**
	 * Starts true and is changed only by setKeyboardVisible.
	 */
	private boolean keyboardShown = true;

	/**
	 * shiftActive selects the upper-case key arrays for both drawing and insertion. symbolsActive
	 * means selection mode: the top row is swapped for the selection and clipboard panels, and
	 * most command buttons are dimmed.
	 */
	boolean shiftActive = false;
	boolean symbolsActive = false;

	/**
	 * The eight command buttons in index order, filled by buildLayout; indices 2 and 3 carry the
	 * shift and selection highlights.
	 */
	private ImageBuilder[] keyButtons = null;
	private BuilderLinearLayout topRow = null;
	/** A layout for text selection. */
	private FluentLayout selectionPanel = null;
	/** A layout for clipboard operations. */
	private FluentLayout clipboardPanel = null;

	/**
	 * Holds the last value passed to setClipboardText, and is set to null when the user confirms
	 * clearing; the label and icon below are the clipboard panel's text and clear button.
	 */
	private String clipboardText;
	private StyledLabel clipboardLabel;
	private ImageBuilder clipboardIcon;

	/** The height of a normal keyboard row. */
	private static int rowHeight;
	
	/** The height of a row in landscape mode. */
	private static int tallRowHeight;
	
	/** The height of the keyboard in the current mode. */
	private static int keyboardHeight;

	/** The height of the keyboard in portrait mode. */
	private static int portraitHeight;

	/** The height of the keyboard in landscape mode. */
	private static int landscapeHeight;
	
	/**
	 * Builds every child view at once, so the static height accessors only return real sizes after
	 * a keyboard has been constructed.
	 */
	public KeyboardLayout(QMSHEditor implementation) {
		super(implementation);
		buildLayout(implementation);
	}
	
	/**
	 * @return The height of the keyboard in the current mode.
	 */
	public static int getKeyboardHeight() {
		return keyboardHeight;
	}

	/**
	 * Linear layout params with zero margins. Weight 0 keeps a view at its fixed size; weight 1
	 * lets the separator in the bar absorb the spare width.
	 */
	private static LinearLayout.LayoutParams createWeightedParams(int width, int height, float weight) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.weight = weight;
		params.setMargins(0, 0, 0, 0);
		return params;
	}

	private static RelativeLayout.LayoutParams createParams(int width, int height) {
		// Shorthand for relative params with zero margins and no rules.
		return createRuleParams(width, height, 0, 0, 0, 0);
	}

	/**
	 * Margins are left, top, right, bottom. Each trailing value goes to addRule as a verb with no
	 * anchor view, so only parent-relative rules such as ALIGN_PARENT_BOTTOM or CENTER_IN_PARENT
	 * fit here.
	 */
	private static RelativeLayout.LayoutParams createRuleParams(int width, int height, int left, int top, int right, int bottom, int... rules) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(left, top, right, bottom);
		for(int rule = 0; rule < rules.length; ++rule){
			params.addRule(rules[rule]);
		}
		return params;
	}

	/**
	 * Updates the bottom margin of the keyboard.
	 * 
	 * @param value The new bottom margin of the keyboard.
	 */
	public static void setKeyboardBottomMargin(int value) { 
		// The bar's margin is the keyboard height plus the same offset, so it stays directly above
		// the keys. For example, a 300 px keyboard lifted by 50 px puts the bar's lower edge 350
		// px up. Both views request layout so the new margins apply.
		instance.mainParams.bottomMargin = value;
		instance.bottomParams.bottomMargin = keyboardHeight + value;
		instance.requestLayout();
		instance.keyRows.requestLayout();
	}

	/** Updates the clipboard text. */
	public static void setClipboardText(String value) {
		instance.clipboardText = value;
		// Newlines appear as a literal backslash-n so the single-line label can show multi-line
		// text. value must be non-null because replace is called on it. The clear icon becomes
		// visible whenever a value is set.
		instance.clipboardLabel.setText("\"" + value.replace("\n", "\\n") + "\"");
		Layouts.setVisibility(instance.clipboardIcon, true);
		instance.clipboardLabel.requestLayout();
	}
	
	/** Builds the keyboard views. */
	private void buildLayout(QMSHEditor implementation) {
		// Portrait rows hold 11, 11, 11, 11, 10 and 10 keys, 64 in total. The shifted table must
		// keep the same shape, because both are flattened into parallel arrays with one shared
		// index. The last key of the last row is a space and is drawn twice as wide.
		final char[][] textKeys = new char[][]{
			{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#'},
			{'-', '+', '=', '*', '/', '%', '&', '|', '!', '"', '\''},
			{'.', ':', ';', '{', '}', '(', ')', '[', ']', '<', '>'},
			{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', ','},
			{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '_'},
			{'~', 'z', 'x', 'c', 'v', 'b', 'n', 'm', '?', ' '},};
		final char[][] aTextKeys = new char[][]{
			{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#'},
			{'-', '+', '=', '*', '/', '%', '&', '|', '!', '"', '\''},
			{'.', ':', ';', '{', '}', '(', ')', '[', ']', '<', '>'},
			{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', ','},
			{'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '_'},
			{'~', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', '?', ' '},};

		// Landscape draws three blocks side by side. The number pad sits on the left (11 keys; the
		// first row is a wide zero and a dot), the letter rows in the middle (42 keys) and
		// symbolKeys on the right (12 keys), 65 keys in all.
		final char[][] numberPad = new char[][]{
			{'0', '.'}, 
			{'1', '2', '3'},
			{'4', '5', '6'},
			{'7', '8', '9'}};
		final char[][] alphaKeys = new char[][]{
			{'-', '+', '=', '*', '/', '%', '&', '|', '!', '"', '\''},
			{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', ','},
			{'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', '_'},
			{'~', 'z', 'x', 'c', 'v', 'b', 'n', 'm', '?', ' '},};
		final char[][] aAlphaKeys = new char[][]{
			{'-', '+', '=', '*', '/', '%', '&', '|', '!', '"', '\''},
			{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', ','},
			{'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '_'},
			{'~', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', '?', ' '},};
		final char[][] symbolKeys = new char[][]{
			{'(', ')', '#'},
			{'{', '}', ';'},
			{'[', ']', ':'},
			{'<', '>', '\\'},};
		
		//Get metrics.
		double pxKeyWidth;
		int padding;
		BuilderLinearLayout bar;

		final int cornerArc;
		final int keyWidth;
		final int keyHeight;
		final int landKeyWidth;
		final int landKeyHeight;
		final int iconSize;

		// The default key is 31 dp wide. The usable width is the shorter screen side, so it is the
		// same in either orientation, minus both side paddings and 12 px.
		padding = QMSHEditor.dpToPx(6);
		pxKeyWidth = QMSHEditor.dpToPx(31);
		DisplayMetrics metrics = new DisplayMetrics();
		implementation.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int deviceWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		deviceWidth -= (padding * 2 + 12); // Subtract the side padding and 12 extra pixels.
		double boardWidth = deviceWidth;

		int keyStrideWidth;
		// If 11 default keys would miss the usable width by more than 4 px per key, keys are
		// resized to exactly one eleventh of it and rows become 8 dp taller. For example, if
		// dpToPx(6) gives 12 and dpToPx(31) gives 62, a 720 px screen leaves 684 px; 684 / 11 is
		// about 62.2, so the default stays. A 1080 px screen leaves 1044 px; 1044 / 11 is about
		// 94.9, and 62 - 94.9 is below -4, so keys become 94 px wide.
		if((pxKeyWidth - (boardWidth/11.000)) > 4 || (pxKeyWidth - (boardWidth/11.000)) < -4){
			largeText = true;
			pxKeyWidth = (boardWidth/11.000);
			keyStrideWidth = 8;
		}else{
			keyStrideWidth = 0;
		}
		// keyStrideWidth serves as an extra dp amount: 0 or 8 here, then 32 is added. Landscape
		// keys are thus square at 32 or 40 dp, while portrait keys are 36 or 44 dp tall.
		keyWidth = (int)pxKeyWidth;
		keyHeight = QMSHEditor.dpToPx(keyStrideWidth + 36);
		cornerArc = QMSHEditor.dpToPx(4);
		keyStrideWidth += 32;
		landKeyWidth = QMSHEditor.dpToPx((float)keyStrideWidth);
		landKeyHeight = QMSHEditor.dpToPx((float)keyStrideWidth);
		// Command buttons are square, one row height on each side.
		iconSize = rowHeight;

		final int deltaHeight; // Height of the frame strip below the keys.
		
		// Each height is full key rows plus top and bottom padding plus a 10 dp frame strip drawn
		// under the keys: six rows in portrait, four in landscape. keyboardHeight starts at the
		// portrait value; the size listener switches it on orientation changes.
		keyboardHeight = portraitHeight = keyHeight * textKeys.length
				+ padding * 2;
		landscapeHeight = landKeyHeight * alphaKeys.length
				+ padding * 2;
		deltaHeight = QMSHEditor.dpToPx(10);
		keyboardHeight += deltaHeight;
		portraitHeight += deltaHeight;
		landscapeHeight += deltaHeight;
		
		// Theme index from 0 to 2, used by every theme table below. The paint colored here fills
		// the frame strip beneath the keys, and KeyboardThemeListener recolors it.
		final int sizeMode = EditorState.getSizeMode() - 1;
		final StyledPaint backgroundPaint = new StyledPaint();
		backgroundPaint.setAntiAlias(false);
		backgroundPaint.setStyle(StyledPaint.fillStyle);
		backgroundPaint.withColor(themeKeyColors[sizeMode]);

		//Build root frame.
		mainParams = createRuleParams(
			MATCH_PARENT, WRAP_CONTENT,
			0, 0, 0, 0,
			RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Aligned to the parent's bottom; its height stays WRAP_CONTENT until the size listener
		// sets it to the active keyboard height.
		setLayoutParams(mainParams);
		setPadding(0, 0, 0, 0);
		setBackgroundColor(themeBackgroundColors[sizeMode]);

		//Build top row.
		topRow = new BuilderLinearLayout(implementation);
		// Holds one key grid view at a time, portrait or landscape, which the size listener swaps.
		topRow.setLayoutParams(createParams(
			MATCH_PARENT, WRAP_CONTENT));
		topRow.withTopPadding(0);
		topRow.setOrientation(VERTICAL);
		addView(topRow);
		
		//Build selection panel.
		final RelativeLayout.LayoutParams scrollParams = createParams(
			MATCH_PARENT, rowHeight * 3);
		selectionPanel = new FluentLayout(implementation);
		selectionPanel.setLayoutParams(scrollParams);
		selectionPanel.withPadding(0);
		selectionPanel.setBackgroundColor(0x2080c0f8);
		Layouts.setVisibility(selectionPanel, false);
		addView(selectionPanel);
		
		//Build selection panel buttons.
		final FluentLayout scrollRoot = new FluentLayout(implementation);
		// Wide enough for five buttons, each one and a half rows wide and preceded by padding,
		// plus trailing padding; centered in the panel.
		RelativeLayout.LayoutParams scrollRootParams = createRuleParams(
			padding + 5 * ((padding + (rowHeight + rowHeight / 2))),
			rowHeight * 2 + padding * 2,
			0, 0, 0, 0,
			RelativeLayout.CENTER_IN_PARENT);
		scrollRoot.setLayoutParams(scrollRootParams);
		scrollRoot.withPadding(0);
		selectionPanel.addView(scrollRoot);
		
		final String[] textSelectionLabels = {"ALL", "NONE", "CUT", "COPY", "PASTE"};
		final CenteredText[] selectionLabels = new CenteredText[5];
		final ImageBuilder[] selectionButtons = new ImageBuilder[5];
		// Each label and its icon share one left offset. The label is two rows tall with its text
		// at the bottom, and the 1.5-row icon is added after it so it is drawn over the label's
		// upper part. Icons 10 to 14 are createKeyIcon's ALL, NONE, CUT, COPY and PASTE glyphs.
		for(int selectionButton = 0; selectionButton < selectionButtons.length; ++selectionButton){
			// Copied into a final local so each listener keeps its own index.
			final int buttonIndex = selectionButton;
			final CenteredText selectionLabel = new CenteredText(implementation);
			selectionLabel.setLayoutParams(createRuleParams(
				rowHeight + (rowHeight / 2), rowHeight * 2,
				padding + selectionButton * (padding + (rowHeight + rowHeight / 2)), padding,
				0, 0));
			selectionLabel.withPadding(0, 0, padding);
			selectionLabel.setGravity(GRAVITY_CENTER_HORIZONTAL | GRAVITY_BOTTOM);
			selectionLabel.setTypeface(Typeface.DEFAULT_BOLD);
			selectionLabel.withTextSize(10);
			selectionLabel.setText(textSelectionLabels[selectionButton]);
			selectionLabel.setTextColor(0xffffffff);
			selectionLabel.setBackgroundColor(0x40808080);
			selectionLabels[selectionButton] = selectionLabel;
			scrollRoot.addView(selectionLabel);
			
			final ImageBuilder selectionView = new ImageBuilder(implementation);
			selectionView.setLayoutParams(createRuleParams(
				rowHeight + (rowHeight / 2), rowHeight + (rowHeight / 2),
				padding + selectionButton * (padding + (rowHeight + rowHeight / 2)), padding,
				0, 0));
			selectionView.withoutPadding();
			selectionView.setScaleType(ImageBuilder.DEFAULT_SCALE_TYPE);
			selectionView.setImageDrawable(createKeyIcon(10 + buttonIndex));
			selectionView.setBackgroundColor(0x00000000);
			selectionButtons[selectionButton] = selectionView;
			scrollRoot.addView(selectionView);
			
			View.OnClickListener clipboardHandler = new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// The click sound plays only while this EditorState flag is on; every action
					// in this class makes the same check first.
					if(EditorState.isPickModeActive()){
						QMSHEditor.instance.playClick();
					}
					switch(buttonIndex){
					case 0:
						controller.selectAll();
						break;
						
					// NONE collapses the selection to the cursor by setting both ends to it and
					// pushing that range to the edit text.
					case 1:
						controller.selectionStart = controller.cursorPosition;
						controller.selectionEnd = controller.cursorPosition;
						controller.editText.setSelectionRange(controller.selectionStart, controller.selectionEnd);
						break;
						
					case 2:
						controller.cutSelection();
						break;
						
					case 3:
						controller.copySelection();
						break;
						
					case 4:
						controller.pasteSelection();
						break;
					}
				}
			};
			// Both the label and its icon trigger the same action.
			selectionLabel.setOnClickListener(clipboardHandler);
			selectionView.setOnClickListener(clipboardHandler);
		}
		
		//Build clipboard panel.
		final RelativeLayout.LayoutParams clipboardParams = createRuleParams(
			MATCH_PARENT, keyboardHeight - rowHeight * 3,
			0, rowHeight * 3,
			0, 0);
		clipboardPanel = new FluentLayout(implementation);
		clipboardPanel.setLayoutParams(clipboardParams);
		clipboardPanel.withPadding(0);
		
		// A faint title that fills the panel behind the clipboard value.
		StyledLabel clipboardTitle = new StyledLabel(implementation);
		clipboardTitle.setLayoutParams(createParams(
			MATCH_PARENT, MATCH_PARENT));
		clipboardTitle.withPaddingAll(0);
		clipboardTitle.withTextSize(24);
		clipboardTitle.setTextColor(0x20ffffff);
		clipboardTitle.setTypeface(Typeface.DEFAULT_BOLD);
		clipboardTitle.setText("CLIPBOARD");
		clipboardTitle.setGravity(GRAVITY_CENTER | GRAVITY_CENTER_VERTICAL);
		
		StyledLabel clipboardValue = new StyledLabel(implementation);
		// A right margin of one row plus padding keeps the value text clear of the clear icon at
		// the right edge; long text is cut with an ellipsis on a single line.
		clipboardValue.setLayoutParams(createRuleParams(
			MATCH_PARENT, MATCH_PARENT,
			0, 0, rowHeight + padding, 0));
		clipboardValue.withPadding(padding * 2, 0, padding * 2, 0);
		clipboardValue.setTypeface(Typeface.MONOSPACE);
		clipboardValue.withTextSize(12);
		clipboardValue.setTextColor(0xffffffff);
		clipboardValue.setGravity(GRAVITY_CENTER | GRAVITY_CENTER_VERTICAL);
		this.clipboardLabel = clipboardValue;
		clipboardValue.setEllipsize(TextUtils.TruncateAt.END);
		clipboardValue.setSingleLine();
		
		final ImageBuilder clipboardIcon = new ImageBuilder(implementation);
		clipboardIcon.setLayoutParams(createRuleParams(
			rowHeight, rowHeight,
			0, 0, padding, 0,
			RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL));
		clipboardIcon.withoutPadding();
		clipboardIcon.setBackgroundColor(0x00000000);
		clipboardIcon.setImageDrawable(createKeyIcon(3));
		this.clipboardIcon = clipboardIcon;
		// Hidden until setClipboardText supplies a value.
		Layouts.setVisibility(clipboardIcon, false);
		
		clipboardPanel.addView(clipboardTitle);
		clipboardPanel.addView(clipboardValue);
		clipboardPanel.addView(clipboardIcon);
		Layouts.setVisibility(clipboardPanel, false);
		addView(clipboardPanel);
		
		clipboardIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View view) {
				if(EditorState.isPickModeActive()){
					QMSHEditor.instance.playClick();
				}
				// Clearing happens only in the confirm callback, so cancelling leaves the
				// clipboard text, the controller's selected text and the icon as they were.
				QMSHEditor.instance.showConfirmDialog("Confirm Clipboard Clear", "<b>Note</b>: this action cannot be undone.", "Cancel", "Clear", new TaskStep(){
					@Override
					public final void execute(){
						clipboardText = null;
						KeyboardLayout.this.clipboardLabel.setText("");
						controller.selectedText = null;
						Layouts.setVisibility(clipboardIcon, false);
					}
				});
			}
		});
		
		
		//Build key bar frame.
		bottomParams = createRuleParams(
			MATCH_PARENT, iconSize,
			0, 0, 0, keyboardHeight,
			RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The command bar uses bottomParams, which put its lower edge keyboardHeight above its
		// parent's bottom, directly over the keys.
		bar = new BuilderLinearLayout(implementation);
		bar.setLayoutParams(bottomParams);
		bar.withPadding(0);
		bar.setOrientation(HORIZONTAL);
		bar.setBackgroundColor(themeRowColors[sizeMode]);
		this.keyRows = bar;

		// One gradient per theme, spanning one key height from the first row's top, the same
		// period as the rows. All three are kept so the theme listener can swap shaders without
		// rebuilding them.
		final GradientShader[] portraitShader = new GradientShader[keyGradientColors.length];
		for(int shader = 0; shader < portraitShader.length; ++shader){
			portraitShader[shader] = new GradientShader(0.0, padding, 0.0, keyHeight + padding, keyGradientColors[shader][0], keyGradientColors[shader][1], GradientShader.REPEAT_TILE);
		}
		
		final GradientShader[] landscapeShader = new GradientShader[keyGradientColors.length];
		for(int shader = 0; shader < landscapeShader.length; ++shader){
			landscapeShader[shader] = new GradientShader(0.0, padding, 0.0, landKeyHeight + padding, keyGradientColors[shader][0], keyGradientColors[shader][1], GradientShader.REPEAT_TILE);
		}

		final StyledPaint activeKeyPaint = new StyledPaint();
		activeKeyPaint.setAntiAlias(true);
		activeKeyPaint.setStyle(StyledPaint.fillStyle);
		activeKeyPaint.setShader(portraitShader[sizeMode]);
		
		final StyledPaint landActiveKeyPaint = new StyledPaint();
		landActiveKeyPaint.setAntiAlias(true);
		landActiveKeyPaint.setStyle(StyledPaint.fillStyle);
		landActiveKeyPaint.setShader(landscapeShader[sizeMode]);

		// Labels are 16 dp when keys were resized, otherwise 14 dp. The same paint draws both
		// orientations and is recolored by the theme listener.
		final int characterSize = QMSHEditor.dpToPx(largeText ? 16 : 14);
		final StyledPaint textPaint = new StyledPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(StyledPaint.fillStyle);
		textPaint.withColor(themeTextColors[sizeMode]);
		textPaint.setTextSize(characterSize);
		textPaint.setTextAlign(StyledPaint.centerAlign);
		
		final ColorBar keyboard;
		final ColorBar keyboard2;

		//Build keys.
		int totalKeyCount = 0;

		// These counts size the flat arrays: 64 portrait keys and 42 + 11 + 12 = 65 landscape
		// keys.
		for(int line = 0; line < textKeys.length; ++line){
			totalKeyCount += textKeys[line].length;
		}
		int landTotalKeyCount = 0;

		for(int line = 0; line < alphaKeys.length; ++line){
			landTotalKeyCount += alphaKeys[line].length;
		}
		for(int line = 0; line < numberPad.length; ++line){
			landTotalKeyCount += numberPad[line].length;
		}
		for(int line = 0; line < symbolKeys.length; ++line){
			landTotalKeyCount += symbolKeys[line].length;
		}


		// The draw methods fill in these key rectangles and the click listeners read them, so a
		// tap can only find a real key after the grid has been drawn once; before that every
		// coordinate is zero.
		final float[] keyLefts = new float[totalKeyCount];
		final float[] keyTops = new float[totalKeyCount];
		final float[] keyRights = new float[totalKeyCount];
		final float[] keyBottoms = new float[totalKeyCount];
		final char[] keyStrings = new char[totalKeyCount];
		final char[] alteredKeyStrings = new char[totalKeyCount];

		final float[] landKeyLefts = new float[landTotalKeyCount];
		final float[] landKeyTops = new float[landTotalKeyCount];
		final float[] landKeyRights = new float[landTotalKeyCount];
		final float[] landKeyBottoms = new float[landTotalKeyCount];
		final char[] landKeyStrings = new char[landTotalKeyCount];
		final char[] landAlteredKeyStrings = new char[landTotalKeyCount];

		final int rowTotalKeys = totalKeyCount;
		final int landRowTotalKeys = landTotalKeyCount;
		final int keyPad = padding;
		// Flattens rows in reading order, so a key has the same index in the label, shifted-label
		// and rectangle arrays.
		int index = 0;

		for(int line = 0; line < textKeys.length; ++line){
			for(int row = 0; row < textKeys[line].length; ++row){
				keyStrings[index++] = textKeys[line][row];
			}
		}
		index = 0;
		for(int line = 0; line < aTextKeys.length; ++line){
			for(int row = 0; row < aTextKeys[line].length; ++row){
				alteredKeyStrings[index++] = aTextKeys[line][row];
			}
		}

		// Landscape order is letter block, number pad, then symbols, the same order in which the
		// landscape draw method assigns rectangles.
		index = 0;
		for(int line = 0; line < alphaKeys.length; ++line){
			for(int row = 0; row < alphaKeys[line].length; ++row){
				landKeyStrings[index++] = alphaKeys[line][row];
			}
		}
		for(int line = 0; line < numberPad.length; ++line){
			for(int row = 0; row < numberPad[line].length; ++row){
				landKeyStrings[index++] = numberPad[line][row];
			}
		}
		for(int line = 0; line < symbolKeys.length; ++line){
			for(int row = 0; row < symbolKeys[line].length; ++row){
				landKeyStrings[index++] = symbolKeys[line][row];
			}
		}
		// Only the letter block has shifted forms; numbers and symbols are copied unchanged.
		index = 0;
		for(int line = 0; line < alphaKeys.length; ++line){
			for(int row = 0; row < alphaKeys[line].length; ++row){
				landAlteredKeyStrings[index++] = aAlphaKeys[line][row];
			}
		}
		for(int line = 0; line < numberPad.length; ++line){
			for(int row = 0; row < numberPad[line].length; ++row){
				landAlteredKeyStrings[index++] = numberPad[line][row];
			}
		}
		for(int line = 0; line < symbolKeys.length; ++line){
			for(int row = 0; row < symbolKeys[line].length; ++row){
				landAlteredKeyStrings[index++] = symbolKeys[line][row];
			}
		}
		// Draws the portrait grid on every draw and records each key's rectangle for hit testing.
		keyboard = new ColorBar(implementation){
			/** Draws the portrait keys. */
			@Override
			public final void draw(Canvas canvas) {
				long mark;
				mark = System.currentTimeMillis();
				super.draw(canvas);
				
				final int parentWidth = canvas.getWidth();
				final int parentHeight = canvas.getHeight();

				int keyIndex = 0;

				// Draw keys.
				for(int row = 0; row < textKeys.length; ++row){
					final int keyCount = textKeys[row].length;
					// Each row is centered by halving its spare width. Keys step by keyWidth plus
					// a 2 px gap, with a 1 px inset. With a 720 px canvas and 62 px keys, an
					// 11-key row leaves 720 - 64 * 11 = 16, a margin of 8, and the first key spans
					// 9 to 71. The bottom row subtracts one more key width for the wide space: 720
					// - 640 - 62 = 18, margin 9, and its space spans 586 to 710.
					float marginsX = (parentWidth - (keyWidth + 2 + 0) * keyCount);
					marginsX -= (row == textKeys.length - 1) ? keyWidth : 0; // The last key of the bottom row is twice as wide.
					marginsX *= 0.500f;
					float rowMargin = marginsX;
					for(int column = 0; column < keyCount; ++column){
						keyLefts[keyIndex] = column * (keyWidth + 2 + 0) + rowMargin + 1;
						// Rows step by the full keyHeight with 1 px trimmed at top and bottom,
						// leaving a 2 px gap between rows.
						keyTops[keyIndex] = keyPad + row * keyHeight + 1;
						keyRights[keyIndex] = column * (keyWidth + 2 + 0) + rowMargin + 1 + keyWidth + ((row == textKeys.length - 1 && column == keyCount - 1) ? keyWidth : 0);
						keyBottoms[keyIndex] = keyPad + row * keyHeight + keyHeight - 1;
						Layouts.drawRoundedRect(canvas, (int)keyLefts[keyIndex], (int)keyTops[keyIndex], (int)keyRights[keyIndex], (int)keyBottoms[keyIndex], cornerArc, activeKeyPaint);
						++keyIndex;
					}
				}

				// Labels use the same index as the rectangles. The baseline is lowered from the
				// key center by 0.3675 of the text size so glyphs sit near the vertical middle.
				if(!shiftActive){
					for(int text = 0; text < rowTotalKeys; ++text){
						final float centerX = (keyLefts[text] + keyRights[text]) * 0.5f;
						final float centerY = (keyTops[text] + keyBottoms[text]) * 0.5f;
						canvas.drawText(keyStrings, text, 1, centerX, centerY + characterSize * 0.3675f, textPaint);
					}
				}else{
					for(int text = 0; text < rowTotalKeys; ++text){
						final float centerX = (keyLefts[text] + keyRights[text]) * 0.5f;
						final float centerY = (keyTops[text] + keyBottoms[text]) * 0.5f;
						canvas.drawText(alteredKeyStrings, text, 1, centerX, centerY + characterSize * 0.3675f, textPaint);
					}
				}

				// Paints the frame strip, deltaHeight tall, across the bottom of the canvas in the
				// theme's key color.
				canvas.drawRect(0, parentHeight - deltaHeight, parentWidth, parentHeight, backgroundPaint);
				System.out.println("RENDER-TIME : MONO-VIEW KEYBOARD - PORTRAIT : " + (System.currentTimeMillis() - mark) + " ms");
			}
		};
		keyboard2 = new ColorBar(implementation){
			/** Draws the landscape keys. */
			@Override
			public final void draw(Canvas canvas) {
				long mark;
				mark = System.currentTimeMillis();
				super.draw(canvas);
				
				final int parentWidth = canvas.getWidth();
				final int parentHeight = canvas.getHeight();

				int keyIndex = 0;

				final int padding = keyPad;

				// Draw letter keys.
				for(int row = 0; row < alphaKeys.length; ++row){
					// Letter rows are centered exactly as in portrait, using square landscape keys
					// and a double-width space at the end of the last row.
					int keyCount = alphaKeys[row].length;
					float marginX = (parentWidth - (landKeyWidth + 2 + 0) * keyCount);
					marginX -= (row == alphaKeys.length - 1) ? landKeyWidth : 0; // The last key of the bottom row is twice as wide.
					marginX *= 0.5f;

					float rowMargin = marginX;
					for(int column = 0; column < keyCount; ++column){
						landKeyLefts[keyIndex] = (column * (landKeyWidth + 2 + 0) + rowMargin) + 1;
						landKeyTops[keyIndex] = padding + (row * landKeyHeight) + 1;
						landKeyRights[keyIndex] = (column * (landKeyWidth + 2 + 0) + rowMargin) + 1 + landKeyWidth + ((row == alphaKeys.length - 1 && column == keyCount - 1) ? landKeyWidth : 0);
						landKeyBottoms[keyIndex] = padding + (row * landKeyHeight) + landKeyHeight - 1;
						Layouts.drawRoundedRect(canvas, (int)landKeyLefts[keyIndex], (int)landKeyTops[keyIndex], (int)landKeyRights[keyIndex], (int)landKeyBottoms[keyIndex], cornerArc, landActiveKeyPaint);
						++keyIndex;
					}
				}
				// Draw the number pad on the left; the first row has a double width zero key.
				for(int row = 0; row < numberPad.length; ++row){
					// The number pad is left-aligned at the padding. In row 0 both keys gain one
					// cell of width: the zero spans the first two cells, and the dot is shifted
					// one cell right so it fills the third. With 64 px keys and 12 px padding, the
					// zero runs from 13 to 143 and the dot from 145 to 209.
					int keyCount = numberPad[row].length;
					float marginX = padding;

					float rowMargin = marginX;
					for(int column = 0; column < keyCount; ++column){
						landKeyLefts[keyIndex] = ((column * (landKeyWidth + 2 + 0) + rowMargin) + 1) + ((row == 0 && column == 1) ? landKeyWidth + 2 : 0);
						landKeyTops[keyIndex] = padding + (row * landKeyHeight) + 1;
						landKeyRights[keyIndex] = (column * (landKeyWidth + 2 + 0) + rowMargin) + 1 + landKeyWidth + ((row == 0) ? landKeyWidth + 2 : 0);
						landKeyBottoms[keyIndex] = padding + (row * landKeyHeight) + landKeyHeight - 1;
						Layouts.drawRoundedRect(canvas, (int)landKeyLefts[keyIndex], (int)landKeyTops[keyIndex], (int)landKeyRights[keyIndex], (int)landKeyBottoms[keyIndex], cornerArc, landActiveKeyPaint);
						++keyIndex;
					}
				}
				// Draw the symbol keys on the right.
				for(int row = 0; row < symbolKeys.length; ++row){
					// Symbol columns are right-aligned, so the last key ends 1 px inside the right
					// padding, mirroring the number pad on the left.
					int keyCount = symbolKeys[row].length;
					float marginX = (parentWidth - (padding + (landKeyWidth + 2 + 0) * keyCount));

					float rowMargin = marginX;
					for(int column = 0; column < keyCount; ++column){
						landKeyLefts[keyIndex] = (column * (landKeyWidth + 2 + 0) + rowMargin) + 1;
						landKeyTops[keyIndex] = (row * landKeyHeight) + padding + 1;
						landKeyRights[keyIndex] = (column * (landKeyWidth + 2 + 0) + rowMargin) + 1 + landKeyWidth;
						landKeyBottoms[keyIndex] = padding + (row * landKeyHeight) + landKeyHeight - 1;
						Layouts.drawRoundedRect(canvas, (int)landKeyLefts[keyIndex], (int)landKeyTops[keyIndex], (int)landKeyRights[keyIndex], (int)landKeyBottoms[keyIndex], cornerArc, landActiveKeyPaint);
						++keyIndex;
					}
				}
				// Shift swaps in upper-case letters; number-pad and symbol labels are identical in
				// both arrays.
				if(!shiftActive){
					for(int text = 0; text < landRowTotalKeys; ++text){
						final float centerX = (landKeyLefts[text] + landKeyRights[text]) * 0.5f;
						final float centerY = (landKeyTops[text] + landKeyBottoms[text]) * 0.5f;
						canvas.drawText(landKeyStrings, text, 1, centerX, centerY + characterSize * 0.3675f, textPaint);
					}
				}else{
					for(int text = 0; text < landRowTotalKeys; ++text){
						final float centerX = (landKeyLefts[text] + landKeyRights[text]) * 0.5f;
						final float centerY = (landKeyTops[text] + landKeyBottoms[text]) * 0.5f;
						canvas.drawText(landAlteredKeyStrings, text, 1, centerX, centerY + characterSize * 0.3675f, textPaint);
					}
				}
				canvas.drawRect(0, parentHeight - deltaHeight, parentWidth, parentHeight, backgroundPaint);
				System.out.println("RENDER-TIME : MONO-VIEW KEYBOARD - LANDSCAPE : " + (System.currentTimeMillis() - mark) + " ms");
			}
		};
		// Both grids get fixed heights from the computed portrait and landscape sizes, and weight
		// 0 keeps them from stretching.
		keyboard.setLayoutParams(createWeightedParams(LINEAR_MATCH_PARENT,
				portraitHeight, 0.0f));
		keyboard.clearPadding().setBackgroundColor(0x00808080);
		keyboard2.setLayoutParams(createWeightedParams(LINEAR_MATCH_PARENT,
				landscapeHeight, 0.0f));
		keyboard2.clearPadding().setBackgroundColor(0x00808080);
		
		// The touch listeners only record the latest position and return false, so the view still
		// runs its own click handling. The click listener then reads the last recorded position,
		// which comes from the tap's up event.
		final float[] touchPos = new float[2];
		final float[] landTouchPos = new float[2];
		keyboard.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				touchPos[0] = event.getX();
				touchPos[1] = event.getY();
				return false;
			}
		});
		keyboard2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				landTouchPos[0] = event.getX();
				landTouchPos[1] = event.getY();
				return false;
			}
		});
		
		View.OnClickListener clickHelper;
		keyboard.setOnClickListener(clickHelper = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				float touchX = touchPos[0];
				float touchY = touchPos[1];
				int clickedKey = -1;
				// A linear search with 1 px slack on every side, which covers the 2 px gaps
				// between neighbours. The first match wins, and a tap outside every key does
				// nothing.
				for(int look = 0; look < rowTotalKeys; ++look){
					if(touchX >= keyLefts[look] - 1 && touchX <= keyRights[look] + 1
							&& touchY >= keyTops[look] - 1 && touchY <= keyBottoms[look] + 1){
						clickedKey = look;
						break;
					}
				}
				if(clickedKey >= 0){
					if(EditorState.isPickModeActive()){
						QMSHEditor.instance.playClick();
					}
					// Inserts the shifted or plain character at the tapped index, then scrolls the
					// editor so the cursor stays in view.
					controller.insertChar((shiftActive ? alteredKeyStrings : keyStrings)[clickedKey]);
					controller.scrollToCursor();
				}
			}
		});
		keyboard2.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				float touchX = landTouchPos[0];
				float touchY = landTouchPos[1];
				int clickedKey = -1;
				for(int look = 0; look < landRowTotalKeys; ++look){
					if(touchX >= landKeyLefts[look] - 1 && touchX <= landKeyRights[look] + 1
							&& touchY >= landKeyTops[look] - 1 && touchY <= landKeyBottoms[look] + 1){
						clickedKey = look;
						break;
					}
				}
				if(clickedKey >= 0){
					if(EditorState.isPickModeActive()){
						QMSHEditor.instance.playClick();
					}
					controller.insertChar((shiftActive ? landAlteredKeyStrings : landKeyStrings)[clickedKey]);
					controller.scrollToCursor();
				}
			}
		});
		
		// The portrait grid is attached first; the size listener replaces it on orientation
		// change.
		topRow.addView(keyboard);

		//Build buttons.
		final String[] buttonText = {"\t", "\n", "A", "-", "-", "<|>", "<-|", "X"};
		final String[] descriptions = {"TAB", "NEWLINE", "TOGGLE-CAPITALISE", "SELECTION-TOOLS", "FIND|GOTO", "UNDO|REDO", "DELETE (BACKSPACE)", "CLOSE"};

		// Eight command buttons in this index order: tab, newline, shift, selection tools, find,
		// undo/redo, delete, close. The switch below and the dimming loops rely on these indices.
		final ImageBuilder[] buttons = new ImageBuilder[8];
		keyButtons = buttons;
		
		final int keyButtonCount = buttons.length;
		// Icon glyph for each button in the same order; delete uses glyph 3 and close uses glyph
		// 4.
		PathDrawable[] buttonImages = new PathDrawable[]{
			createKeyIcon(0), createKeyIcon(1), createKeyIcon(2),
			createKeyIcon(8), createKeyIcon(9), createKeyIcon(15),
			createKeyIcon(3), createKeyIcon(4)};
		for(int button = 0; button < keyButtonCount; ++button){
			ImageBuilder buttonFrame = new ImageBuilder(implementation);
			buttonFrame.setLayoutParams(createWeightedParams(iconSize, iconSize, 0.0f));
			buttonFrame.withoutPadding();
			buttonFrame.setBackgroundColor(0x00000000);
			buttonFrame.setImageDrawable(buttonImages[button]);
			buttons[button] = buttonFrame;
			final ImageBuilder keyImage = buttonFrame;
			
			final int keyIndex = button;
			View.OnClickListener buttonHandler = new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					if(EditorState.isPickModeActive()){
						QMSHEditor.instance.playClick();
					}
					switch(keyIndex){
					case 0:
						// Tab and newline are ignored in selection mode.
						if(!symbolsActive){
							controller.insertChar('\t');
							controller.scrollToCursor();
						}
						break;
						
					case 1:
						if(!symbolsActive){
							controller.insertChar('\n');
							controller.scrollToCursor();
						}
						break;
						
					case 2:
						if(symbolsActive){
							return;
						}
						// Shift flips, then both grids are redrawn so whichever one is attached
						// shows the new labels. The highlight uses the current theme's active
						// color or the transparent inactive one.
						shiftActive = !shiftActive;
						keyImage.setBackgroundColor(((!shiftActive) ? themeInactiveColors : themeActiveColors)[EditorState.getSizeMode() - 1]);
						keyboard.invalidate();
						keyboard2.invalidate();
						break;
						
					case 3:
						// Selection mode cannot be toggled while EditorState reports tool mode 1.
						if(EditorState.getToolMode() == 1){
							return;
						}
						symbolsActive = !symbolsActive;
						keyImage.setBackgroundColor(((!symbolsActive) ? themeInactiveColors : themeActiveColors)[EditorState.getSizeMode() - 1]);
						controller.setSelectionMode(symbolsActive);
						// In selection mode, buttons 0, 1, 2, 4 and 5 drop to alpha 64 of 255; the
						// selection button itself, delete and close stay fully opaque.
						for(int disableKey = 0; disableKey < 6; ++disableKey){
							if(disableKey == 3){
								continue;
							}
							keyButtons[disableKey].setImageAlpha(symbolsActive ? 64 : 255);
						}
						Layouts.setVisibility(topRow, !symbolsActive);
						Layouts.setVisibility(selectionPanel, symbolsActive);
						Layouts.setVisibility(clipboardPanel, symbolsActive);
						break;
						
					case 4:
						if(symbolsActive){
							return;
						}
						break;
						
					case 5:
						if(symbolsActive){
							return;
						}
						break;
						
					case 6:
						// In selection mode, delete removes the whole selection; otherwise it
						// removes one character before the cursor.
						if(symbolsActive){
							controller.deleteSelection(true);
						}else{
							controller.backspace();
							controller.scrollToCursor();
						}
						break;
						
					case 7:
						// Close hides the keyboard, which also leaves selection mode, and asks the
						// controller to set its bottom height to 0.
						setKeyboardVisible(false);
						controller.setBottomHeight(0);
						break;
					}
				}
			};
			buttonFrame.setOnClickListener(buttonHandler);
			// The find and undo/redo buttons get handlers but are not placed in the bar. A
			// weight-1 separator is added after index 5, so tab, newline, shift and selection sit
			// at the left, while delete and close are pushed to the right end.
			if(button != 4 && button != 5){
				keyRows.addView(buttonFrame);
			}
			if(button == 5){
				ColorBar separator = new ColorBar(implementation);
				separator.setLayoutParams(createWeightedParams(0, 0, 1.000f));
				keyRows.addView(separator);
			}
		}

		final BuilderLinearLayout top = topRow;
		// Returning true consumes touches that reach the frame or the bar itself, so taps between
		// keys or buttons do not fall through to views behind the keyboard.
		View.OnTouchListener consumer = new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		};
		this.setOnTouchListener(consumer);
		keyRows.setOnTouchListener(consumer);

		// Set style updater.
		EditorState.valueListenerI = new KeyboardThemeListener(this, textPaint, activeKeyPaint, portraitShader, keyboard, landActiveKeyPaint, landscapeShader, keyboard2, buttons, clipboardIcon, backgroundPaint);

		// Like the theme listener assigned just above, this field holds one listener, so only the
		// most recently built keyboard reacts.
		EditorState.sizeListenerB2 = new EditorState.SizeListener() {
			@Override
			public final void onSizeChanged(int newMode) {
				// Swaps which grid is attached and resizes this frame, the bar offset, the
				// selection panel and the clipboard panel to the new keyboard height. In landscape
				// the selection panel takes two rows plus padding, in portrait three rows, and the
				// clipboard panel fills the rest. The params objects are changed in place, so they
				// apply on the next layout pass.
				top.removeAllViews();
				if(newMode == EditorState.OrientationMode.PORTRAIT){
					top.addView(keyboard);
					mainParams.height = bottomParams.bottomMargin = keyboardHeight = portraitHeight;
					scrollParams.height = rowHeight * 3;
					clipboardParams.height = keyboardHeight - rowHeight * 3;
					clipboardParams.topMargin = rowHeight * 3;
				}else{
					top.addView(keyboard2);
					mainParams.height = bottomParams.bottomMargin = keyboardHeight = landscapeHeight;
					scrollParams.height = rowHeight * 2 + keyPad * 2;
					clipboardParams.height = keyboardHeight - rowHeight * 2 - keyPad * 2;
					clipboardParams.topMargin = rowHeight * 2 + keyPad * 2;
				}
			}
		};
	}

	/** @return The height of a normal keyboard row. */
	public static int getRowHeight() {
		return rowHeight;
	}
	
	/** @return The height of the keyboard in portrait mode. */
	public static int getPortraitHeight() {
		return portraitHeight;
	}

	/** @return The height of the keyboard in landscape mode. */
	public static int getLandscapeHeight() {
		return landscapeHeight;
	}

	/** @return Whether the keyboard is currently displayed. */
	public static boolean isKeyboardShown() {
		// Reads through the instance, so a keyboard must be constructed first.
		return instance.keyboardShown;
	}

	/** Displays the clipboard tool. */
	public static void showClipboard(){
		// Forces selection mode on without the tool-mode check the selection button makes, applies
		// the same dimming and panel swap, then shows the keyboard.
		instance.symbolsActive = true;
		instance.keyButtons[3].setBackgroundColor(themeActiveColors[EditorState.getSizeMode() - 1]);
		instance.controller.setSelectionMode(true);
		for(int disableKey = 0; disableKey < 6; ++disableKey){
			if(disableKey == 3){
				continue;
			}
			instance.keyButtons[disableKey].setImageAlpha(instance.symbolsActive ? 64 : 255);
		}
		Layouts.setVisibility(instance.topRow, false);
		Layouts.setVisibility(instance.selectionPanel, true);
		Layouts.setVisibility(instance.clipboardPanel, true);
		setKeyboardVisible(true);
	}
	
	public static void setKeyboardVisible(boolean displayed){
		instance.keyboardShown = displayed;
		Layouts.setVisibility(instance, displayed);
		Layouts.setVisibility(instance.keyRows, displayed);
		// The external view's bottom margin follows the keyboard. Shown, it is one row plus the
		// keyboard height; hidden, it is one row, using the taller row height in landscape. For
		// example, with 80 px rows and a 300 px keyboard in portrait, the view sits 380 px up when
		// shown and 80 px up when hidden.
		if(instance.keyboardView != null && instance.keyboardParams != null){
			RelativeLayout.LayoutParams params;
			if(EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT){
				params = instance.keyboardParams;
				params.bottomMargin = displayed ? rowHeight + keyboardHeight : rowHeight;
			}else{
				params = instance.keyboardParams;
				params.bottomMargin = displayed ? rowHeight + keyboardHeight : tallRowHeight;
			}
			instance.keyboardView.requestLayout();
		}
		// Hiding also resets selection mode. The highlight, controller mode, button alpha (back to
		// 255) and panel visibility all return to normal, so the keyboard reopens showing the key
		// grid.
		if(!displayed){
			instance.symbolsActive = false;
			instance.keyButtons[3].setBackgroundColor(themeInactiveColors[EditorState.getSizeMode() - 1]);
			instance.controller.setSelectionMode(false);
			for(int disableKey = 0; disableKey < 6; ++disableKey){
				if(disableKey == 3){
					continue;
				}
				instance.keyButtons[disableKey].setImageAlpha(instance.symbolsActive ? 64 : 255);
			}
			Layouts.setVisibility(instance.topRow, true);
			Layouts.setVisibility(instance.selectionPanel, false);
			Layouts.setVisibility(instance.clipboardPanel, false);
		}
	}
	
	/**
	 * Builds a vector icon for a glyph index, drawn at whatever size the host view gives. Indices
	 * 0 to 15 are handled; any other index draws nothing.
	 */
	public static final PathDrawable createKeyIcon(final int drawIndex){
		// A one-element array lets setAlpha, which ImageView.setImageAlpha forwards to the
		// drawable, store the alpha that drawContent reads on every draw.
		final int[] alpha = new int[]{255};
		return new PathDrawable() {
			final StyledPaint paint;
			{
				paint = new StyledPaint();
				paint.setAntiAlias(true);
				// Glyphs 2, 4, 5 and 9 are stroked and the rest are filled; the stroke width is 3
				// for glyph 9 and 4 otherwise.
				paint.setStyle((drawIndex != 2 && drawIndex != 4 && drawIndex != 5 && drawIndex != 9) ? StyledPaint.fillStyle : StyledPaint.strokeStyle);
				paint.setStrokeWidth((float)((drawIndex == 9) ? 3.0 : 4.0));
			}
			private Path path;
			private StyledPaint outlinePaint;
			// Takes values in left, top, right, bottom groups; the count must be a multiple of
			// four, or the last group reads past the array.
			private final void drawRects(final Canvas canvas, final int... points){ // Groups of left, top, right, bottom.
				for(int look = 0; look < points.length; look += 4){
					canvas.drawRect(points[look], points[look + 1], points[look + 2], points[look + 3], paint);
				}
			}
			@Override
			public final void drawContent(Canvas canvas, int width, int height) {
				final int argb;
				{
					// The icon's gray level comes from the theme index: 160, 236 or 255, used for
					// all three color channels together with the stored alpha.
					final int themeIndex = EditorState.getSizeMode() - 1;
					argb = themeIndex == 0 ? 160 : (themeIndex == 1) ? 236: 255;
				}
				paint.withArgb(argb, argb, argb, alpha[0]);
				switch(drawIndex){
				case 0: // TAB
					// Paths are built once from the first width and height and reused on later
					// draws, so a glyph keeps that first geometry, while the rectangles are
					// recomputed on each draw.
					if(path == null){
						path = closedPath(
							width - (width / 4), height / 2,
							width / 2,        height / 2 - height / 8,
							width / 2,        height / 2 + height / 8);
					}
					canvas.drawPath(path, paint);
					drawRects(canvas,
						width / 4,         height / 2 - 2,
						width / 2,            height / 2 + 2,
						width - width / 4, height / 3,
						width - width / 4 + 2,        height - height / 3);
					break;
				case 1: // NEWLINE
					if(path == null){
						path = closedPath(
							width / 4,     height - height / 3 - 3,
							width / 2,     height - height / 3 - height / 10 - 3,
							width / 2,     height - height / 3 - 3 + height / 10);
					}
					canvas.drawPath(path, paint);
					drawRects(canvas,
						width - width / 4, height / 3 + 2,
						width - width / 4 + 2, height - height / 3 - 2 - 2,
						
						width / 2 + width / 8, height / 3,
						width - width / 4 + 2, height / 3 + 2,
						
						width / 2, height - height / 3 - 4,
						width - width / 4 + 2, height - height / 3 - 2);
					break;
				case 2: // SHIFT
					if(path == null){
						path = openPath(
							width / 3,     height - height / 3 + 1,
							width / 3,     height - height / 3,
							width / 2 - 1, height / 3,
							width / 2 + 1, height / 3,
							width - width / 3, height - height / 3,
							width - width / 3, height - height / 3 + 1);
						path.moveTo(width / 3 + (width / 2 - width / 3) / 3, height - (height / 3) - height / 3 / 3);
						path.lineTo(width - (width / 3) - (width / 2 - width / 3) / 3, height - (height / 3) - height / 3 / 3);
					}
					canvas.drawPath(path, paint);
					break;
				case 3: // DELETE
					if(path == null){
						path = closedPath(
							width / 4,        height / 2,
							width / 2,        height / 2 - height / 8,
							width / 2,        height / 2 + height / 8);
					}
					canvas.drawPath(path, paint);
					canvas.drawRect(width / 3, height / 2 - 2,
						width - width / 4, height / 2 + 2, paint);
					break;
				case 4: // CLOSE
					canvas.drawLine(width / 3, height / 3, width - width / 3, height - height / 3, paint);
					canvas.drawLine(width / 3, height - height / 3, width - width / 3, height / 3, paint);
					break;
				case 5:
					if(path == null){
						path = openPath(
							width - width / 4, height / 3,
							width / 2 - width / 16, height - height / 3,
							width / 3, height / 2);
					}
					canvas.drawPath(path, paint);
					break;
				case 6:
					if(path == null){
						path = closedPath(
							width - width / 3 - 2, height / 3 + 2,
							width / 3 + 2, height / 2,
							width - width / 3 - 2, height - height / 3 - 2);
					}
					canvas.drawPath(path, paint);
					break;
				case 7:
					if(path == null){
						path = closedPath(
							width / 3 + 2, height / 3 + 2,
							width - width / 3 - 2, height / 2,
							width / 3 + 2, height - height / 3 - 2);
					}
					canvas.drawPath(path, paint);
					break;
				case 8: // SELECTION-TOOLS
					drawRects(canvas,
						width / 3 - 1,                height / 3,
						width / 3 + 1,                height - height / 3,
						width - width / 3 - 1,        height / 3,
						width - width / 3 + 1,        height - height / 3,
						width / 3 - 2,                height / 3 - 2,
						width / 3 + 2,                height / 3 + 2,
						width - width / 3 - 2,        height / 3 - 2,
						width - width / 3 + 2,        height / 3 + 2,
						width / 3 - 2,                height - height / 3 - 8,
						width / 3 + 2,                height - height / 3,
						width - width / 3 - 2,        height - height / 3 - 8,
						width - width / 3 + 2,        height - height / 3,
						width / 3,                    height / 3 - 1,
						width - width / 3,            height / 3 + 1,
						width / 3,                    height / 2 - 1,
						width - width / 3,            height / 2 + 1);
					break;
				case 9: // FIND|GOTO
					if(path == null){
						path = new Path();
						path.addCircle(width / 2 - 2, height / 2 - 2, width / 8 + 2, Path.Direction.CW);
						path.moveTo(width / 2 + width / 8, height / 2 + height / 8);
						path.lineTo(width - width / 4 - 2, height - height / 4 - 2);
					}
					canvas.drawPath(path, paint);
					break;
				case 10: { // SELECT-ALL
					if(path == null){
						path = new Path();
						path.moveTo(width / 3, height - height / 4);
						path.lineTo(width / 2, height / 3);
						path.lineTo(width - width / 3, height - height / 4);
						path.lineTo(width / 2, height - height / 3);
						path.close();
					}
					// The thinner 2 px outline paint is created lazily for glyphs 10 to 14 and
					// recolored on every draw, so it follows the theme and the alpha.
					if(outlinePaint == null){
						outlinePaint = new StyledPaint();
						outlinePaint.setAntiAlias(true);
						outlinePaint.setStyle(StyledPaint.strokeStyle);
						outlinePaint.setStrokeWidth(2);
					}
					outlinePaint.withArgb(argb, argb, argb, alpha[0]);
					// Four crossing strokes centered at two thirds of the width and one third of
					// the height, beside the outline path drawn after them.
					canvas.drawLine(width - width / 3 - 8, height / 3, width - width / 3 + 8, height / 3, outlinePaint);
					canvas.drawLine(width - width / 3, height / 3 - 8, width - width / 3, height / 3 + 8, outlinePaint);
					canvas.drawLine(width - width / 3 - 5, height / 3 - 5, width - width / 3 + 5, height / 3 + 5, outlinePaint);
					canvas.drawLine(width - width / 3 - 5, height / 3 + 5, width - width / 3 + 5, height / 3 - 5, outlinePaint);
					canvas.drawPath(path, outlinePaint);
					break;
				}
				case 11: { // SELECT-NONE
					if(path == null){
						path = new Path();
						path.moveTo(width / 3, height - height / 4);
						path.lineTo(width / 2, height / 3);
						path.lineTo(width - width / 3, height - height / 4);
						path.lineTo(width / 2, height - height / 3);
						path.close();
					}
					if(outlinePaint == null){
						outlinePaint = new StyledPaint();
						outlinePaint.setAntiAlias(true);
						outlinePaint.setStyle(StyledPaint.strokeStyle);
						outlinePaint.setStrokeWidth(2);
					}
					outlinePaint.withArgb(argb, argb, argb, alpha[0]);
					canvas.drawCircle(width - width / 3, height / 3, 6, outlinePaint);
					canvas.drawPath(path, outlinePaint);
					break;
				}
				case 12: { // CUT
					if(outlinePaint == null){
						outlinePaint = new StyledPaint();
						outlinePaint.setAntiAlias(true);
						outlinePaint.setStyle(StyledPaint.strokeStyle);
						outlinePaint.setStrokeWidth(2);
					}
					outlinePaint.withArgb(argb, argb, argb, alpha[0]);
					// dims is a tenth of the height and sets both the circle radii and the
					// distance of the crossing lines' lower ends from the sides.
					final int frontLeft = width / 4;
					final int dims = height / 10;
					final int layerOffset = height / 4;
					canvas.drawCircle(frontLeft + dims + 3, height - layerOffset - dims, dims - 3, outlinePaint);
					canvas.drawCircle(width - frontLeft - dims - 3, height - layerOffset - dims, dims - 3, outlinePaint);
					int layerRightOffset = dims * 2;
					final int topLineOffset = width / 3;
					canvas.drawLine(frontLeft + layerRightOffset, height - layerOffset - dims, width - topLineOffset, layerOffset, outlinePaint);
					canvas.drawLine(width - frontLeft - layerRightOffset, height - layerOffset - dims, topLineOffset, layerOffset, outlinePaint);
					break;
				}
				case 13: { // COPY
					if(outlinePaint == null){
						outlinePaint = new StyledPaint();
						outlinePaint.setAntiAlias(true);
						outlinePaint.setStyle(StyledPaint.strokeStyle);
						outlinePaint.setStrokeWidth(2);
					}
					outlinePaint.withArgb(argb, argb, argb, alpha[0]);
					canvas.drawRect(width / 3, height / 3, width - width / 4, height - height / 4, outlinePaint);
					canvas.drawRect(width / 4, height / 4, width - width / 3, height - height / 3, outlinePaint);
					break;
				}
				case 14: { // PASTE
					if(outlinePaint == null){
						outlinePaint = new StyledPaint();
						outlinePaint.setAntiAlias(true);
						outlinePaint.setStyle(StyledPaint.strokeStyle);
						outlinePaint.setStrokeWidth(2);
					}
					outlinePaint.withArgb(argb, argb, argb, alpha[0]);
					canvas.drawRect(width / 3, height / 3, width - width / 3, height - height / 4, outlinePaint);
					canvas.drawRect(width / 3 + 4, height / 3 + 4, width - width / 3 - 4, height - height / 4 - 4, outlinePaint);
					canvas.drawRect(width / 2 - width / 10, height / 4, width / 2 + width / 10, height / 3, outlinePaint);
					
					break;
				}
				case 15: { // UNDO|REDO
					if(path == null){
						path = new Path();
						// Two mirrored triangles, one pointing left and one pointing right, 8 px
						// apart at the center.
						path.moveTo(width / 4,     height / 2);
						path.lineTo(width / 2 - 4, height / 2 - height / 8);
						path.lineTo(width / 2 - 4, height / 2 + height / 8);
						path.close();
						
						path.moveTo(width - (width / 4), height / 2);
						path.lineTo(width / 2 + 4, height / 2 - height / 8);
						path.lineTo(width / 2 + 4, height / 2 + height / 8);
						path.close();
					}
					canvas.drawPath(path, paint);
					break;
				}
				} // switch-case
			}
			@Override
			public final void setAlpha(int value){
				// Stored for the next drawContent call.
				alpha[0] = value;
			}
		}; // PathDrawable
	}
}
