/*
 * Reports whether at least one echo server answers. testEchoServers starts one UDPClient request
 * per server address, waits for all of them through successfulAsList, then completes its own
 * future with true if any request succeeded and false otherwise.
 */
package co.dornevex.droid.uecho_client;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class UEchoClient
{
    private static final String LOG_TAG = UEchoClient.class.getSimpleName();
    final ILogger _logger = LogFactoryWrapper.getLogger(LOG_TAG);

    private final ScheduledExecutorService _executorService;


    public UEchoClient(ScheduledExecutorService executorService)
    {
        _executorService = executorService;
    }

    public ListenableFuture<Boolean> testEchoServers(List<String> echoServerIps, final String message, final int port,
                                                     int batches, int socketTimeoutInMillis)
    {
        final SettableFuture<Boolean> settableFuture = SettableFuture.create();
        List<ListenableFuture<Boolean>> echoTasks = createEchoTasks(echoServerIps, message, port, batches,
                socketTimeoutInMillis);

        // successfulAsList waits for every request and puts null in place of each failed one, so
        // one unreachable server does not end the test early. The callback runs on the same
        // executor as the send tasks.
        Futures.addCallback(Futures.successfulAsList(echoTasks), new FutureCallback<List<Boolean>>()
        {
            public void onSuccess(List<Boolean> booleans)
            {
                _logger.logFormatted(LOG_LEVEL.DEBUG, "test result list:{}", booleans);

                for (Boolean result : booleans)
                {
                    // The first true found ends the scan; for example, results of null, true, null
                    // give true.
                    if (result != null && result.equals(Boolean.TRUE))
                    {
                        _logger.logFormatted(LOG_LEVEL.DEBUG, "echo test succeeded for port {}", port);
                        settableFuture.set(Boolean.TRUE);
                        return;
                    }
                }
                _logger.logFormatted(LOG_LEVEL.WARN, "Echo test result - failed for all tasks: ", port);
                // Also the result for an empty server list, because successfulAsList of no futures
                // yields an empty list.
                settableFuture.set(Boolean.FALSE);
            }

            public void onFailure(Throwable throwable)
            {
                _logger.logWithThrowable(LOG_LEVEL.WARN, "echo test failed", throwable);
                settableFuture.setException(throwable);
            }
        }, _executorService);

        return settableFuture;
    }

    private List<ListenableFuture<Boolean>> createEchoTasks(List<String> serverIps, String message, int port,
                                                            int batchSize, int socketTimeout)
    {
        List<ListenableFuture<Boolean>> echoTasks = new ArrayList<ListenableFuture<Boolean>>();
        for (String serverIp : serverIps)
        {
            // Each server gets its own client and timeout setting. All clients share one executor,
            // so a small pool may run the requests in turn.
            UDPClient client = new UDPClient(_executorService);
            client.setSocketTimeout(socketTimeout);
            ListenableFuture<Boolean> task = client.sendRequest(serverIp, port, message, batchSize);
            echoTasks.add(task);
        }

        return echoTasks;
    }

}
