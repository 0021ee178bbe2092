/*
 * Parses one script line of the form type name = value; or type name(value, ...) into a typed
 * declaration, and turns it back into source text. The constructor reads the three-letter type
 * first, because the value, bounds, option, hint and label are all converted or chosen by that
 * type. kindOf decides whether the value follows '=', '(' or '{', and splitArgs cuts the bracketed
 * text into arguments. Numeric types read their arguments as value, min, max, option, hint, label,
 * while text and boolean types read them as value, option, label. Once both bounds are set,
 * interpolate, inRange and fraction map the current value to and from the min-max span.
 */
package qmsh.android.editor;

import qmsh.android.editor.KERNEL.ValueType;

final class Declaration {

  /**
   * Statement shapes, told apart by which of '=', '(' or '{' comes first in a line; NONE means
   * none of the three occurs.
   */
  static final class StatementKind {
    public static final int ASSIGN = 0x01;
    public static final int CALL = 0x02;
    public static final int BLOCK = 0x03;
    public static final int NONE = 0x04;
  }

  /**
   * The unparsed source line this declaration was built from.
   */
  public String line;

  public KERNEL.ValueType type = KERNEL.ValueType.UNDEFINED;
  public String name;
  public String label;
  /**
   * value and defaultValue come from two separate parses of the same text; interpolate rewrites
   * only value.
   */
  public Object value;
  public Object defaultValue;
  public String option;
  /**
   * Bounds are set only for INT, DBL and LNG lines with at least three arguments. While either is
   * null, interpolate does nothing, inRange returns true and fraction returns -1.
   */
  public Object min;
  public Object max;
  public String hint;
  public boolean modified = false;
  public boolean valid = false;

  /**
   * Picks the kind from whichever of '(', '=' and '{' has the lowest index, and an absent
   * character (index -1) never wins. For STR s = "f(x)" the '=' at index 6 precedes '(', so the
   * line is ASSIGN.
   */
  private static final int kindOf(String v) {

    final int a = v.indexOf('(');
    final int b = v.indexOf('=');
    final int c = v.indexOf('{');

    if (b >= 0 && (b < a || a < 0) && (b < c || c < 0))
      return StatementKind.ASSIGN;

    if (a >= 0 && (a < b || b < 0) && (a < c || c < 0))
      return StatementKind.CALL;

    if (c >= 0 && (c < a || a < 0) && (c < b || b < 0))
      return StatementKind.BLOCK;

    return StatementKind.NONE;
  }

  private static final Object parseValue(ValueType type, String line) {

    String val = null;

    // ASSIGN, CALL and BLOCK yield a value; a NONE line leaves it null.
    switch (kindOf(line)) {
      case StatementKind.ASSIGN:
        // Takes the text between the first '=' and any second one; for INT n = 5; this is " 5;",
        // which then becomes 5.
        val = line.split("=")[1];
        val = val.replace(";", "").trim();
        break;

      case StatementKind.CALL:
        // The first argument, split like the others at commas outside quotes and brackets.
        val = splitArgs(line, '(', ')')[0];
        val = val.replace(";", "").trim();
        break;

      case StatementKind.BLOCK:
        // The first argument inside the braces.
        val = splitArgs(line, '{', '}')[0];
        val = val.replace(";", "").trim();
        break;
    }

    return val != null ? convert(type, val) : null;
  }

  /**
   * Requires at least three arguments, so a bound is read only when both the min and max positions
   * exist; arg is a zero-based argument index.
   */
  private static final Object parseArg(ValueType type, String line, int arg) {
    final String val = extractArg(line, arg, 3);
    return val != null ? convert(type, val) : null;
  }

  /**
   * Returns argument arg, trimmed and with one pair of outer quotes removed. It returns null for
   * ASSIGN or NONE lines, for fewer than min arguments, or for a blank argument.
   */
  private static final String extractArg(String line, int arg, int min) {

    String[] args;
    switch (kindOf(line)) {
      case StatementKind.CALL:
        args = splitArgs(line, '(', ')');
        break;
      case StatementKind.BLOCK:
        args = splitArgs(line, '{', '}');
        break;
      default:
        return null;
    }

    if (args == null || args.length < min)
      return null;
    if (args[arg] == null || args[arg].trim().length() <= 0)
      return null;

    return unquote(args[arg].trim());
  }

