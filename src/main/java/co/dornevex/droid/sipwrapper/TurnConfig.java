/*
 * Describes a TURN server for ICE, with its address, whether UDP is used and its STUN credentials,
 * and makes this Parcelable. The credentials are written first, then a Bundle with the server and
 * the UDP flag. CREATOR reads them in that same order, so a change to one side needs the same
 * change on the other.
 */
package co.dornevex.droid.sipwrapper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents an ICE transport config for Turn server.
 */
public class TurnConfig implements Parcelable {

    private String turnServer;
    private boolean isUDP;
    private StunAuthCred authCred;

    private static final String BUNDLE_TURN_SERVER = "bundle_turn_server";
    private static final String BUNDLE_IS_UDP = "bundle_is_udp";

    public TurnConfig(String turnServer, boolean isUDP, StunAuthCred authCred) {
        this.turnServer = turnServer;
        this.isUDP = isUDP;
        this.authCred = authCred;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // A null authCred is written as a null parcelable and reads back as null.
        out.writeParcelable(authCred, flags);
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TURN_SERVER, turnServer);
        bundle.putBoolean(BUNDLE_IS_UDP, isUDP);
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TurnConfig> CREATOR = new Parcelable.Creator() {
        public TurnConfig createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public TurnConfig[] newArray(int size) {
            return createArray(size);
        }

        public TurnConfig readFromParcel(final Parcel in) {
            // Uses StunAuthCred's class loader so the nested object can be rebuilt through its
            // CREATOR.
            final StunAuthCred stunAuthCred = in.readParcelable(StunAuthCred.class.getClassLoader());
            final Bundle bundle = in.readBundle();
            final String turnServer = bundle.getString(BUNDLE_TURN_SERVER);
            // getBoolean gives false when the key is absent.
            final boolean isUDP = bundle.getBoolean(BUNDLE_IS_UDP);
            return new TurnConfig(turnServer, isUDP, stunAuthCred);
        }

        public TurnConfig[] createArray(int size) {
            return new TurnConfig[size];
        }
    };


}
