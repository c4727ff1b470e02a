/*
 * Summary figures for a series of float samples, as produced by MathUtil.computeStats. There min,
 * max and last are the raw samples, while mean and deviation are rounded to at most two decimals.
 * Values are fixed at construction and exposed only through getters.
 */
package co.dornevex.droid.sipwrapper.stat;

public class MathStats {
    private float min;
    private float max;
    private float last;
    private float mean;
    /**
     * This is the population standard deviation (divided by n, not n - 1), as computed in
     * MathUtil.
     */
    private float deviation;

    public MathStats(float min, float max, float last, float mean, float deviation) {
        this.min = min;
        this.max = max;
        this.last = last;
        this.mean = mean;
        this.deviation = deviation;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getLast() {
        return last;
    }

    public float getMean() {
        return mean;
    }

    public float getDeviation() {
        return deviation;
    }

    @Override
    public String toString() {
        return "MathStats{" +
                "min=" + min +
                ", max=" + max +
                ", last=" + last +
                ", mean=" + mean +
                ", deviation=" + deviation +
                '}';
    }
}
