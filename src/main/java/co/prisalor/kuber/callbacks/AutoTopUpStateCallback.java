package co.prisalor.kuber.callbacks;

/**
 * Receives the auto top-up state: whether it is on, whether a credit card is saved, and the
 * amount topped up.
 */
public interface AutoTopUpStateCallback {
    void onStateReceived(boolean isEnabled, boolean isCreditCardSaved, float autoTopUpAmount);
}
