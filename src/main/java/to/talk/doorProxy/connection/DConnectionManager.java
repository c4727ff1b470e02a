/*
 * Keeps one TLS socket to the configured host open while the app is in the foreground, and closes
 * it once it sits idle in the background. Connection attempts, packet handling and socket events
 * run on a single-threaded scheduled executor. A cron task every 5 seconds reconnects when the app
 * is in the foreground and no socket is up, and pauses when the app is in the background and idle
 * for more than 120 seconds. Socket handlers capture the socket they were registered on, and their
 * events are dropped unless it is still the current socket. startSession blocks connection
 * attempts and most state changes until the first resume.
 */
package to.talk.doorProxy.connection;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkInfoProvider;
import co.prisalor.utils.network.objects.NetworkListener;
import co.prisalor.utils.network.objects.NetworkState;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.threading.ThreadFactoryMaker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import to.talk.doorProxy.config.DoorConfig;
import to.talk.doorProxy.protocol.DoorContract;
import to.talk.doorProxy.protocol.objects.DoorPacket;
import to.talk.doorProxy.socket.DoorJSONSocket;
import to.talk.doorProxy.socket.DoorSocket;
import to.talk.doorProxy.socket.SocketConnectionListener;

public class DConnectionManager extends IDConnectionManager {

    private static final String LOG_TAG = DConnectionManager.class.getSimpleName();

    /**
     * A socket counts as idle after more than this many seconds with no packet other than PING or
     * PONG. It is only checked while the app is in the background.
     */
    private final static int SOCKET_IDLE_TIMEOUT_IN_SECONDS = 120;

    private final ScheduledExecutorService executor;
    private final DoorConfig doorConfig;
    private final NetworkInfoProvider networkInfoProvider;
    private final AppUtils appUtils;
    private final SocketConnectionListener socketConnectionListener;

    /**
     * The current socket. connect replaces it and closeSocket sets it to null. Handlers compare
     * against it to ignore events from sockets that have been replaced.
     */
    private DoorJSONSocket doorJsonSocket;

    /**
     * Set on connect and on each packet sent or received that is not PING or PONG, so keep-alive
     * traffic never resets the idle timer.
     */
    private Date socketLastActiveTime;

    private DoorConnectionState sessionState;
    /**
     * Stays false until the first resume. Until then, tryConnect and runCron return early, and
     * setSessionState accepts only Disconnected.
     */
    private boolean startSession;
    /**
     * Set by pause so the cron pauses only once per background period. resume clears it.
     */
    private boolean isPaused;

