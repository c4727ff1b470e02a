package co.prisalor.kuber.callbacks;

/**
 * Receives the credit Kuber grants a new user.
 */
public interface InitialCreditCallback {
    void onInitialCreditReceived(float initialCredit);
}
