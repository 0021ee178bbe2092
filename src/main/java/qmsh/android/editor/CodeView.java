/*
 * Renders monospaced source text with one colour and weight per token code, and sets its layout
 * params to the size of the whole text. The static highlight method turns a string into a
 * SymbolTable that holds the characters and one token code for each. setContent installs that
 * table, rebuilds the line index, applies size and colours to the paints, and resizes the view.
 * Edits go through a GapBuffer made on the first edit, and its arrays are copied back into the
 * table before the index is rebuilt. draw paints the selection, then the text in one pass per
 * token code.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

class CodeView extends RelativeLayout
{
	/* Token types for syntax highlighting */
	static final byte TOKEN_DEFAULT = 0;
	static final byte TOKEN_RETURN = 1;
	static final byte TOKEN_OPEN_BRACKET = 2;
	static final byte TOKEN_CLOSE_BRACKET = 3;
	static final byte TOKEN_NUMBER = 4;
	static final byte TOKEN_STRING = 5;
	static final byte TOKEN_TYPENAME = 6;
	static final byte TOKEN_STRUCT = 7;
	static final byte TOKEN_OPERATOR = 8;
	static final byte TOKEN_COMMENT = 9;
	static final byte TOKEN_PREPROC = 10;

	/**
	 * Each palette holds one colour per theme column; column = EditorState.getSizeMode() - 1,
	 * so that mode must stay in 1..3.
	 */
	private static final int[] PALETTE_DEFAULT = new int[] { 0xfff8f8f8, 0xff202020, 0xff202020 };
	private static final int[] PALETTE_DARK = new int[] { 0xffffcc00, 0xff000000, 0xff208000 };
	private static final int[] PALETTE_BLUE = new int[] { 0xff40a020, 0xff40a020, 0xff208080 };
	private static final int[] PALETTE_GREEN = new int[] { 0xffc04020, 0xffc04020, 0xff802000 };
	private static final int[] PALETTE_RED = new int[] { 0xff80c0f0, 0xff4080c0, 0xff0080f0 };
	private static final int[] PALETTE_ORANGE = new int[] { 0xffc0f080, 0xff80c040, 0xff80c040 };
	private static final int[] PALETTE_TEAL = new int[] { 0xff4080c0, 0xff004080, 0xff004080 };
	private static final int[] PALETTE_YELLOW = new int[] { 0xffffc000, 0xff402080, 0xff402080 };
	private static final int[] PALETTE_LIGHT = new int[] { 0xfff8f8f8, 0xff202020, 0xff202020 };
	private static final int[] PALETTE_GREY = new int[] { 0xff808080, 0xff808080, 0xff808080 };
	private static final int[] PALETTE_BROWN = new int[] { 0xffa060e0, 0xff8040c0, 0xff8040c0 };

	/**
	 * Indexed first by token code, because updateTypefaces reads THEMES[i] for paint i, so row k
	 * colours TOKEN_ code k. The row order must follow the TOKEN_ constants, and each row needs
	 * three columns.
	 */
	public static final int[][] THEMES = new int[][] {
	    PALETTE_DEFAULT,
	    PALETTE_DARK,
	    PALETTE_BLUE,
	    PALETTE_GREEN,
	    PALETTE_RED,
	    PALETTE_ORANGE,
	    PALETTE_TEAL,
	    PALETTE_YELLOW,
	    PALETTE_LIGHT,
	    PALETTE_GREY,
	    PALETTE_BROWN,
	};

	/**
	 * One flag per token code, read by initPaints to set fake bold. It is true for RETURN,
	 * OPEN_BRACKET, CLOSE_BRACKET, TYPENAME, STRUCT, OPERATOR and PREPROC.
	 */
	public static final boolean[] BOLD_FLAGS = new boolean[] {
	    false, true, true, true, false,
	    false, true, true, true, false, true,
	};

	static long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Words coded TOKEN_TYPENAME by highlight only where a delimiter sits on each side, so "I"
	 * inside "INT2" or "xI" stays uncoded.
	 */
	private static final String[] KEYWORDS = new String[] {
	    "INT", "DBL", "LNG", "BLN", "CHR",
	    "STR", "MSH", "SHP", "ARY", "ENT",
	    "ENM", "MAP", "void", "enum",
	    "I", "D", "L", "B", "C", "S",
	    "G2", "G3", "2D", "3D", "ET", "E", "A", "T", "M",
	};

	/**
	 * Works on a char copy of the text in passes that refine one code array: comments, then single
	 * characters, then number corrections, then return, keywords, strings and '#' names. A later
	 * pass wins where two overlap. Null text gives null. hi_ops only decides whether bracket codes
	 * survive; operator codes are reset to default either way.
	 */
	public static SymbolTable highlight(String text, boolean hi_ops)
	{
		if (text == null)
		{
			return null;
		}

		Stopwatch sw = new Stopwatch((byte) 0);
		final int N = text.length();
		char[] buf = text.toCharArray();
		byte[] cs = new byte[N];

		for (int i = 0; i < N; i++) cs[i] = TOKEN_DEFAULT;
		for (int i = 0; i < N; i++)
		{
			// A // comment is coded through its newline, and the loop's own i++ then steps past
			// that newline.
			if (buf[i] == '/' && i < N - 1 && buf[i+1] == '/')
			{
				while (i < N && buf[i] != '\n')
				{
					cs[i] = TOKEN_COMMENT;
					i++;
				}
				if (i < N)
				{
					cs[i] = TOKEN_COMMENT;
				}
			}
			else if (buf[i] == '/' && i < N - 1 && buf[i+1] == '*')
			{
				// An unterminated block comment runs to the end; the closing i++ plus the loop's
				// own i++ step past both characters of the terminator. An opener that ends the
				// text leaves i at N.
				cs[i] = cs[i+1] = TOKEN_COMMENT;
				i += 2;
				while (i < N - 1 && !(buf[i] == '*' && buf[i+1] == '/'))
				{
					cs[i] = TOKEN_COMMENT;
					i++;
				}
				if (i < N) cs[i] = TOKEN_COMMENT;
				if (i < N - 1)
				{
					cs[i+1] = TOKEN_COMMENT;
				}
				i++;
			}
		}
		// Blanking commented characters in buf keeps later passes from reading digits, quotes, '#'
		// or operators inside comments as code; the real characters are put back before the table
		// is built.
		for (int i = 0; i < N; i++)
		{
			if (cs[i] == TOKEN_COMMENT)
			{
				buf[i] = ' ';
			}
		}
		// Spaces left by blanked comments match no case here, so comment codes survive this pass.
		for (int i = 0; i < N; i++)
		{
			switch (buf[i])
			{
				case '!':
				case '^':
				case '&':
				case '*':
				case '-':
				case '+':
				case '=':
				case '|':
				case '/':
				case '>':
				case '<':
				case '~':
					cs[i] = TOKEN_OPERATOR;
					break;
				case '(':
				case '[':
				case '{':
					cs[i] = TOKEN_OPEN_BRACKET;
					break;
				case '}':
				case ']':
				case ')':
					cs[i] = TOKEN_CLOSE_BRACKET;
					break;
				case '%':
					cs[i] = TOKEN_OPERATOR;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					cs[i] = TOKEN_NUMBER;
					break;
			}
		}
		// Only a dot between two digit codes is numeric, so "1.5" is one number, while the dots in
		// "a.b" and "1.x" become member-access codes.
		for (int i = 0; i < N; i++)
		{
			if (buf[i] == '.')
			{
				if (i > 0 && i < N - 1 && cs[i-1] == TOKEN_NUMBER && cs[i+1] == TOKEN_NUMBER)
				{
					cs[i] = TOKEN_NUMBER; // floats
				}
				else
				{
					cs[i] = TOKEN_STRUCT; // struct member ref
				}
			}
		}
		// A minus right before a digit joins the number, as in "-3". A later pass turns it back
		// into an operator when a number also precedes it.
		for (int i = 0; i < N; i++)
		{
			if (buf[i] == '-')
			{
				if (i < N - 1 && cs[i+1] == TOKEN_NUMBER)
				{
					cs[i] = TOKEN_NUMBER;
				}
			}
		}
		// Demotes a digit glued to a word. In "a12" the 'a' demotes '1', then the now-default '1'
		// demotes '2' on the next step. Only a default-coded character triggers this, so a bracket
		// or operator before a digit leaves it numeric. In "a-1" the demoted cell is the minus,
		// which becomes an operator and leaves '1' numeric.
		for (int i = 0; i < N - 1; i++)
		{
			if (cs[i] != TOKEN_NUMBER &&
			    cs[i+1] == TOKEN_NUMBER &&
			    cs[i] == TOKEN_DEFAULT &&
			    buf[i] != ',' &&
			    buf[i] != ' ' &&
			    buf[i] != '\n' &&
			    buf[i] != '-' &&
			    buf[i] != ':')
			{
				// sometimes a number follows some other symbol directly
				cs[i+1] = buf[i+1] == '-' ?
				    TOKEN_OPERATOR :
				    TOKEN_DEFAULT;
			}
		}
		    // Mirrors the forward pass from the right: in "12a" the 'a' demotes '2', then '2'
		    // demotes '1'. A semicolon, 'l' or 'L' after a digit does not demote it, which keeps
		    // the long suffix for the next pass.
		    for (int i = N - 1; i > 0; i--)
		    {
		     if (cs[i] != TOKEN_NUMBER && cs[i-1] == TOKEN_NUMBER && cs[i] == TOKEN_DEFAULT && buf[i] != ',' && buf[i] != ' ' && buf[i] != '\n' && buf[i] != ';' && buf[i] != ':' && buf[i] != 'l' && buf[i] != 'L') // sometimes a number precedes some other symbol directly
		     {
		      cs[i-1] = buf[i-1] == '-' ? TOKEN_OPERATOR : TOKEN_DEFAULT;
		     }
		    }
		    // For example, "10L" ends as three number cells.
		    for (int i = N - 1; i > 0; i--)
		    {
		     if (cs[i] != TOKEN_NUMBER && cs[i-1] == TOKEN_NUMBER && (buf[i] == 'l' || buf[i] == 'L')) // long suffix
		     {
		      cs[i] = TOKEN_NUMBER;
		     }
		    }
		    // In "2-3" the negative-literal pass made the minus numeric; with numbers on both
		    // sides it becomes an operator again.
		    for (int i = 1; i < N - 1; i++)
		    {
		     if (buf[i] == '-' && cs[i-1] == TOKEN_NUMBER && cs[i+1] == TOKEN_NUMBER) // minus between two numbers
		     {
		      cs[i] = TOKEN_OPERATOR;
		     }
		    }
		    // "return" is coded only with a delimiter on each side. indexOf searches the original
		    // text, so a "return" inside a comment is also found, because the blanked spaces in
		    // buf around it count as delimiters.
		    int i = 0;
		    // At offset 0 there is no preceding character, so only the following one is checked,
		    // against a smaller set.
		    if (text.startsWith("return") && N > 6 && (buf[6] == '\n' || buf[6] == ' ' || buf[6] == '(' || buf[6] == '{'))
		    {
		     for (int j = 0; j < 6; j++) cs[j] = TOKEN_RETURN;
		     i = 6;
		    }
		    while (i < N && (i = text.indexOf("return", i)) >= 0)
		    {
		     if (i > 0 && i < N - 1 && i + 6 < N && (buf[i-1] == ';' || buf[i-1] == '\n' || buf[i-1] == ' ' || buf[i-1] == ',' || buf[i-1] == '(' || buf[i-1] == ')' || buf[i-1] == '{' || buf[i-1] == '}' || buf[i-1] == '[' || buf[i-1] == ']') && (buf[i+6] == ';' || buf[i+6] == '\n' || buf[i+6] == ' ' || buf[i+6] == ',' || buf[i+6] == '(' || buf[i+6] == ')' || buf[i+6] == '{' || buf[i+6] == '}' || buf[i+6] == '[' || buf[i+6] == ']'))
		     {
		      for (int j = i; j < i + 6; j++) cs[j] = TOKEN_RETURN;
		     }
		     i += 6;
		    }
		    // Cells that are blank in buf were comment text, so a "return" matched inside a
		    // comment gets its comment code back.
		    for (i = 0; i < N; i++) if (cs[i] == TOKEN_RETURN && buf[i] == ' ') cs[i] = TOKEN_COMMENT;

		    // Each keyword is coded in the same way as return, with ':' also accepted as a
		    // delimiter. A match inside a comment is undone by the blank check after this loop.
		    for (i = 0; i < KEYWORDS.length; i++)
		    {
		     int n = KEYWORDS[i].length();
		     int j = 0;
		     if (text.startsWith(KEYWORDS[i]) && N > n && (buf[n] == '\n' || buf[n] == ' '))
		     {
		      for (int k = 0; k < n; k++) cs[k] = TOKEN_TYPENAME;
		      j = n;
		     }
		     while (j < N && (j = text.indexOf(KEYWORDS[i], j)) >= 0)
		     {
		      if (j > 0 && j < N - 1 && j + n < N && (buf[j-1] == ';' || buf[j-1] == '\n' || buf[j-1] == ' ' || buf[j-1] == ':' || buf[j-1] == ',' || buf[j-1] == '(' || buf[j-1] == ')' || buf[j-1] == '{' || buf[j-1] == '}' || buf[j-1] == '[' || buf[j-1] == ']') && (buf[j+n] == ';' || buf[j+n] == '\n' || buf[j+n] == ' ' || buf[j+n] == ':' || buf[j+n] == ',' || buf[j+n] == '(' || buf[j+n] == ')' || buf[j+n] == '{' || buf[j+n] == '}' || buf[j+n] == '[' || buf[j+n] == ']'))
		      {
		       for (int k = j; k < j + n; k++) cs[k] = TOKEN_TYPENAME;
		      }
		      j += n;
		     }
		    }
		    for (i = 0; i < N; i++) if (cs[i] == TOKEN_TYPENAME && buf[i] == ' ') cs[i] = TOKEN_COMMENT;

		    // Runs after the return and keyword passes, so quoted text gets the string code even
		    // when it contains those words. Quotes inside comments were blanked and start no
		    // string.
		    for (i = 0; i < N; i++) // character and string constants
		    {
		     if (buf[i] == '\'')
		     {
		      cs[i] = TOKEN_STRING;
		      // A backslash escapes the next character, so an escaped quote does not close; a
		      // string also ends at a newline, so an unclosed one colours only the rest of its line.
		      while (++i < N && buf[i] != '\'' && buf[i] != '\n')
		      {
		       cs[i] = TOKEN_STRING;
		       if (buf[i] == '\\' && i + 1 < N && buf[i+1] != '\n') cs[++i] = TOKEN_STRING;
		      }
		      if (i < N) cs[i] = TOKEN_STRING;
		      i++;
		     }
		     else if (buf[i] == '\"')
		     {
		      cs[i] = TOKEN_STRING;
		      while (++i < N && buf[i] != '\"' && buf[i] != '\n')
		      {
		       cs[i] = TOKEN_STRING;
		       if (buf[i] == '\\' && i + 1 < N && buf[i+1] != '\n') cs[++i] = TOKEN_STRING;
		      }
		      if (i < N) cs[i] = TOKEN_STRING;
		      i++;
		     }
		    }
		    // Codes from '#' up to the first ':', '(', '{', '[', ';' or newline, leaving that
		    // delimiter alone. A '#' already coded as string is skipped.
		    for (i = 0; i < N; i++) // names prefixed with '#'
		    {
		     if (buf[i] != '#' || cs[i] == TOKEN_STRING) continue;
		     cs[i] = TOKEN_PREPROC;
		     while (++i < N && buf[i] != ':' && buf[i] != '(' && buf[i] != '{' && buf[i] != '\n' && buf[i] != ';' && buf[i] != '[') cs[i] = TOKEN_PREPROC;
		    }
		    // Copies the original characters back over the blanked comments, so the table carries
		    // the real text.
		    text.getChars(0, N, buf, 0);
		    if (hi_ops)
		    {
		     for (i = 0; i < N; i++) if (cs[i] == TOKEN_OPERATOR) cs[i] = TOKEN_DEFAULT;
		    }
		    else
		    {
		     for (i = 0; i < N; i++) if (cs[i] == TOKEN_OPEN_BRACKET || cs[i] == TOKEN_CLOSE_BRACKET || cs[i] == TOKEN_OPERATOR) cs[i] = TOKEN_DEFAULT;
		    }
		    final SymbolTable st = new SymbolTable(text, N, buf, cs);
		    sw.stop().printElapsed("SYNTAX-HIGHLIGHT-RUNTIME : ");
		    return st;
	}

	int contentWidth;
	int contentHeight;
	SymbolTable styledText;
	int lineCount;
	/**
	 * Per-line start offset, end offset (at the newline or at text end, with the newline excluded)
	 * and length, all filled by buildLineIndex.
	 */
	int[] lineStarts;
	private int[] lineEnds;
	int[] lineLengths;

	/**
	 * Kept ordered so that start <= end. selectionReversed records that the cursor is at the
	 * start. Each column is its offset minus the start of its line.
	 */
	private int selectionStart = 0;
	private int selectionEnd = 0;
	boolean hasSelection = false;
	int selectionStartColumn = 0;
	int selectionEndColumn = 0;
	int selectionStartLine = 0;
	int selectionEndLine = 0;
	boolean selectionReversed = false;

	private Paint.FontMetrics fontMetrics;
	int lineHeight;
	int baseline;
	int charWidth;
	int maxLineLength;

	/**
	 * Pixel margins: the offsets shift where text and selection are drawn, and together with the
	 * extras they add to the content size.
	 */
	int offsetX;
	int offsetY;
	int extraWidth;
	int extraHeight;
	int scrollOffset = 0;
	private QMSHEditor editor;

	/**
	 * Scans for newlines twice, once to count lines and once to fill the arrays, which are
	 * reallocated only when the count changes. For "ab\ncd" it gives starts {0,3}, ends {2,5},
	 * lengths {2,2} and maxLineLength 3; the extra column leaves room for a cursor after the last
	 * character. With no text it yields one empty line. It ends by collapsing the selection to
	 * offset 0, so each edit clears it.
	 */
	private void buildLineIndex()
	{
		int N = 0;
		if (styledText != null)
		{
			for (int i = 0; i < styledText.length; i++)
			{
				if (styledText.symbols[i] == '\n') N++;
			}
		}
		N++;
		if (lineCount != N)
		{
			lineCount = N;
			lineStarts = new int[N];
			lineEnds = new int[N];
			lineLengths = new int[N];
		}
		if (styledText != null)
		{
			int n = 0;
			for (int i = 0; i < styledText.length; i++)
			{
				if (styledText.symbols[i] == '\n')
				{
					lineEnds[n++] = i;
					lineStarts[n] = i + 1;
				}
			}
			lineStarts[0] = 0;
			lineEnds[N-1] = styledText.length;
		}
		maxLineLength = 0;
		if (styledText != null)
		{
			for (int i = 0; i < N; i++)
			{
				lineLengths[i] = lineEnds[i] - lineStarts[i];
				if (lineLengths[i] > maxLineLength)
				{
					maxLineLength = lineLengths[i];
				}
			}
			maxLineLength++; // room for cursor at end of line!
		}

		setSelectionRange(0, 0);
	}

	/**
	 * Row height and baseline come from the default-token paint's metrics, each one pixel less.
	 * The width of "A" is used for every column, which relies on the monospaced typeface. This
	 * must run before updateSize, which reads fontMetrics.
	 */
	private void measureFont()
	{
		fontMetrics = paints[0].getFontMetrics();
		lineHeight = (int)(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
		baseline = (int)(-fontMetrics.top);
		lineHeight--;
		baseline--;
		charWidth = (int)paints[0].measureText("A");
	}

	/**
	 * Width is the margins plus maxLineLength columns. For example, 40 columns of 12 px with
	 * offsetX 50 and extraWidth 0 give 530 px. Height is lineCount rows plus the font's bottom
	 * extent. The view must already have layout params.
	 */
	private void updateSize()
	{
		contentWidth = offsetX + extraWidth + maxLineLength * charWidth;
		contentHeight = offsetY + extraHeight + lineCount * lineHeight + (int)fontMetrics.bottom;

		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = contentWidth;
		lp.height = contentHeight;
		requestLayout();
	}

	/**
	 * The paints get no text size or colour until setTextSize or setContent calls updateTypefaces.
	 * The background colour has a zero alpha byte.
	 */
	public CodeView(QMSHEditor editor)
	{
		super(editor);
		this.editor = editor;

		initPaints();

		setBackgroundColor(0x808080);
	}

	/**
	 * One paint per token code, indexed like THEMES and BOLD_FLAGS.
	 */
	private StyledPaint[] paints = null;
	StyledPaint lineNumberPaint;
	private StyledPaint selectionPaint;

	private void initPaints()
	{
		paints = new StyledPaint[11];
		for (int i = 0; i < paints.length; i++)
		{
			StyledPaint p = new StyledPaint();
			p.setAntiAlias(true);
			p.setStyle(StyledPaint.fillStyle);
			p.setTypeface(typeface);
			paints[i] = p;
			if (BOLD_FLAGS[i]) paints[i].setFakeBoldText(true);
		}
		StyledPaint linenums = new StyledPaint();
		linenums.setAntiAlias(true);
		linenums.setStyle(StyledPaint.fillStyle);
		linenums.setTypeface(typeface);
		linenums.setTextAlign(StyledPaint.rightAlign);
		lineNumberPaint = linenums.withColor(0xff808080);

		StyledPaint sel = new StyledPaint();
		sel.setAntiAlias(false);
		sel.setStyle(StyledPaint.fillStyle);
		selectionPaint = sel.withColor(0x20f8c000);
	}

	public final int lineForOffset(int offset)
	{
		if (styledText != null)
		{
			for (int i = 0; i < lineCount; i++)
			{
				if (lineStarts[i] + lineLengths[i] >= offset) return i;
			}
		}
		return 0;
	}

	/**
	 * After the first edit the text comes from the gap buffer. Before that it comes from the
	 * table's label, and it is empty with neither.
	 */
	public final String getText()
	{
		return editBuffer != null ? editBuffer.text.toString() : (styledText != null ? styledText.label : "");
	}

	/**
	 * Wraps plain text with a zero-filled code array, so every character carries TOKEN_DEFAULT.
	 * Use highlight with setContent to get colours.
	 */
	public final CodeView setText(String text)
	{
		if (text == null) return setContent((SymbolTable)null);
		return setContent(new SymbolTable(text, text.length(), text.toCharArray(), new byte[text.length()]));
	}

	/**
	 * Drops any gap buffer, so later edits start from the new table. Paints are updated before
	 * refreshLayout because measureFont reads text size from paints[0].
	 */
	public final CodeView setContent(SymbolTable st)
	{
		editBuffer = null;
		styledText = st;
		buildLineIndex();
		updateTypefaces();
		refreshLayout();
		invalidate();
		return this;
	}

	/**
	 * Ignored when there is no content. The first edit wraps the table in a GapBuffer. After each
	 * change, the buffer's arrays are copied back into the table so draw sees them. The lines are
	 * then reindexed, which clears the selection, and the view is resized.
	 */
	public final void insertChar(int ofs, char ch)
	{
		if (styledText == null)
		{
			return;
		}
		if (editBuffer == null)
		{
			editBuffer = new GapBuffer(styledText);
		}
		editBuffer.insertChar(ofs, ch);
		styledText.length = editBuffer.length;
		styledText.symbols = editBuffer.chars;
		styledText.codes = editBuffer.flags;
		styledText.buffer = editBuffer.scratch;
		styledText.counts = editBuffer.counts;
		buildLineIndex();
		updateSize();
		invalidate();
	}

	/**
	 * Removes start..end through the gap buffer, then syncs the table, line index and size in the
	 * same way as insertChar.
	 */
	public final void applyEdit(int start, int end)
	{
		if (styledText == null)
		{
			return;
		}
		if (editBuffer == null)
		{
			editBuffer = new GapBuffer(styledText);
		}
		editBuffer.deleteRange(start, end);
		styledText.length = editBuffer.length;
		styledText.symbols = editBuffer.chars;
		styledText.codes = editBuffer.flags;
		styledText.buffer = editBuffer.scratch;
		styledText.counts = editBuffer.counts;
		buildLineIndex();
		updateSize();
		invalidate();
	}

	/* Inserts text into the view at the specified offset. */
	public final void insertText(int ofs, String text)
	{
		if (styledText == null)
		{
			return;
		}
		if (editBuffer == null)
		{
			editBuffer = new GapBuffer(styledText);
		}
		editBuffer.insertString(ofs, text);
		styledText.length = editBuffer.length;
		styledText.symbols = editBuffer.chars;
		styledText.codes = editBuffer.flags;
		styledText.buffer = editBuffer.scratch;
		styledText.counts = editBuffer.counts;
		buildLineIndex();
		updateSize();
		invalidate();
	}

	/**
	 * Returns 0 when there is no content or when line is at or past lineCount.
	 */
	public final int lineStart(int line)
	{
		return styledText != null && line < lineCount ?
		    lineStarts[line] : 0;
	}

	Typeface typeface = Typeface.MONOSPACE;

	/**
	 * Paint i takes the colour THEMES[i] in the column chosen by the size mode, so each token code
	 * gets its own colour per mode. lineNumberPaint keeps the colour set in initPaints.
	 */
	final void updateTypefaces()
	{
		int themeIndex = EditorState.getSizeMode() - 1;
		for (int i = 0; i < paints.length; i++)
		{
			StyledPaint p = paints[i];
			p.setTypeface(typeface);
			p.setTextSize(textSize);
			p.withColor(THEMES[i][themeIndex]);
		}
		lineNumberPaint.setTypeface(typeface);
		lineNumberPaint.setTextSize(textSize);
	}

	/**
	 * Accepts either order: (5, 2) stores start 2 and end 5 and sets selectionReversed, so the
	 * cursor reports the line and column of offset 2. hasSelection is left unchanged, so nothing
	 * is painted until that flag is set.
	 */
	public final void setSelectionRange(int start, int end)
	{
		selectionReversed = end < start;
		selectionStart = start < end ? start : end;
		selectionEnd = end > start ? end : start;
		selectionStartLine = lineForOffset(selectionStart);
		selectionEndLine = lineForOffset(selectionEnd);
		selectionStartColumn = selectionStart - lineStarts[selectionStartLine];
		selectionEndColumn = selectionEnd - lineStarts[selectionEndLine];
		invalidate();
	}

	/**
	 * Returns null when the view holds no content.
	 */
	public final String getTextRange(int start, int end)
	{
		if (editBuffer != null)
		{
			return editBuffer.substring(start, end);
		}
		if (styledText != null)
		{
			return styledText.label.substring(start, end);
		}
		return null;
	}

	private int textSize = -1;
	private int textSizeSp = -1;

	/**
	 * Converts the size through QMSHEditor.dpToPxExact, truncates it, and lowers an odd result by
	 * one: 31.5 px gives 31 and then 30. Paints, metrics and size are then updated in that order.
	 */
	public final CodeView setTextSize(int size)
	{
		textSizeSp = size;
		textSize = (int)(QMSHEditor.dpToPxExact((float)size));
		if (textSize % 2 != 0)
		{
			textSize--;
		}
		updateTypefaces();
		refreshLayout();
		invalidate();
		return this;
	}

	final void refreshLayout()
	{
		measureFont();
		updateSize();
	}

	public final int getLength()
	{
		return styledText != null ? styledText.length : 0;
	}

	/**
	 * The selection is painted first so the text falls on top. A multi-line selection is drawn as
	 * a band on the start line from the start column to the line end, full bands on the lines
	 * between, and a band on the end line up to the end column. An empty line gets one column so
	 * it still shows.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		System.currentTimeMillis();
		canvas.getWidth();
		canvas.getHeight();
		final int ofsx = offsetX;
		final int ofsy = offsetY;
		if (styledText != null)
		{
			if (hasSelection)
			{
				if (selectionStartLine != selectionEndLine)
				{
					canvas.drawRect(ofsx + selectionStartColumn * charWidth, ofsy + selectionStartLine * lineHeight, ofsx + (lineLengths[selectionStartLine] == 0 ? 1 : lineLengths[selectionStartLine]) * charWidth, ofsy + (selectionStartLine + 1) * lineHeight, selectionPaint);

					for (int i = selectionStartLine + 1; i < selectionEndLine; i++)
					{
						canvas.drawRect(ofsx, ofsy + i * lineHeight, ofsx + (lineLengths[i] == 0 ? 1 : lineLengths[i]) * charWidth, ofsy + (i + 1) * lineHeight, selectionPaint);
					}

					canvas.drawRect(ofsx, ofsy + selectionEndLine * lineHeight, ofsx + selectionEndColumn * charWidth, ofsy + (selectionEndLine + 1) * lineHeight, selectionPaint);
				}
				else
				{
					canvas.drawRect(ofsx + selectionStartColumn * charWidth, ofsy + selectionStartLine * lineHeight, ofsx + selectionEndColumn * charWidth, ofsy + (selectionEndLine + 1) * lineHeight, selectionPaint);
				}
			}

			// Each token code gets its own pass. The scratch buffer is filled with that code's
			// characters and spaces elsewhere, then every line is drawn from it with that code's
			// paint. Because columns are fixed-width, the passes overlay into the full coloured
			// text. Codes with a zero count are skipped.
			char[] buf = styledText.buffer;
			if (editor.codeEditor.pfdnEnabled)
			{
				// member-access dots are drawn as circles
				for (int type = 0; type < styledText.counts.length; type++)
				{
					if (styledText.counts[type] > 0)
					{
						// The circle's centre sits a quarter row above the baseline, with a radius
						// of an eighth of a row: for lineHeight 32 that is 8 px up with a 4 px
						// radius.
						if (type == TOKEN_STRUCT)
						{
							for (int i = 0; i < styledText.length; i++)
							{
								buf[i] = styledText.codes[i] != type ? ' ' : '.';
							}
							for (int i = 0; i < lineCount; i++)
							{
								int ls = lineStarts[i];
								int ln = lineLengths[i];
								int y = ofsy + i * lineHeight + baseline;
								StyledPaint p = paints[type];
								for (int j = 0; j < ln; j++)
								{
									if (buf[ls + j] == '.')
									{
										canvas.drawCircle(ofsx + j * charWidth + charWidth / 2, y - lineHeight / 4, lineHeight / 8, p);
									}
								}
							}
							continue;
						}
						for (int i = 0; i < styledText.length; i++)
						{
							buf[i] = styledText.codes[i] != type ? ' ' : styledText.symbols[i];
						}
						for (int i = 0; i < lineCount; i++)
						{
							canvas.drawText(buf, lineStarts[i], lineLengths[i], ofsx, ofsy + i * lineHeight + baseline, paints[type]);
						}
					}
				}
			}
			else
			{
				for (int type = 0; type < styledText.counts.length; type++)
				{
					if (styledText.counts[type] > 0)
					{
						for (int i = 0; i < styledText.length; i++)
						{
							buf[i] = styledText.codes[i] != type ? ' ' : styledText.symbols[i];
						}
						for (int i = 0; i < lineCount; i++)
						{
							canvas.drawText(buf, lineStarts[i], lineLengths[i], ofsx, ofsy + i * lineHeight + baseline, paints[type]);
						}
					}
				}
			}
		}
	}

	/**
	 * Null until the first edit, and null again after setContent. While set, it supplies the text
	 * for getText and getTextRange.
	 */
	private GapBuffer editBuffer;

	/**
	 * The cursor is at the start position when the range was given reversed, and at the end
	 * position otherwise.
	 */
	public final int getCursorColumn()
	{
		return selectionReversed ? selectionStartColumn : selectionEndColumn;
	}

	public final int getCursorLine()
	{
		return selectionReversed ? selectionStartLine : selectionEndLine;
	}
}
