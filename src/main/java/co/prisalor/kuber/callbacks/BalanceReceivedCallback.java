package co.prisalor.kuber.callbacks;

/**
 * Receives the available balance Kuber answered a balance request with.
 */
public interface BalanceReceivedCallback {
    void onBalanceReceived(float balance);
}
