/*
 * Collects RTCP statistics during a call, local ClientRtcpStat reports and remote ReceiverRtcpStat
 * reports, in two lists kept in arrival order. buildCallStat turns both lists into one CallStat:
 * the call identifier comes from the first remote report, counters come from the most recent
 * report in each list, and jitter and RTT summaries come from every report via MathUtil. reset
 * clears both lists, so stats built afterwards use only reports added after it.
 */
package co.prisalor.app.activecall.stat;

import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatAccumulator
{
  /**
   * Local reports, oldest first; the last element is read as the current totals.
   */
  private final List<ClientRtcpStat> _localStatList;

  private final List<ReceiverRtcpStat> _remoteStatList;

  private final EventBus _eventBus;

  public StatAccumulator()
  {
    _localStatList = new ArrayList<>();
    _remoteStatList = new ArrayList<>();
    _eventBus = EventBus.getDefault();
  }

  public void start()
  {

  }

  public void reset()
  {
    _localStatList.clear();
    _remoteStatList.clear();
  }

  public void addLocalStat(ClientRtcpStat stat)
  {
    _localStatList.add(stat);
  }

  public void addRemoteStat(ReceiverRtcpStat stat)
  {
    _remoteStatList.add(stat);
  }

  /**
   * Returns null when either list is empty: the identifier lookup throws on an empty remote list,
   * the get(size()-1) calls throw on an empty local list, and the catch leaves stat null. Codec
   * and sampling rate are always "iLBC" and 8000.
   */
  public CallStat buildCallStat()
  {
    CallStat stat = null;

    try
    {
      final String id = getRemoteCallIdentifier(_remoteStatList);

      final DirectionalStat rx = buildRxStat(_localStatList);
      final DirectionalStat tx = buildTxStat(_localStatList, _remoteStatList);

      final MathStats rtt = buildRttStats(_remoteStatList);

      stat = new CallStat(
          id,
          rx,
          tx,
          rtt,
          "iLBC",
          8000,
          new Date()
      );
    }
    catch (Exception e)
    {

    }

    return stat;
  }

  /**
   * Throws rather than returning null, so buildCallStat stops before building anything.
   */
  private String getRemoteCallIdentifier(List<ReceiverRtcpStat> remoteStatList)throws Exception
  {
    if(remoteStatList.size() > 0) return remoteStatList.get(0).getCallIdentifier();
    else throw new Exception();
  }

  private MathStats buildRttStats(List<ReceiverRtcpStat> remoteStatList)
  {
    final List<Integer> samples = new ArrayList<>();

    for(ReceiverRtcpStat stat : remoteStatList)
    {
      samples.add(stat.getRtt());
    }

    return MathUtil.computeStats(samples);
  }

  /**
   * Packet and byte counts come from the latest local report, loss from the latest remote report,
   * and jitter from all remote reports; discard, reorder and duplicate are always zero and loss
   * period is null.
   */
  private DirectionalStat buildTxStat(List<ClientRtcpStat> localStatList, List<ReceiverRtcpStat> remoteStatList)
  {
    final ClientRtcpStat recentLocal = localStatList.get(localStatList.size()-1);
    final ReceiverRtcpStat recentRemote = remoteStatList.get(remoteStatList.size()-1);

    final MathStats jitter = buildJitterStats(remoteStatList);

    final DirectionalStat tx = new DirectionalStat(
        recentLocal.getSentPackets(),
        recentLocal.getSentBytes(),
        recentRemote.getLoss(),
        0,
        0,
        0,
        jitter,
        null,
        new Date().getTime()
    );

    return tx;
  }

  private MathStats buildJitterStats(List<ReceiverRtcpStat> remoteStatList)
  {
    final List<Integer> samples = collectRemoteJitter(remoteStatList);

    return MathUtil.computeStats(samples);
  }

  private List<Integer> collectRemoteJitter(List<ReceiverRtcpStat> remoteStatList)
  {
    final List<Integer> result = new ArrayList<>();

    for(ReceiverRtcpStat stat : remoteStatList)
    {
      result.add(stat.getJitter());
    }

    return result;
  }

  /**
   * Receive counters come from the latest local report, but loss is summed across all local
   * reports rather than taken from one.
   */
  private DirectionalStat buildRxStat(List<ClientRtcpStat> localStatList)
  {
    final ClientRtcpStat recentLocal = localStatList.get(localStatList.size() - 1);

    final MathStats jitter = buildClientJitterStats(localStatList);

    final long loss = computeLoss(localStatList);

    final DirectionalStat rx = new DirectionalStat(
        recentLocal.getReceivedPackets(),
        recentLocal.getReceivedBytes(),
        loss,
        0,
        0,
        0,
        jitter,
        null,
        new Date().getTime()
    );

    return rx;
  }

  // Sums, over each report, the packets received since the previous report times its loss rate (per mille).
  private long computeLoss(List<ClientRtcpStat> localStatList)
  {
    long loss = 0;

    long prevLost = 0;

    for(ClientRtcpStat localStat : localStatList)
    {
      final long lossRatePermile = localStat.getLossRatePermille();

      // Change in the cumulative received count since the previous report. For reports with 1000
      // then 1500 received at 20 then 40 per mille, this gives 1000*20/1000 = 20 plus 500*40/1000
      // = 20, so total loss is 40.
      final long warpMillis = (localStat.getReceivedPackets() - prevLost);

      // Integer division truncates, so 30 packets at 10 per mille count as 0 lost.
      final long lostPackets = (warpMillis * lossRatePermile)/1000;

      loss += lostPackets;

      prevLost = localStat.getReceivedPackets();
    }

    return loss;
  }

  private MathStats buildClientJitterStats(List<ClientRtcpStat> localStatList)
  {
    final List<Integer> samples = new ArrayList<>();

    for(ClientRtcpStat stat : localStatList)
    {
      samples.add(stat.getJitter());
    }

    return MathUtil.computeStats(samples);
  }
}
