/*
 * Stores a labelled set of symbols with one byte code per symbol, and counts how often each code
 * occurs at construction.
 */
package qmsh.android.editor;

final class SymbolTable {
	public int length;
	public char[] symbols;
	public byte[] codes;
	public String label;
	
	public SymbolTable (String l, int len, char[] s, byte[] c) {
		label = l;
		length = len;
		symbols = s;
		codes = c;
		
		countFrequencies();
	}
	
	public char[] buffer;
	public int[] counts;
	
	/**
	 * Every code in the first length entries must lie in 0 to 10 to index the 11 counters. buffer
	 * is only allocated here, not filled.
	 */
	private void countFrequencies () {
		buffer = new char[length];
		counts = new int[11];
		for (int i = 0; i < counts.length; ++i) {
			counts[i] = 0;
		}
		for (int i = 0; i < length; ++i) {
			++counts[codes[i]];
		}
	}
	
}
