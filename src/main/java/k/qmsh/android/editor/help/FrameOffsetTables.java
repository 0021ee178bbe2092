/*
 * Holds six fixed tables of int values, each listing an even count of values in ascending order,
 * with some runs shared between tables.
 */
package k.qmsh.android.editor.help;

public final class FrameOffsetTables {
    /**
     * The first six values here are also the first six of secondaryOffsets.
     */
    public static final int[] primaryOffsets = new int[] {
            0, 10, 70, 91, 219, 229, 484, 488, 656, 660, 816, 829, 832, 839, 1815, 1822,
            2258, 2265, 2535, 2542, 2986, 2993, 3260, 3267, 3591, 3598, 4038, 4045, 4440, 4447,
            4697, 4704, 5151, 5158, 5333, 5340, 5813, 5820, 5916, 5923, 6214, 6221, 6302, 6309,
            6541, 6548, 7032, 7039, 7100, 7115
    };
    public static final int[] shortOffsets = new int[] {30, 68, 95, 128};
    public static final int[] rangeOffsets = new int[] {7502, 7511};
    public static final int[] secondaryOffsets = new int[] {
            0, 10, 70, 91, 219, 229, 266, 288, 347, 359, 373, 389, 403, 424, 438, 455,
            457, 479, 971, 997, 1893, 1897, 3527, 3539, 3607, 3628, 3845, 3867, 3980, 3996,
            4051, 4061, 4092, 4107, 4121, 4135, 4150, 4166, 4176, 4202, 4307, 4314, 4634, 4659,
            5049, 5053, 5159, 5175, 5326, 5347, 5376, 5393
    };
    /**
     * Begins with the same four values as shortOffsets, then continues with larger ones.
     */
    public static final int[] extendedOffsets = new int[] {
            30, 68, 95, 128, 2746, 2789, 2827, 2870, 2915, 2961, 3011, 3054,
            3106, 3155, 3191, 3241, 3284, 3334, 3378, 3428, 4669, 4706
    };
    /**
     * The first six values also appear, in order, within secondaryOffsets.
     */
    public static final int[] tailOffsets = new int[] {4092, 4107, 4121, 4135, 4150, 4166, 5997, 6006};
}
