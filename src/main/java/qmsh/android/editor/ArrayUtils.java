/*
 * Static helpers that copy or join primitive arrays into newly allocated arrays, so callers can
 * change the result without touching the inputs. Each method returns null for a null argument, and
 * the joining methods skip null members instead of failing on them.
 */
package qmsh.android.editor;

/* ---------------------------------------------------------------------------------------*/
class ArrayUtils
        /*-----------------------------------------*/
{
    /**-------------------------------------------------------------------------------------**/
    public static final double[] copyDoubles(final double[] sa)
    {
        // A null source gives null, not an empty array. An empty source gives a new zero-length
        // array.
        if(sa == null) return(null);
        double[] da = new double[sa.length];
        System.arraycopy(sa, 0, da, 0, da.length);
        return(da);
    }

    /**-------------------------------------------------------------------------------------**/
    public static final double[] concatDoubles(final double[]... dsa) {
        if(dsa == null) return(null);
        int dsac = 0;
        // A first pass adds up the lengths, counting null members as zero, so the result is
        // allocated once at its exact size. For example, {1.0,2.0}, null, {3.0} totals 3.
        for(int dsai=0;  dsai<dsa.length;  ++dsai) dsac += dsa[dsai] == null? 0 : dsa[dsai].length;
        int
                idx = 0;
        double[]
                dsac_concat = new double[dsac];
        for(int dsai=0;  dsai<dsa.length;  ++dsai) {
            if(dsa[dsai] == null) { continue; }
            else {
                for(int i=0;  i<dsa[dsai].length;  ++i) {
                    // idx runs across all members in argument order and ends equal to dsac, so
                    // every slot is filled.
                    dsac_concat[idx++] = dsa[dsai][i];
                }
            }
        }
        return(dsac_concat);
    }

    /**-------------------------------------------------------------------------------------**/
    public static final int[] concatInts(final int[]... isa) {
        if(isa == null) return(null);
        int isac = 0;
        // Uses the same two-pass scheme as concatDoubles: concatInts({1,2}, null, {3}) is sized to
        // 3 and yields {1,2,3}, and a call with no arguments yields an empty array.
        for(int isai=0;  isai<isa.length;  ++isai) isac += isa[isai] == null? 0 : isa[isai].length;
        int
                idx = 0;
        int[]
                isac_concat = new int[isac];
        for(int isai=0;  isai<isa.length;  ++isai) {
            if(isa[isai] == null) { continue; }
            else {
                for(int i=0;  i<isa[isai].length;  ++i) {
                    isac_concat[idx++] = isa[isai][i];
                }
            }
        }
        return(isac_concat);
    }

    /**-------------------------------------------------------------------------------------**/
    public static final int[] copyInts(final int[] sa)
    {
        // Same rules as copyDoubles: null gives null, and anything else gives a new array of equal
        // length with the same values.
        if(sa == null) return(null);
        int[] da = new int[sa.length];
        System.arraycopy(sa, 0, da, 0, da.length);
        return(da);
    }

    /**-------------------------------------------------------------------------------------**/

}
