/*
 * Enumerates recharge tiers, each with a lookup name, string and drawable resource ids, and
 * mutable bounds and presence flags. from(String) finds a slab by its name field. from(double)
 * chooses a slab for a recharge amount, using the mutable minRechargeValue and isPresent fields.
 */
package co.prisalor.app.conman;

import co.prisalor.R;

public enum PriceSlab {
    BRONZE("bronze", R.string.bronze, R.drawable.bronze, 0, Double.MAX_VALUE, true),
    SILVER("silver", R.string.silver, R.drawable.silver, 0, Double.MAX_VALUE, false),
    GOLD("gold", R.string.gold, R.drawable.gold, 0, Double.MAX_VALUE, false),
    PLATINUM("platinum", R.string.platinum, R.drawable.platinum, 0, Double.MAX_VALUE, false);

    public final String name;
    public final int string;
    public final int image;
    /**
     * These three fields are mutable on enum singletons, so any change is seen everywhere in the
     * process.
     */
    public double minRechargeValue;
    public double maxRechargeValue;
    public boolean isPresent;

    PriceSlab(String name, int string, int image, double minRechargeValue, double maxRechargeValue, boolean isPresent) {
        this.name = name;
        this.string = string;
        this.image = image;
        this.minRechargeValue = minRechargeValue;
        this.maxRechargeValue = maxRechargeValue;
        this.isPresent = isPresent;
    }

    public static PriceSlab from(String name) {
        for (PriceSlab priceSlab : values()) {
            if (priceSlab.name.equals(name)) return priceSlab;
        }
        // A null name also lands here, because equals(null) is false for every slab.
        throw new IllegalArgumentException("name is not a valid " + PriceSlab.class.getSimpleName());
    }

    // Find the highest price slab whose min value is < rechargeAmount && has isPresent = TRUE
    // return it, else return Bronze
    public static PriceSlab from(double rechargeAmount) {
        PriceSlab maxSlab = BRONZE;
        for (PriceSlab slab : values()) {
            // Later slabs overwrite earlier ones, so the result is the last qualifying slab in
            // declaration order, and the minimum must be strictly exceeded. With the defaults only
            // BRONZE is present. If SILVER were present with minimum 100, 150 gives SILVER, while
            // 100 gives BRONZE.
            if (rechargeAmount > slab.minRechargeValue && slab.isPresent == true) {
                maxSlab = slab;
            }
        }
        return maxSlab;
    }

}
