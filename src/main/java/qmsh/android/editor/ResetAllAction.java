/*
 * Resets every declaration of the view's paramGroup to its default, updating its value label and
 * slider. It then notifies once, unless the view is in assemble mode. confirmReset passes it to
 * the confirm dialog when no row is marked.
 */
package qmsh.android.editor;

/** Resets all parameters to their default values. */

final class ResetAllAction implements TaskStep {

  final ParameterView view;

  ResetAllAction(ParameterView view) {
    this.view = view;
  }

  @Override
  public final void execute() {
    for (int i=0;i<view.paramGroup.declarations.length;i++) {
      // The check is identity (==), so equal boxed values held in different objects still get
      // reset.
      if (view.paramGroup.declarations[i].value == view.paramGroup.declarations[i].defaultValue)
        continue;

      view.paramGroup.declarations[i].value = view.paramGroup.declarations[i].defaultValue;
      final Declaration decl = view.paramGroup.declarations[i];
      view.valueViews[i].setText(decl.defaultValue.toString());
      if (decl.min != null && decl.max != null)
        view.seekBars[i].setProgress((int) (decl.fraction() * 10000.0));

      // Flags parameter as changed.
      decl.valid = true;
    }

    // Notifies external listener of reset parameters.
    if (!view.assemble)
      view.paramGroup.notifyListener();
  }
}
