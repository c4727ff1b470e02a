/*
 * Holds an immutable price result: effective price, label price and sync time.
 * UNAVAILABLE_PRICE_INFO uses -1 for both prices and 0 for the time.
 */
package co.prisalor.app.conman;

public class PriceInfo {
    public static final PriceInfo UNAVAILABLE_PRICE_INFO = new PriceInfo(-1f, -1f, 0L);
    public final float effectivePrice;
    public final float labelPrice;
    public final long syncTime;

    public PriceInfo(float effectivePrice, float labelPrice, long syncTime) {
        this.effectivePrice = effectivePrice;
        this.labelPrice = labelPrice;
        this.syncTime = syncTime;
    }

    /**
     * Whether the price charged is below the label price.
     */
    public boolean isDiscounted() {
        // The comparison is strict, so equal prices, including the -1 and -1 of
        // UNAVAILABLE_PRICE_INFO, do not count as discounted.
        return effectivePrice < labelPrice;
    }

    @Override
    public String toString() {
        return "PriceInfo{" +
                "effectivePrice=" + effectivePrice +
                ", labelPrice=" + labelPrice +
                ", syncTime=" + syncTime +
                '}';
    }
}
