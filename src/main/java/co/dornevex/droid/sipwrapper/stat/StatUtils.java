/*
 * Helpers over RTCP snapshot lists and reports. They read the first local snapshot's codec or
 * sampling rate, and they zero out extreme RTT values.
 */
package co.dornevex.droid.sipwrapper.stat;

import java.util.List;

public class StatUtils {
    /**
     * Throws on an empty list; StatAccumulator.createCallStat turns that into a null result.
     */
    public static String getFirstCodec(List<ClientRtcpStat> localStatList) throws Exception {
        if (localStatList.size() > 0) {
            return localStatList.get(0).getCodec();
        } else {
            throw new Exception();
        }
    }

    public static int getFirstSamplingRate(List<ClientRtcpStat> localStatList) throws Exception {
        if (localStatList.size() > 0) {
            return localStatList.get(0).getSamplingRate();
        } else {
            throw new Exception();
        }
    }

    /**
     * An RTT above 50000 ms is replaced by 0 in a new object that keeps the other fields. For
     * example, 60000 becomes 0, while 49999 is returned unchanged as the same instance.
     */
    public static ReceiverRtcpStat dropOutlierRtt(ReceiverRtcpStat remoteStat) {
        if (remoteStat.getCurrentRoundtripTimeMs() > 50000) {
            return new ReceiverRtcpStat(remoteStat.getSipCallId(), remoteStat.getTotalPacketsLost(), remoteStat.getCurrentInterarrivalJitterMs(), 0);
        }
        return remoteStat;
    }
}
