/*
 * Splits a tagged script into seven sections, counts the lines of each, and decides whether the
 * script runs in sequential or parallel mode. The constructor does all of the parsing into the
 * public fields, and hasErrors, getSubElements and toString only read them afterwards. In parallel
 * mode, extractSubElements pairs each argument of the single return statement with the body of the
 * matching QMSH statement, wrapped in any global prefix and suffix. The constructor records
 * problems in errors and errorCount, while extractSubElements reports them through reportMessage
 * and returns null.
 */
package qmsh.android.editor;

import java.util.Locale;

final class ScriptParser {
	
	/**
	 * Position i here maps to the same section field in both the constructor's switch and
	 * toString, so the order must match both.
	 */
	public static final String[] SECTIONS =
		new String[] {"DIRECTIVES", "PARAMETERS", "FUNCTIONS", "OPERATIONS", "ERRORS", "WARNINGS", "NOTES"};
	
	public static final class ParseMode {
		public static final int SEQUENTIAL = 1;
		public static final int PARALLEL = 2;
		private static final int[] VALUES = {SEQUENTIAL, PARALLEL};
		
		/**
		 * Returns a copy, so callers cannot change the shared VALUES array.
		 */
		public static int[] values(){
			return VALUES.clone();
		}
		
		protected ParseMode(){}
	}
	
	public int mode;
	
	public String directives;
	public String parameters;
	public String functions;
	public String operations;
	
	public String errors;
	public String warnings;
	public String notes;
	
	public int directiveCount;
	public int parameterCount;
	public int functionCount;
	public int operationCount;
	
	public int errorCount;
	public int warningCount;
	public int noteCount;
	
	public ScriptParser (String script){
		mode = ParseMode.SEQUENTIAL;
		directives = null;
		parameters = null;
		functions = null;
		operations = null;
		
		errors = null;
		warnings = null;
		notes = null;
		
		directiveCount = 0;
		parameterCount = 0;
		functionCount =  0;
		operationCount = 0;
		
		errorCount = 0;
		warningCount = 0;
		noteCount = 0;
		
		// Every closing tag must be present. Otherwise end is -1 and substring throws.
		for (int i = 0; i < SECTIONS.length; ++i) {
			String sec = SECTIONS[i];
			String open = "<" + sec + ">";
			String close = "</" + sec + ">";
			int begin = script.indexOf(open) + open.length();
			int end = script.indexOf(close);
			// begin + 1 skips one character past the opening tag. For "<NOTES>\nx\n</NOTES>",
			// begin is 7, end is 10, and content is "x\n".
			String content = script.substring(begin + 1, end);
			int count;
			// A section holding only whitespace counts as zero lines. Inner blank lines are still
			// counted, so "a\n\nb" gives 3.
			if (content.trim().length() == 0){
				count = 0;
			} else {
				count = content.trim().split("\n").length;
			}
			switch (i) {
				case 0: { directives = content; directiveCount = count; break; }
				case 1: { parameters = content; parameterCount = count; break; }
				case 2: { functions = content; functionCount = count; break; }
				case 3: { operations = content; operationCount = count; break; }
				case 4: { errors = content; errorCount = count; break; }
				case 5: { warnings = content; warningCount = count; break; }
				case 6: { notes = content; noteCount = count; break; }
				default: { break; }
			}
		}
		
		// Parallel mode needs "#PARALLEL;" somewhere in the directives, in any letter case, plus a
		// single operation line of the form return{...};
		if (directives != null && directives.length() > 0) {
			if (directives.toUpperCase().contains("#PARALLEL;")){
				if (operationCount > 1) {
					// errors already holds the script's own ERRORS section, so this text is
					// appended to it and errorCount adds to that section's line count.
					errors += "SUPERFLUOUS STATEMENTS AT ROOT-OPERATIVE-SCOPE IN PARALLEL-ASSEMBLY -> EXPECTED SINGLE PARALLEL-RETURN STATEMENT;\n";
					++ errorCount;
				} else {
					// Only spaces are removed, so "return { a(x) };" becomes "return{a(x)};" and
					// passes, while a tab before the brace makes it fail.
					String op = operations.trim().replace(" ", "");
					if (op.startsWith("return\u007B") &&
						op.endsWith("\u007D;")) {
						mode = ParseMode.PARALLEL;
					} else {
						errors += "INVALID-PARALLEL-RETURN-ERROR;\n";
						++ errorCount;
					}
				}
			}
		}
		
		System.out.println(toString());
	}
	
	/**
	 * Checks the text rather than errorCount, so an ERRORS section of pure whitespace means no
	 * errors.
	 */
	public final boolean hasErrors(){
		return errors != null && errors.trim().length() > 0;
	}
	
