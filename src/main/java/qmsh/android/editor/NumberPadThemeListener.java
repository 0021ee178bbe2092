/*
 * Restyles the number pad when the editor's theme value changes, turning the 1-based value into an
 * index for the color tables and the shader array. It swaps colors on the paint objects the keypad
 * draws with, then invalidates the keypad and its buttons so that their next draw uses them.
 */
package qmsh.android.editor;

final class NumberPadThemeListener implements EditorState.ValueListener {

    final NumberPadView owner;
    final StyledPaint fillPaint;
    final GradientShader[] shaders;
    final StyledPaint labelPaint;
    final ColorBar keypad;
    final int buttonCount;
    final ImageBuilder[] buttons;

    NumberPadThemeListener(NumberPadView owner, StyledPaint fillPaint, GradientShader[] shaders, StyledPaint labelPaint, ColorBar keypad, ImageBuilder[] buttons) {
        this.owner = owner;
        this.fillPaint = fillPaint;
        this.shaders = shaders;
        this.labelPaint = labelPaint;
        this.keypad = keypad;
        // Always three, the length of the DONE, backspace and close button array that
        // NumberPadView passes in.
        this.buttonCount = 3;
        this.buttons = buttons;
    }

    @Override
    public final void onValueChanged(int newValue) {
        final int k = newValue - 1;
        owner.setBackgroundColor(KeyboardLayout.themeBackgroundColors[k]);
        (owner.displayFrame).setBackgroundColor(KeyboardLayout.themeShiftColors[k]);
        (owner.topRow).setBackgroundColor(KeyboardLayout.themeRowColors[k]);
        (owner.bottomRow).setBackgroundColor(KeyboardLayout.themeBackgroundColors[k]);
        fillPaint.setShader(shaders[k]);
        labelPaint.withColor(KeyboardLayout.themeTextColors[k]);
        keypad.invalidate();
        for(int j = 0; j < buttonCount; j++) {
            buttons[j].invalidate();
        }
        (owner.displayText).setTextColor(KeyboardLayout.themeLabelColors[k]);
    }
}
