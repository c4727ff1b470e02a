/*
 * Extends the detailed per-call report with the codec, sampling rate, call duration and the call's
 * addresses. The constructor hands the shared fields to DetailedStatsReport and keeps these four
 * here under their Gson names, such as sampling_rate and call_addresses. The class exposes no
 * getters.
 */
package co.dornevex.droid.sipwrapper.stat;

import com.google.gson.annotations.SerializedName;

public class SummaryStatsReport extends DetailedStatsReport {

  @SerializedName("codec")
  private String codec;

  @SerializedName("sampling_rate")
  private long samplingRate;

  @SerializedName("duration")
  private long duration;

  @SerializedName("call_addresses")
  private CallAddressesStatReport callAddressesStatReport;

  public SummaryStatsReport(String uniqueCallId, String userUri, DirectionalStatReport incomingStats,
                            DirectionalStatReport outgoingStats, CallAddressesStatReport callAddressesStatReport,
                            MathStatReport delayStats, String codec, long samplingRate, long duration, double userRating) {

    super(uniqueCallId, userUri, incomingStats, outgoingStats, delayStats, userRating);

    this.codec = codec;
    this.samplingRate = samplingRate;
    this.duration = duration;
    this.callAddressesStatReport = callAddressesStatReport;

  }

}
