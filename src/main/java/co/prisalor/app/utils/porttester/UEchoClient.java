/*
 * Runs a UDP echo test against several servers in parallel and reports whether at least one of
 * them answered. runEchoTest starts one UDPClient per server on the shared executor and combines
 * their futures with Futures.successfulAsList. It completes its own future with true if any result
 * is true, or with false when none is.
 */
package co.prisalor.app.utils.porttester;

import co.prisalor.logging.WiccaLogger;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class UEchoClient {

  private static final String LOG_TAG = UEchoClient.class.getSimpleName();
  private final ScheduledExecutorService executorService;

  public UEchoClient(ScheduledExecutorService executorService) {
    this.executorService = executorService;
  }

  public ListenableFuture<Boolean> runEchoTest(
      List<String> echoServers, final String message, final int port, final int batchSize, final int socketTimeout) {
    final SettableFuture responseFuture = SettableFuture.create();
    //Run concurrent Echo clients on port<x>
    List<ListenableFuture<Boolean>> futures = createEchoClients(echoServers, message, port, batchSize, socketTimeout);

    // successfulAsList keeps list order and puts null in place of any client future that failed or
    // was cancelled, so a timed-out server counts as no reply rather than failing the whole test.
    ListenableFuture<List<Boolean>> compositeFuture = Futures.successfulAsList(futures);

    Futures.addCallback(compositeFuture, new FutureCallback<List<Boolean>>() {
      @Override
      public void onSuccess(List<Boolean> list) {
        WiccaLogger.debug(LOG_TAG, "test result list:{}", list);
        // Results [null, true, null] give true, while [null, null], or an empty server list that
        // yields an empty result, give false.
        for (Boolean response : list) {
          if (null != response && response.equals(true)) {
            //first success will unblock
            WiccaLogger.debug(LOG_TAG, "echo test succeeded for port {}", port);
            responseFuture.set(true);
            return;
          }
        }
        WiccaLogger.warn(LOG_TAG, "Echo test result - failed for all tasks:", port);
        responseFuture.set(false);
      }

      @Override
      public void onFailure(Throwable throwable) {
        WiccaLogger.debug(LOG_TAG, "echo test failed", throwable);
        // A single client failing, such as one timeout, yields a null entry instead of landing
        // here; only a failure of the combined future itself does.
        responseFuture.setException(throwable);
      }
    }, executorService);
    return responseFuture;
  }

  private List<ListenableFuture<Boolean>> createEchoClients(List<String> echoServers, String message, int port, int batchSize, int socketTimeout) {
    List<ListenableFuture<Boolean>> futures = new ArrayList<>();
    for (String echoServer : echoServers) {
      // Each server gets its own client so the timeout is set per test. All clients share the one
      // executor, so how many servers are probed at once depends on its thread count.
      UDPClient udpClient = new UDPClient(executorService);
      udpClient.setSocketTimeout(socketTimeout);
      ListenableFuture<Boolean> future = udpClient.sendMessage(echoServer, port, message, batchSize);
      futures.add(future);
    }
    return futures;
  }
}
