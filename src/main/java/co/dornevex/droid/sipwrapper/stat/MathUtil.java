/*
 * Reduces a list of float samples to a MathStats of min, max, last, mean and population standard
 * deviation, in two passes over the list.
 */
package co.dornevex.droid.sipwrapper.stat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class MathUtil {
    public static MathStats computeStats(List<Float> values) {
        // Null or empty input gives null, which flows on as a null jitter or RTT entry in
        // CallStat.
        if (values == null || values.isEmpty()) return null;
        float sum = values.get(0);
        float min = sum;
        float max = sum;
        // min and max start from the first value, so the loop starts at index 1. An else-if is
        // enough because a value below the current min cannot also exceed max.
        for (int i = 1, size = values.size(); i < size; ++i) {
            float current = values.get(i);
            if (min > current) {
                min = current;
            } else if (current > max) {
                max = current;
            }
            sum += current;
        }

        // For [2, 4, 6] the sum is 12, so the mean is 4.
        float mean = sum / values.size();

        float avgDeviationSquared = 0;

        for (Float value : values) {
            avgDeviationSquared += Math.pow(value - mean, 2);
        }
        // For [2, 4, 6] the squared deviations sum to 4 + 0 + 4 = 8, and 8 / 3 = 2.667, whose
        // square root is about 1.633; it is stored as 1.63 after formatting.
        float deviation = (float) Math.sqrt(avgDeviationSquared / values.size());

        // rounds to two decimals; a fixed locale keeps the output parseable by Float.valueOf
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        mean = Float.valueOf(df.format(mean));
        deviation = Float.valueOf(df.format(deviation));

        // last is the final sample, taken unrounded, so for [2, 4, 6] it is 6.
        float last = values.get(values.size() - 1);
        return new MathStats(min, max, last, mean, deviation);
    }

}
