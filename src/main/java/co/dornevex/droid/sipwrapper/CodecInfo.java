/*
 * Holds a codec's id, priority and description so Android can pass them through a Parcel.
 * writeToParcel packs the three values into one Bundle under fixed keys, and CREATOR reads that
 * Bundle back into a new instance.
 */
package co.dornevex.droid.sipwrapper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CodecInfo implements Parcelable
{
    private String _codecId;
    private int _priority;
    private String _desc;
    /**
     * Keys shared by writeToParcel and readFromParcel. Changing one side alone makes reads return
     * null for the strings and 0 for the priority.
     */
    private static final String BUNDLE_ID = "codec_bundle_info_id";
    private static final String BUNDLE_PRIORITY = "codec_bundle_priority";
    private static final String BUNDLE_DESC = "codec_bundle_desc";

    public static final Parcelable.Creator<CodecInfo> CREATOR = new Parcelable.Creator()
    {
        public Object createFromParcel(Parcel in)
        {
            return readFromParcel(in);
        }

        public Object[] newArray(int size)
        {
            return createArray(size);
        }

        // Consumes exactly the single Bundle that writeToParcel wrote, so a parcel holding other
        // data must keep the same write order.
        public CodecInfo readFromParcel(Parcel in)
        {
            String id;
            int priority;
            String desc;
            Bundle bundle = in.readBundle();

            id = bundle.getString(BUNDLE_ID);
            priority = bundle.getInt(BUNDLE_PRIORITY);
            desc = bundle.getString(BUNDLE_DESC);
            return new CodecInfo(id, priority, desc);
        }

        public CodecInfo[] createArray(int size)
        {
            return new CodecInfo[size];
        }
    };

    public CodecInfo(String codecId, int priority, String desc)
    {
        _codecId = codecId;
        _priority = priority;
        _desc = desc;
    }

    public String toString()
    {
        return "CodecInfo{" +
                "_codecId='" + _codecId + '\'' +
                ", _priority=" + _priority +
                ", _desc='" + _desc + '\'' +
                '}';
    }

    /**
     * 0 means no file descriptors are written.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle b = new Bundle();
        b.putString(BUNDLE_ID, _codecId);
        b.putInt(BUNDLE_PRIORITY, _priority);
        b.putString(BUNDLE_DESC, _desc);
        dest.writeBundle(b);
    }
}
