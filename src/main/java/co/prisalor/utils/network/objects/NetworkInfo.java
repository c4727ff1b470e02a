package co.prisalor.utils.network.objects;

/**
 * The kind of the active connection; the mobile kind is set only for a MOBILE connection.
 */
public class NetworkInfo {
    private final NetworkConnectionType connectionType;
    private MobileNetworkConnectionType mobileConnectionType;

    public NetworkInfo(NetworkConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public NetworkConnectionType getConnectionType() {
        return connectionType;
    }

    public MobileNetworkConnectionType getMobileConnectionType() {
        return mobileConnectionType;
    }

    public void setMobileConnectionType(MobileNetworkConnectionType mobileConnectionType) {
        this.mobileConnectionType = mobileConnectionType;
    }
}
