/*
 * Extends the detailed JSON report with codec, sampling rate, duration and the call addresses
 * report under call_addresses.
 */
package co.prisalor.app.activecall.stat;

import com.google.gson.annotations.SerializedName;

public class SummaryStatsReport extends DetailedStatsReport
{
  @SerializedName("codec") private String _codec;
  @SerializedName("sampling_rate") private long _samplingRate;
  @SerializedName("duration") private long _duration;

  @SerializedName("call_addresses") private CallAddressesStatReport _callAddressesStatReport;

  /**
   * Parameter order differs from DetailedStatsReport, with the addresses report placed between tx
   * and rtt; remoteCallIdentifier becomes the call_identifier field.
   */
  public SummaryStatsReport(String appGuid, String remoteCallIdentifier, DirectionalStatReport rx,
      DirectionalStatReport tx, CallAddressesStatReport callAddressesStatReport, MathStatReport rtt, String codec, long samplingRate, long
      duration, double cpuUsageFraction)
  {
    super(appGuid, remoteCallIdentifier, rx, tx, rtt, cpuUsageFraction);

    _codec = codec;
    _samplingRate = samplingRate;
    _duration = duration;

    _callAddressesStatReport = callAddressesStatReport;
  }
}
