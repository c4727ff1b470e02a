package co.prisalor.utils;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * Generates colors for different inputs.
 */

public class ColorGenerator {
    /**
     * Shared palette; a given object always maps to the same one of these six colors while its
     * hash code stays the same.
     */
    public static ColorGenerator RINGO = ColorGenerator.create(Arrays.asList(
            Color.parseColor("#FD8C8C"),
            Color.parseColor("#EDB64B"),
            Color.parseColor("#77C2C2"),
            Color.parseColor("#76B2E3"),
            Color.parseColor("#B49CE0"),
            Color.parseColor("#84CC6D"))
    );

    public static ColorGenerator create(List<Integer> colorList) {
        return new ColorGenerator(colorList);
    }

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colorList) {
        this.colors = colorList;
    }

    /**
     * Picks a color by hash code. The remainder is taken before Math.abs so the index is never
     * negative; an empty list divides by zero.
     */
    public int colorFor(Object obj) {
        int index = Math.abs(obj.hashCode() % colors.size());
        return colors.get(index);
    }
}