	public final String[][] getSubElements (){
		return extractSubElements(this, null);
	}
	
	/**
	 * Returns one row per argument of the return statement, in the form {argument, source}. The
	 * source is null when no QMSH statement's signature equals that argument. Any structural error
	 * returns null and leaves the message in errorBuffer[0] when a buffer is given.
	 */
	public static final String[][] extractSubElements (ScriptParser p, String[] errorBuffer) {
		
		if (p.mode != ParseMode.PARALLEL) {
			return null;
		}
		
		// The two line counts bound the number of non-empty lines the loop below can store, so
		// this array cannot overflow.
		String[] qmshStatements = new String[p.directiveCount + p.functionCount];
		
		String globalPrefix = null;
		String globalSuffix = null;
		
		int qmshIndex = 0;
		
		// Directives and functions are scanned as one list of lines, so prefix, suffix and QMSH
		// lines may sit in either section.
		String ds = p.directives.trim() + "\n" + p.functions.trim();
		String[] hds = ds.split("\n");
		
		for (int i = 0; i < hds.length; ++i) {
			String hd = hds[i];
			
			if (hd == null || (hd.length() <= 0)) {
				continue;
			}
			
			// Case, underscores and '#' are ignored, so "#Global_Prefix {...}" becomes
			// "GLOBALPREFIX {...}".
			String um = hd.toUpperCase(Locale.ROOT).replace("_", "").replace("#", "");
			
			// Prefix and suffix checks both run before the bare GLOBAL check, so a "GLOBALPOST..."
			// line is taken as a suffix. Only the first prefix is kept, and later ones are
			// reported and skipped.
			if (um.startsWith("PRE") ||
				um.startsWith("PREFIX") ||
				um.startsWith("GLOBALPRE") ||
				um.startsWith("GLOBALPREFIX")){
				if (globalPrefix == null){
					globalPrefix = hd;
				} else {
					reportMessage(errorBuffer, "ERROR: GLOBAL-PREFIX-ALREADY-DEFINED!");
				}
				continue;
			}
			
			if (um.startsWith("POST") ||
				um.startsWith("POSTFIX") ||
				um.startsWith("SUFFIX") ||
				um.startsWith("GLOBALPOST") ||
				um.startsWith("GLOBALPOSTFIX") ||
				um.startsWith("GLOBALSUFFIX")){
				if (globalSuffix == null){
					globalSuffix = hd;
				} else {
					reportMessage(errorBuffer, "ERROR: GLOBAL-SUFFIX-ALREADY-DEFINED!");
				}
				continue;
			}
			
			// Any remaining line starting with GLOBAL, such as "GLOBAL {...}", counts as the
			// prefix.
			if (um.startsWith("GLOBAL")){
				if (globalPrefix == null){
					globalPrefix = hd;
				} else {
					reportMessage(errorBuffer, "ERROR: GLOBAL-PREFIX-ALREADY-DEFINED!");
				}
				continue;
			}
			
			if (um.startsWith("QMSH")) {
				qmshStatements[qmshIndex] = hd;
				++ qmshIndex;
			} else {
				// The comparison is exact, so "#PARALLEL;" is skipped while a trailing space makes
				// it unknown. Unknown lines are reported without stopping the scan.
				if (um.compareTo("PARALLEL;") == 0){
					continue;
				}
				reportMessage(errorBuffer, "UNKNOWN-PARALLEL-TYPE : { "+ hd + " };");
			}
		}
		
		String ret = null;
		// Zero operation lines and several operation lines fail here with different messages.
		if (p.operationCount == 1){
			ret = p.operations;
		}
		
		if (ret == null) {
			reportMessage(errorBuffer, ((p.operationCount == 0) ?
				"ERROR-IN-PARALLEL-ASSEMBLY : MISSING RETURN!" :
				"ERROR-IN-PARALLEL-ASSEMBLY : GREATER-THAN-ONE TOP-LEVEL OPERATIVE SCRIPT STATEMENT!"));
			return null;
		}
		
		// 123 and 125 are '{' and '}'. The body runs from the first opening brace to the last
		// closing one, so nested braces stay inside it.
		int retStart = ret.indexOf(123);
		int retEnd = ret.lastIndexOf(125);
		
		if (retStart < 0 || retEnd < 0 || retEnd < retStart) {
			reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MALFORMED RETURN!");
			return null;
		}
		
		String inner = ret.substring(retStart + 1, retEnd).trim();
		
		if (inner.length() == 0) {
			reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : EMPTY (ZERO-LENGTH) RETURN!");
			return null;
		}
		
		// 40 and 41 are '(' and ')'. The whole body must contain at least one of each before it is
		// split.
		int open = inner.indexOf(40);
		int close = inner.indexOf(41);
		if (open < 0 || close < 0){
			reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MISSING SUB-ELEMENT INVOCATION IN RETURN!");
			return null;
		}
		
		// Arguments are split on every comma, so an invocation cannot hold a comma of its own. For
		// "return { a(x), b(y) };" the pieces "a(x)" and " b(y)" become "x" and "y".
		String[] invocations = inner.split(",");
		
		for (int i = 0; i < invocations.length; ++i) {
			open = invocations[i].indexOf(40);
			close = invocations[i].lastIndexOf(41);
			if (open < 0 || close < 0 || close < open) {
				reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MALFORMED SUB-ELEMENT INVOCATIVE-REFERENCE IN RETURN!");
				return null;
			}
			invocations[i] = invocations[i].substring(open + 1, close).trim();
		}
		
		// Only the text between the outermost braces is kept, so "#PRE { init; }" gives "init;".
		if (globalPrefix != null) {
			open = globalPrefix.indexOf(123);
			close = globalPrefix.lastIndexOf(125);
			if (open < 0 || close < 0 || close < open) {
				reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MALFORMED GLOBAL-PREFIX!");
				return null;
			}
			globalPrefix = globalPrefix.substring(open + 1, close).trim();
		}
		
		if (globalSuffix != null) {
			open = globalSuffix.indexOf(123);
			close = globalSuffix.lastIndexOf(125);
			if (open < 0 || close < 0 || close < open) {
				reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MALFORMED GLOBAL-SUFFIX!");
				return null;
			}
			globalSuffix = globalSuffix.substring(open + 1, close).trim();
		}
		
		String[] methodSources = new String[invocations.length];
		
		for (int i = 0; i < methodSources.length; ++ i) {
			String invocation = invocations[i];
			String ms = null;
			
			// The first matching QMSH statement wins, and any later duplicate is ignored.
			for (int j = 0; j < qmshStatements.length; ++ j) {
				if (qmshStatements[j] == null)
					continue;
				
				String sd = qmshStatements[j];
				int lp = sd.indexOf(40);
				int rp = sd.indexOf(41);
				
				if (lp < 0 || rp < 0 || rp < lp) continue;
				
				// The signature ends at the first ')', not the last. So "QMSH (x) { body }" has
				// signature "x" and source "body".
				String sig = sd.substring(lp + 1, rp).trim();
				if (sig.compareTo(invocation) == 0){
					lp = sd.indexOf(123);
					rp = sd.lastIndexOf(125);
					if (lp < 0 || rp < 0 || rp < lp) {
						reportMessage(errorBuffer, "ERROR-IN-PARALLEL-ASSEMBLY : MALFORMED SUB-ELEMENT SOURCE-DEFINITION : [" + sig + "]");
						return null;
					}
					ms = sd.substring(lp + 1, rp).trim();
					break;
				}
			}
			
			methodSources[i] = ms;
		}
		
		// An argument with no matching statement keeps a null source rather than receiving the
		// prefix alone.
		if (globalPrefix != null) {
			for (int i = 0; i < methodSources.length; ++ i) {
				if (methodSources[i] != null)
					methodSources[i] = globalPrefix + "\n" + methodSources[i];
			}
		}
		
		if (globalSuffix != null) {
			for (int i = 0; i < methodSources.length; ++ i) {
				if (methodSources[i] != null)
					methodSources[i] = methodSources[i] + "\n" + globalSuffix;
			}
		}
		
		String[][] result = new String[methodSources.length][2];
		
		for (int i = 0; i < methodSources.length; ++ i) {
			result[i][0] = invocations[i];
			result[i][1] = methodSources[i];
		}
		
		return result;
	}
	
	/**
	 * Each call overwrites errorBuffer[0], so only the latest message survives. With a null or
	 * empty buffer, messages are only printed.
	 */
	private static final void reportMessage (String[] errorBuffer, String msg) {
		System.out.println(msg);
		if (errorBuffer != null && errorBuffer.length > 0)
			errorBuffer[0] = msg;
	}
	
	@Override
	public final String toString (){
		// Each section's text follows its heading with no separator added, so its own trailing
		// newline ends the line.
		String[] contents = new String[] {
			directives, parameters, functions, operations,
			errors, warnings, notes
		};
		StringBuilder sb = new StringBuilder();
		sb.append("PARSE:\nQMSH_SCRIPT {\n");
		for (int i = 0; i < SECTIONS.length; ++i) {
			sb.append("\u2192 ");
			sb.append(SECTIONS[i]);
			sb.append(":\n");
			sb.append(contents[i]);
		}
		sb.append("};");
		return sb.toString();
	}
}
