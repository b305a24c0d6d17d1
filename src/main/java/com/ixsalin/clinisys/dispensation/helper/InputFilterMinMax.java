package com.ixsalin.clinisys.dispensation.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit that would leave the field holding a number outside the min to max range. The
 * bounds may be given in either order.
 */
public class InputFilterMinMax  implements InputFilter{
    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Throws NumberFormatException if either bound is not an integer.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // the number the field would hold once the typed text replaces dest[dstart, dend)
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
            // a number still short of the range is let through while more digits can bring it in
            for (long low = input * 10L, high = low + 9; low >= 0 && low <= Math.max(min, max); low *= 10, high = high * 10 + 9)
                if (high >= Math.min(min, max))
                    return null;
        } catch (NumberFormatException nfe) { }
        // Returning an empty string drops the typed text. An edit that leaves the field empty or
        // non-numeric fails to parse and is dropped as well.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // evaluate the "greater" number as different a or b can determine the range
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
