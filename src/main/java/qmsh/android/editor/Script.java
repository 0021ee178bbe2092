/*
 * Holds a parsed script in which each non-blank source line becomes one Declaration. validate then
 * builds a text error report for declarations lacking a known type, a name or a parsed value.
 * Callers look declarations up by name and can signal changes through a registered ChangeListener.
 */
package qmsh.android.editor;

import java.util.Vector;

final class Script {

  private String source;

  public Declaration[] declarations;

  public String error = null;
  public String[] names = null;
  public int[] indices = null;

  ChangeListener listener;

  public Script() { }

  public Script(String code) {
    parse(code);
  }

  /**
   * Replaces the source and declarations wholesale and re-runs validation, so error always matches
   * the latest parse.
   */
  private boolean parse(String code) {

    source = code;
    String[] lines = code.split("\n");

    Vector<Declaration> parsed = new Vector<Declaration>();
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().length() <= 0) continue;
      parsed.add(new Declaration(lines[i]));
    }
    declarations = parsed.toArray(new Declaration[0]);

    validate();
    return true;
  }

  private void validate() {

    StringBuilder buffer = new StringBuilder();
    if (declarations != null)
      for (int i = 0; i < declarations.length; i++) {
        if (declarations[i] != null) {

          // A line with an unknown type and no parsable value yields → ERROR : | TYPE | INIT |.
          // There is one row per failing declaration, and it does not name the line.
          boolean type = declarations[i].type != KERNEL.ValueType.UNDEFINED;
          boolean name = declarations[i].name != null;
          boolean init = declarations[i].defaultValue != null
                      && declarations[i].value        != null;

          String buf = type && name && init ? null :
            "→ ERROR : "
              + (type ? "" : "| TYPE ")
              + (name ? "" : "| NAME ")
              + (init ? "" : "| INIT ")
            + "|";

          if (buf != null) buffer.append(buf).append("\n");
        } else buffer.append("→ ERROR : NULL-PARAMETER\n");
      }

    String msg = buffer.toString();
    // error is null rather than empty when every declaration passes.
    if (msg.length() > 0)
      error = msg;
    else
      error = null;
  }

  /**
   * Linear search returning the first declaration whose name equals the argument, or null.
   */
  public final Declaration findByName(String name) {
    if (name == null) return null;
    if (declarations == null) return null;
    for (int i = 0, l = declarations.length; i < l; i++)
      if (name.equals(declarations[i].name))
        return declarations[i];
    return null;
  }

  public final boolean hasError() {
    return error != null && error.trim().length() > 0;
  }

  /**
   * Calls onChange only when something has been assigned to the package-visible listener field.
   */
  public final void notifyListener() {
    if (listener != null)
      listener.onChange();
  }

  public interface ChangeListener {
    public void onChange();
  }
}
