package co.prisalor.kuber.callbacks;

/**
 * Receives the rate Kuber converts one currency to another at.
 */
public interface ConversionRateReceivedCallback {
    void onConversionRateReceived(String fromCurrency, String toCurrency, float conversionRate);
}
