/*
 * Keeps editable text twice: as a StringBuilder used for substring reads, and as parallel char and
 * flag arrays with a tally per flag value in counts. It is seeded from a SymbolTable's symbols,
 * codes, counts and label. Inserts and deletes update both copies, shifting array elements one
 * slot per step. Inserted characters always get flag 0 and are counted in counts[0]. A delete
 * lowers the tally of each removed character's flag. scratch is only reallocated on growth.
 */
package qmsh.android.editor;

final class GapBuffer {
	private int capacity;
	public int length;
	public char[] chars;
	public byte[] flags;
	StringBuilder text;
	public int[] counts;
	public char[] scratch;

	public GapBuffer(SymbolTable table) {
		this.length = table.length;
		// Capacity starts at twice the table length, at least 1, so an empty table still gets
		// arrays.
		this.capacity = Math.max(1, this.length * 2);
		this.chars = new char[this.capacity];
		this.flags = new byte[this.capacity];
		this.text = new StringBuilder(table.label);
		this.counts = new int[table.counts.length];
		this.scratch = new char[this.capacity];

		int i;
		for (i = 0; i < this.length; ++i) {
			this.chars[i] = table.symbols[i];
		}

		for (i = 0; i < this.length; ++i) {
			this.flags[i] = table.codes[i];
		}

		for (i = 0; i < this.counts.length; ++i) {
			this.counts[i] = table.counts[i];
		}

	}

	/**
	 * The caller sets the new capacity first; only the live length is copied, and scratch is
	 * replaced by a blank array.
	 */
	private void grow() {
		char[] newChars = new char[this.capacity];
		byte[] newFlags = new byte[this.capacity];
		char[] newScratch = new char[this.capacity];
		System.arraycopy(this.chars, 0, newChars, 0, this.length);
		System.arraycopy(this.flags, 0, newFlags, 0, this.length);
		this.chars = newChars;
		this.flags = newFlags;
		this.scratch = newScratch;
	}

	public final void insertChar(int index, char c) {
		// Uses >= so a free slot remains after the insert; for example, length 3 with capacity 4
		// grows to 8.
		if (this.length + 1 >= this.capacity) {
			this.capacity *= 2;
			this.grow();
		}

		this.text.insert(index, c);

		// Shifts from the end backward so no element is overwritten before it moves.
		for (int i = this.length - 1; i >= index; --i) {
			this.chars[i + 1] = this.chars[i];
			this.flags[i + 1] = this.flags[i];
		}

		this.chars[index] = c;
		this.flags[index] = 0;
		++this.counts[0];
		++this.length;
	}

	/**
	 * Removes the range from start up to but not including end. Tallies are lowered first, while
	 * flags still hold the removed entries. The loop then shifts the tail left by one slot once
	 * per removed character.
	 */
	public final void deleteRange(int start, int end) {
		int count = end - start;
		this.text.delete(start, end);

		int i;
		for (i = start; i < end; ++i) {
			--this.counts[this.flags[i]];
		}

		for (i = 0; i < count; ++i) {
			int j = end - i;

			while (j < this.length - i) {
				this.chars[j - 1] = this.chars[j];
				this.flags[j - 1] = this.flags[j];
				++j;
			}

			this.chars[this.length - i] = ' ';
			this.flags[this.length - i] = 0;
		}

		this.length -= count;
	}

	public final void insertString(int index, String s) {
		int added = s.length();
		// Doubles capacity, or sets it to twice the new length when doubling is not enough; for
		// example, length 10, capacity 12 and 20 added characters give capacity 60.
		if (this.length + added >= this.capacity) {
			if (this.length + added >= this.capacity * 2) {
				this.capacity = (this.length + added) * 2;
			} else {
				this.capacity *= 2;
			}

			this.grow();
		}

		this.text.insert(index, s);
		char[] newChars = s.toCharArray();
		int count = newChars.length;

		// Each character shifts the tail one slot right and is placed at index + k with flag 0, so
		// the cost grows with the current length times the inserted count.
		for (int k = 0; k < count; ++k) {
			for (int i = this.length - 1; i >= index; --i) {
				this.chars[i + 1 + k] = this.chars[i + k];
				this.flags[i + 1 + k] = this.flags[i + k];
			}

			this.chars[index + k] = newChars[k];
			this.flags[index + k] = 0;
			++this.counts[0];
		}

		this.length += added;
	}

	/**
	 * Reads from the StringBuilder copy, not the char array.
	 */
	public final String substring(int start, int end) {
		return this.text.substring(start, end);
	}
}