  // Splits the text between the outer brackets at commas that are
  // neither nested in brackets nor inside quotes.
  private static final String[] splitArgs(String line, char block_open,
                                          char block_close)
  {
    // The span runs from the first opening bracket to the last closing one, so brackets inside the
    // arguments stay in the text. If the closing bracket is missing or comes first, the loop runs
    // zero times and the result is a single empty string.
    int f = line.indexOf(block_open);
    int l = line.lastIndexOf(block_close);

    StringBuilder b = new StringBuilder();
    char[] c = line.toCharArray();

    // br is the nesting depth; q and s track being inside double and single quotes, each toggled
    // only while outside the other.
    int br = 0;
    boolean q = false;
    boolean s = false;

    for (int i = f+1; i < l; i++) {
      switch (c[i]) {
      case '{':
      case '(':
      case '[':
      // Angle brackets count as nesting too, so a comma inside <...> does not split.
      case '<':
        if (!q && !s) br ++;
        break;

      case '}':
      case ')':
      case ']':
      case '>':
        if (!q && !s) br --;
        break;

      case '\'':
        if (!q) s = !s;
        break;

      case '"':
        if (!s) q = !q;
        break;

      case ',':
        if (!q && !s && br == 0) {
          // Top-level commas become a marker that is split on afterwards. For 5, 0, 10 the pieces
          // are "5", " 0" and " 10", and callers trim the spaces.
          b.append(" &&& ");
          continue;
        }

      default: break;
      }
      b.append(c[i]);
    }

    String r = b.toString();
    return r.split(" &&& ");
  }


  /**
   * Turns raw text into a boxed value of the given type, returning null when the text does not
   * parse.
   */
  private static final Object convert(ValueType type, String val) {
    switch (type) {

      case STR:
        try {
          // Strips the first and last characters as quotes and unescapes \". Text shorter than
          // three characters, including an empty "" literal, yields null.
          if (val.length() < 3)
            return null;
          return val.substring(1, val.length() - 1)
            .replace("\\\"","\"");
        } catch (Exception e) {
          break;
        }

      case CHR:
        try {
          if (val.length() < 3)
            return null;
          return val.substring(1, val.length() - 1)
            .replace("\\'","'");
        } catch (Exception e) {
          break;
        }

      case BLN:
        try {
          // Only a leading T or t gives true, so other text such as 0 or yes gives false; empty
          // text throws and yields null.
          return val.charAt(0) == 'T' || val.charAt(0) == 't';
        } catch (Exception e) { break; }

      case INT:
        try {
          return Integer.parseInt(val);
        } catch (Exception e) { break; }

      case DBL:
        try {
          return Double.parseDouble(val);
        } catch (Exception e) { break; }

      case LNG:
        try {
          // A trailing l or L suffix, as literal() writes, is removed before parsing.
          if (val.endsWith("l") || val.endsWith("L"))
            val = val.substring(0, val.length() - 1);
          return Long.parseLong(val);
        } catch (Exception e) { break; }

      default: break;
    }

    return null;
  }

  /**
   * Reads from index 4, just past the three-letter type and one separator, until whitespace, '=',
   * '{' or '('; for INT speed = 3; it returns speed.
   */
  private static final String readName(String line) {

    char[] c = line.toCharArray();
    StringBuilder name = new StringBuilder();

    for (int i = 4; i < c.length; i++) {
      switch (c[i]) {
        case ' ': case '\t': case '\n':
        case '=':
        case '{': case '(':
          return name.toString();
        default: break;
      }
      name.append(c[i]);
    }

    return name.toString();
  }

  /**
   * Matches by position in the parallel KERNEL.valueTypes and valueTypeNames arrays; an unknown
   * prefix gives UNDEFINED.
   */
  private static final ValueType typeOf(String val) {
    for (int i = 0; i < KERNEL.valueTypes.length; i++)
      if (val.equals(KERNEL.valueTypeNames[i]))
        return KERNEL.valueTypes[i];
    return KERNEL.ValueType.UNDEFINED;
  }

  /**
   * Removes the outer characters when both are quote marks, which need not match each other; the
   * caller passes a non-empty trimmed string.
   */
  private static final String unquote(String value) {

    int l = value.length();

    char s = value.charAt(0);
    char e = value.charAt(l-1);

    if ((s == '\'' || s == '"') && (e == '\'' || e == '"'))
      return value.substring(1, l-1);

    return value;
  }

  public Declaration() { }