    public DConnectionManager(NetworkInfoProvider networkInfoProvider, DoorConfig doorConfig, SocketConnectionListener socketConnectionListener) {
        this.doorConfig = doorConfig;

        // Suppress idle on app start
        socketLastActiveTime = new Date();
        // With a single thread, queued tasks and the cron run one at a time in submission order.
        executor = Executors.newSingleThreadScheduledExecutor(ThreadFactoryMaker.create("DConnectionManager"));

        startSession = false;
        this.networkInfoProvider = networkInfoProvider;
        this.appUtils = AppUtils.getInstance();
        this.socketConnectionListener = socketConnectionListener;

        this.onJSONMessageReceived = new Event<>("JSON Received");
        this.onSocketStateChanged = new Event<>("OnSocketStateChanged");
        registerNetworkListener();
        registerForegroundListener();

        // startSession is still false, so this call succeeds only because the state is
        // Disconnected. sessionState starts as null, so this fires the first state event.
        setSessionState(DoorConnectionState.Disconnected);

        ExecutorUtils.scheduleAtFixedRate(executor, new TimerTask() {
            @Override
            public void run() {
                runCron();
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void sendMessage(DoorPacket packet, ICallback<Void, Void> callback) {
        WiccaLogger.trace(LOG_TAG, "send message");

        // The resume queues tryConnect before the send task below. The send therefore runs after
        // the connect attempt has been made.
        if (!isSocketConnected())
            resume("send message");

        execute(() -> sendIfConnected(packet, callback));
    }

    /**
     * If no socket is up when this runs, the packet is dropped and the callback gets
     * onError(null). An exception thrown by the callback is logged.
     */
    private void sendIfConnected(DoorPacket packet, ICallback callback) {
        WiccaLogger.trace(LOG_TAG, "sending Message:  {} " +  packet);
        if (isSocketConnected()) {
            updateLastActiveTime(packet);
            doorJsonSocket.sendPacket(packet, callback);
        } else {
            try {
                 callback.onError(null);
            } catch (Exception e) {
                WiccaLogger.error(LOG_TAG, "SendException" + e);
            }
        }
    }

    @Override
    public DoorConnectionState getSessionState() {
        return sessionState;
    }

    @Override
    public void resumeSession() {
        resume("explicit resume");
    }

    /**
     * Sets the flags on the caller's thread right away, but the connect attempt itself happens on
     * the executor.
     */
    private void resume(String reason) {
        WiccaLogger.debug(LOG_TAG, "resume, reason : {}" +  reason);
        startSession = true;
        isPaused = false;

        execute(() -> tryConnect());
    }

    /**
     * Builds a fresh, unconnected socket from the default SSLSocketFactory. An IOException is
     * reported to the listener and then handled like a close, which resumes only if the app is in
     * the foreground.
     */
    private void connect() {
        try {
            Socket s = SSLSocketFactory.getDefault().createSocket();
            doorJsonSocket = new DoorJSONSocket(s, socketConnectionListener);
            // The handlers below capture this exact socket, so each event can be matched against
            // doorJsonSocket later.
            final DoorJSONSocket jsonSocket = doorJsonSocket;

            jsonSocket.onJSONReceived.addHandler(new EventHandler() {   //In case the socket has been disconnected and reconnected..

                @Override
                public void onEvent(Object data) {
                    postPacket(jsonSocket, (DoorPacket)data);
                }
            });

            jsonSocket.onConnected.addHandler(new EventHandler() {
                @Override
                public void onEvent(Object data) {
                    onSocketConnected(jsonSocket, data);
                }
            });

            jsonSocket.onClose.addHandler(new EventHandler() {
                @Override
                public void onEvent(Object data) {
                    onSocketClosed(jsonSocket, data);
                }
            });

            setSessionState(DoorConnectionState.Connecting);

            String hostname = doorConfig.getHost();
            int port = Integer.valueOf(doorConfig.getPort());
            doorJsonSocket.connect(new InetSocketAddress(hostname, port));
        }  catch (IOException e) {
            socketConnectionListener.onConnectionError(e);
            handleDisconnect();
        }
    }

    /**
     * Called on the socket's event thread. It hands the packet to the executor, so the identity
     * check runs in order with other state changes.
     */
    private void postPacket(DoorSocket socket, DoorPacket data) {
        execute(() -> handlePacket(socket, data));
    }

    private void handlePacket(DoorSocket sock, DoorPacket data) {
        // Drops packets from a socket that is no longer current, such as one closed by closeSocket
        // before a reconnect.
        if (doorJsonSocket == sock)
            processPacket(data);
    }

    private void onSocketConnected(DoorSocket sock, Object o) {
        execute(() -> handleConnected(sock));
    }

    private void handleConnected(DoorSocket socket) {
        if (doorJsonSocket == socket)
            markConnected();
    }

    private void onSocketClosed(DoorSocket socket, Object data) {
        // The state changes on the executor, after the queued identity check.
        execute(() -> handleClosed(socket));
    }

    private void handleClosed(DoorSocket socket) {
        if (doorJsonSocket == socket) {
            setSessionState(DoorConnectionState.Disconnected);
            handleDisconnect();
        }
    }

    /**
     * Nulling the reference makes the later onClose from this socket fail the identity check in
     * handleClosed. A deliberate close therefore triggers no reconnect.
     */
    private void closeSocket() {
        if (doorJsonSocket != null) {
            doorJsonSocket.close();
            doorJsonSocket = null;
        }
    }

    private void handleDisconnect() {

        WiccaLogger.trace(LOG_TAG, "Socket Disconect - Handling Socket Disconnect");
        reconnectIfNeeded("close on socket");
    }

    /**
     * Reconnects only when the app is in the foreground and the socket is down. In the background,
     * the socket stays closed until a foreground event, a send or resumeSession.
     */
    private void reconnectIfNeeded(String reason) {
        if (shouldReconnect())
            resume(reason);
    }

    private void markConnected() {
        socketLastActiveTime = new Date();
        setSessionState(DoorConnectionState.Connected);
        WiccaLogger.trace(LOG_TAG, "Reconnected");
    }

    /**
     * PONG is neither forwarded nor counted as activity. Every other type updates the idle clock
     * and fires onJSONMessageReceived.
     */
    private void processPacket(DoorPacket data) {
        WiccaLogger.trace(LOG_TAG, "JSON received in DConnectionManager");
        updateLastActiveTime(data);
        if (!data.getType().equals(DoorContract.Type.PONG))
            onJSONMessageReceived.fire(data);

    }

    private void registerNetworkListener() {
        networkInfoProvider.addNetworkListener(new NetworkListener() {
            @Override
            public void onNetworkStateChanged(NetworkState networkState) {
                DConnectionManager.this.onNetworkStateChanged(networkState);
            }
        });
    }

    /**
     * Runs on the network provider's thread rather than the executor. NoNetwork is recorded only
     * after the first resume.
     */
    private void onNetworkStateChanged(NetworkState networkState) {
        if (networkState == NetworkState.Connected)
            reconnectIfNeeded("network connected");
        else
            setSessionState(DoorConnectionState.NoNetwork);
    }

    private void onAppForeground(Void it) {
        resume("app in foreground");
    }

    private void registerForegroundListener() {
        appUtils.appInForeground.addHandler(new EventHandler() {
            @Override
            public void onEvent(Object data) {
                onAppForeground((Void)data);
            }
        });
    }

    /**
     * Before the first resume, only Disconnected passes. Setting the current state again fires
     * nothing, for example Connected followed by Connected.
     */
    private void setSessionState(DoorConnectionState state) {
        if (!startSession && !(state == DoorConnectionState.Disconnected))
            return;

        if (state != sessionState) {
            WiccaLogger.debug(LOG_TAG, "State changed to  {} " + state.name());
            sessionState = state;
            onSocketStateChanged.fire(state);
        }
    }

    private boolean isSocketConnected() {
        return doorJsonSocket != null && !doorJsonSocket.isDisconnected();
    }

    /**
     * Before opening a new socket, it closes any stale one whose reference is still held. With no
     * network it does nothing, and the network listener or the cron tries again later.
     */
    final void tryConnect() {
        if (isSocketConnected()) {
            WiccaLogger.trace(LOG_TAG, "all good");
        }
        else {
            WiccaLogger.trace(LOG_TAG, "trying to connect");
            if (!startSession)
                return;

            if (networkInfoProvider.isConnected()) {
                WiccaLogger.info(LOG_TAG, "network available");
                closeSocket();
                connect();
            }
            else
                WiccaLogger.info(LOG_TAG, "network not available");
        }
    }

    private boolean isAppInBackground() {
        return !appUtils.isAppInForeground();
    }
    private void updateLastActiveTime(DoorPacket packet) {

        List<DoorContract.Type> types= Arrays.asList(DoorContract.Type.PING,DoorContract.Type.PONG);

        if (!types.contains(packet.getType()))
            socketLastActiveTime = new Date();
    }

    private void execute(Runnable r) {
        ExecutorUtils.submitTask(executor, r);
    }

    /**
     * The reconnect check runs before the pause check. Exceptions are caught and logged so they
     * are not thrown out of the scheduled task.
     */
    private void runCron() {
        try {
            if (!startSession)
                return;

            WiccaLogger.trace(LOG_TAG, "connection manager cron");
            if (shouldReconnect()) {
                WiccaLogger.debug(LOG_TAG, "cron check: reconnect");
                resume("cron check");
            }

            if (shouldPause()) {
                WiccaLogger.debug(LOG_TAG, "cron check: pause");
                pause();
            }

            WiccaLogger.trace(LOG_TAG, "cron check: done");
        } catch (Exception e) {
            WiccaLogger.error(LOG_TAG, "Exception while executing connection manager cron  {} " + e);
        }
    }

    private boolean shouldPause() {

        // Example: the app is in the background, not paused, and the last activity was 130 seconds
        // ago. Since 130 > 120, the socket is paused.
        return !isPaused && isAppInBackground() && isSocketIdle();
    }

    private boolean shouldReconnect() {

        return !isAppInBackground() && !isSocketConnected();
    }

    private void pause() {
        // Set even when no socket is open, so the cron does not try to pause again until the next
        // resume.
        isPaused = true;
        if(isSocketConnected()) {
            closeSocket();
            setSessionState(DoorConnectionState.Disconnected);
        }
    }

    private boolean isSocketIdle() {
        if (socketLastActiveTime != null) {
            // The division truncates to whole seconds. An idle time of exactly 120 seconds is not
            // counted as idle.
            long inactiveTime = (new Date().getTime() - socketLastActiveTime.getTime()) / 1000;
            WiccaLogger.trace(LOG_TAG, "socket idle time: {} sec" + inactiveTime);
            return inactiveTime > SOCKET_IDLE_TIMEOUT_IN_SECONDS;
        }
        return false;
    }


}
