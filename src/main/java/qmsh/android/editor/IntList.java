/*
 * A growable list of primitive ints with no boxing: add appends into a backing array that doubles
 * in size when full, and toArray returns a trimmed copy.
 */
package qmsh.android.editor;

/*--------------------------------------------------------------------------------------*/
final class IntList
{
    private int capacity;
    /**
     * size and values are public. Only the first size entries of values are meaningful, and
     * values.length is the current capacity.
     */
    public int size;
    public int[] values;

    /*----------------------------------------------------------------------*/
    public IntList()
    {
        capacity = 1000;
        values = new int[capacity];
        size = 0;
    }

    /*----------------------------------------------------------------------*/
    public final void add(int value)
    {
        // Each growth doubles the capacity: the 1001st add moves 1000 values into a 2000-slot
        // array.
        if(size == capacity) {
            capacity *= 2;
            final int[] newValues = new int[capacity];
            System.arraycopy(values, 0, newValues, 0, size);
            values = null;
            values = newValues;
        }
        values[size++] = value;
    }

    /*----------------------------------------------------------------------*/
    public final int[] toArray()
    {
        // The copy length is size, not capacity, so an empty list gives a zero-length array.
        final int[]  ai = new int[size];
        System.arraycopy(values, 0, ai, 0, size);
        return(ai);
    }
}