  public Declaration(String line) {

    this.line = line;

    // The type is read first because every later step converts or chooses fields by it.
    type = typeOf(line.substring(0, 3));
    name = readName(line);

    value = parseValue(type, line);
    defaultValue = parseValue(type, line);

    switch (type) {
      case INT:
      case DBL:
      case LNG:
        min = parseArg(type, line, 1);
        break;
      default: break;
    }

    switch (type) {
      case INT:
      case DBL:
      case LNG:
        max = parseArg(type, line, 2);
        break;
      default: break;
    }

    switch (type) {
      case CHR:
      case STR:
      case BLN:
        // CHR, STR and BLN arguments are value, option, label, while numeric ones are value, min,
        // max, option, hint, label. Each read demands one more argument than its index.
        option = extractArg(line, 1, 2);
        break;
      case INT:
      case DBL:
      case LNG:
        option = extractArg(line, 3, 4);
        break;
      default: break;
    }

    switch (type) {
      case INT:
      case DBL:
      case LNG:
        hint = extractArg(line, 4, 5);
      default: break;
    }

    switch (type) {
      case CHR:
      case STR:
      case BLN:
        label = extractArg(line, 2, 3);
        break;
      case INT:
      case DBL:
      case LNG:
        label = extractArg(line, 5, 6);
        break;
      default: break;
    }
  }

  /**
   * Renders value as source text, escaping the matching quote for CHR and STR and adding an L
   * suffix for LNG; value must be non-null.
   */
  public final String literal() {
    switch (type) {
      case CHR:
        return "'" + value.toString().replace("'", "\\'") + "'";
      case STR:
        return "\"" + value.toString().replace("\"", "\\\"") + "\"";
      case LNG:
        return value.toString() + "L";
      default: return value.toString();
    }
  }

  /**
   * Sets value to min + (max - min) * time, computed in double. INT and LNG results are truncated
   * toward zero, so min 0, max 10 and time 0.25 give 2.
   */
  public final void interpolate(double time) {
    if (min == null || max == null) return;
    switch (type) {

      case INT: value = (int)
        ((
          (double) ((Integer) min)
        )
        + (
          (double) (((Integer) max) - ((Integer) min))
        ) * time);
          break;

      case DBL: value =
        ((Double) min)
        + (((Double) max) - ((Double) min)) * time;
          break;

      case LNG: value = (long)
        ((
          (double) ((Long) min)
        )
        + (
          (double) (((Long) max) - ((Long) min))
        ) * time);
          break;

      default: break;
    }
  }

  /**
   * Inclusive bounds check; to must be boxed in the same class as the bounds, or the cast throws.
   */
  public final boolean inRange(Object to) {
    if (min == null || max == null) return true;
    switch (type) {

      case INT:
        return ((Integer) to) >= ((Integer) min)
            && ((Integer) to) <= ((Integer) max);

      case DBL:
        return ((Double) to) >= ((Double) min)
            && ((Double) to) <= ((Double) max);

      case LNG:
        return ((Long) to) >= ((Long) min)
            && ((Long) to) <= ((Long) max);

      default:
        return true;
    }
  }

  /**
   * Writes the assignment form type name = value;, quoting and escaping value like literal(),
   * lowercasing booleans and adding no LNG suffix. Bounds, option, hint and label are not written.
   */
  public final String toDeclaration() {
    switch (type) {
      case CHR:
        return type.toString() +" "+ name
          +" = '"+ value.toString().replace("'", "\\'") +"';";
      case STR:
        return type.toString() +" "+ name
          +" = \""+ value.toString().replace("\"", "\\\"") +"\";";
      case BLN:
        return type.toString() +" "+ name
          +" = "+ value.toString().toLowerCase() +";";
      default:
        return type.toString() +" "+ name
          +" = "+ value.toString() +";";
    }
  }

  /**
   * Gives the position of value within min..max, so value 5 with bounds 0 and 10 gives 0.5; -1
   * means no numeric range applies.
   */
  public final double fraction() {
    if (min == null || max == null) return -1D;
    switch (type) {

      case BLN:
        return -1D;

      case CHR:
        return -1D;

      case STR:
        return -1D;

      case INT:
        return ((int) value - (int) min)
          / (double)(((int) max - (int) min));

      case DBL:
        return ((double) value - ((double) min))
          / ((double) max - (double) min);

      case LNG:
        return ((double)((long) value - (long) min))
          / (double)(((long) max - (long) min));

      default:
        return -1D;
    }
  }
}
