/*
 * Frames strings over a TCP socket as a length prefix followed by UTF-8 bytes. It uses two
 * single-thread executors: a scheduled one for writes, pings and timeout checks, and another for
 * the blocking read loop. connect must come first, because it opens the socket, starts the
 * five-second check, fires onConnected and then starts reading. Writes go through send, which
 * queues them on the scheduled executor, and each complete received frame is fired as onMessage.
 * I/O failures, timeouts and close all end in closeWithReason, which tears everything down once
 * and fires onClose.
 */
package to.talk.doorProxy.socket;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.threading.ThreadFactoryMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import to.talk.doorProxy.socket.utils.ByteUtils;

public class DoorSocket {
    private static final String LOG_TAG = DoorSocket.class.getSimpleName();
    /**
     * Once more than this many seconds pass without a connect or a received frame, the socket is
     * closed. Because the check runs only every CRON_CHECK_PERIOD_SECONDS, the close can come up
     * to about five seconds later.
     */
    private static final long SOCKET_TIME_OUT_SECONDS = 15;
    private static final long CRON_CHECK_PERIOD_SECONDS = 5;
    /**
     * Given in milliseconds to Socket.connect; an attempt that does not finish in time fails with
     * an IOException.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Upper bound on each read call, so a frame larger than this is read in several passes.
     */
    private static final int READ_BUFFER_SIZE = 8192;
    public Event<Object> onConnected;
    public Event<String> onMessage;
    public Event<Object> onClose;
    private final SocketConnectionListener listener;
    private ScheduledExecutorService executor;
    private ExecutorService socketReaderExecutor;
    /**
     * Guards isClosed so that the teardown in closeWithReason runs at most once, even when the
     * reader thread, the scheduled thread and callers of close race.
     */
    private Object lock;
    private OutputStream outputStream;
    private boolean isClosed;
    /**
     * Set to true by the onConnected handler and back to false by the onClose handler, not by
     * connect itself; send and checkTimeout read it.
     */
    private boolean isConnected;
    /**
     * Time of the connect or of the last received frame, which isTimedOut measures against.
     */
    private Date lastDataTime;
    private Socket socket;

    public DoorSocket(Socket socket, SocketConnectionListener listener) {
        this.listener = listener;
        this.initialize(socket);
    }

    public boolean isDisconnected() {
        return !this.isConnected;
    }

    /**
     * The order matters. The output stream must exist before any write is queued. The timeout
     * check starts after one second and repeats every five, and the read loop starts last on its
     * own thread. A failed connect reports to the listener and then closes, which fires onClose
     * and shuts both executors down.
     */
    public void connect(SocketAddress address) {
        try {
            long connectStart = System.currentTimeMillis();
            this.socket.connect(address, CONNECT_TIMEOUT);
            // Elapsed connect time in milliseconds, reported to the listener only on success.
            long connectTook = System.currentTimeMillis() - connectStart;
            listener.onConnectTime(connectTook);
            this.outputStream = socket.getOutputStream();

            executor.scheduleAtFixedRate(() -> checkTimeout(), 1, CRON_CHECK_PERIOD_SECONDS, TimeUnit.SECONDS);

            this.onConnected.fire(null);

            ExecutorUtils.submitTask(socketReaderExecutor, () -> readLoop());
        } catch (IOException e) {
            WiccaLogger.trace(LOG_TAG, "IOEXception while socket connect only");
            listener.onConnectionError(e);
            onIoError(e);
        }
    }

    /**
     * Any exception from the teardown is ignored, so callers such as checkTimeout never see it.
     */
    public void close() {
        try {
            this.closeWithReason("Close Called Explicitly");
        } catch (Exception e) {

        }
    }

    /**
     * Only queues the write, so the callback hears of success or failure later on the scheduled
     * thread. Before the onConnected handler has run, or if the submit is rejected as after close,
     * the callback gets onError at once on the caller's thread.
     */
    public void send(String message, ICallback<Void, Void> callback) {
        if (isConnected) {
            try {
                ExecutorUtils.submitTask(executor, () -> sendInternal(message, callback));
            } catch (RejectedExecutionException ree) {
                invokeCallback(callback, false);
            }
        } else {
            invokeCallback(callback, false);
        }
    }

    final void sendInternal(String message, ICallback callback) {
        this.writeMessage(message, callback);
    }

    /**
     * Both executors are single-threaded, so writes, pings and timeout checks never overlap each
     * other, and reads handle one frame at a time. Each event is created with the scheduled
     * executor and gets its own internal handler here in the constructor, before any outside
     * handler can be added; these handlers keep isConnected and lastDataTime current.
     */
    private void initialize(Socket socket) {
        this.lock = new Object();
        this.isConnected = false;
        this.lastDataTime = new Date();
        this.socket = socket;
        executor = Executors.newSingleThreadScheduledExecutor(ThreadFactoryMaker.create("doorSocket"));
        socketReaderExecutor = Executors.newSingleThreadExecutor(ThreadFactoryMaker.create("socketReader"));

        this.onClose = new Event<>("OnDoorSocketClose Event", executor);
        this.onClose.addHandler((o) -> this.onDisconnected(o));
        this.onConnected = new Event<>("OnDoorSocketConnected Event", executor);
        this.onConnected.addHandler((o) -> this.onConnected(o));
        this.onMessage = new Event<>("OnDoorSocketMessage Event", executor);
        this.onMessage.addHandler((o) -> this.onDataReceived((String) o));
    }

    private void onDisconnected(Object eventData) {
        this.isConnected = false;
    }

    private void onConnected(Object eventData) {
        this.lastDataTime = new java.util.Date();
        this.isConnected = true;
    }

    private void onDataReceived(String data) {
        this.lastDataTime = new java.util.Date();
    }

    /**
     * Writes one frame whose length prefix counts UTF-8 bytes, not characters, so "é" gives a
     * length of 2. The prefix and payload are flushed separately. A write failure gives the
     * callback onError and then closes the socket.
     */
    private void writeMessage(String message, ICallback<Void, Void> callback) {
        byte[] messageBytes;
        try {
            messageBytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            invokeCallback(callback, false);
            throw new RuntimeException("UTF-8 encoding is not supported");
        }

        int length = messageBytes.length;
        WiccaLogger.trace(LOG_TAG, "Outgoing Message Length:  {} " + length);
        WiccaLogger.trace(LOG_TAG, "Outgoing Message:  {} " + message);
        // Each message is framed as its length followed by the payload bytes
        byte[] lengthBytes = ByteUtils.intToBytes(length);
        try {
            this.outputStream.write(lengthBytes);
            outputStream.flush();
            this.outputStream.write(messageBytes);
            outputStream.flush();
            WiccaLogger.trace(LOG_TAG, "Sent Message -  {} " + message);
            invokeCallback(callback, true);
        } catch (IOException ioException) {
            invokeCallback(callback, false);
            onIoError(ioException);
        }
        WiccaLogger.trace(LOG_TAG, "Sent Message  {} " + message);
    }

    /**
     * Closing the socket also closes its streams and makes a blocked read in the reader thread
     * fail; errors here are only traced.
     */
    private void closeResources() {
        WiccaLogger.warn(LOG_TAG, "closeAndCleanUpSocket");
        try {
            if (this.socket != null) {
                this.socket.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {
            WiccaLogger.trace(LOG_TAG, "CloseAndCleanUp {}", ex);
        }
    }

    private void onIoError(IOException e) {
        closeWithReason("Message : " + e.getMessage() + " String : " + e);
    }

    /**
     * Checking isClosed under the lock makes this idempotent. The first caller closes the socket,
     * fires onClose, stops the scheduled executor from taking new tasks and interrupts the reader;
     * later calls just return. Because the socket is closed first, the reader's blocked read
     * fails, and its own onIoError call then finds isClosed already set.
     */
    private void closeWithReason(String reason) {
        try {
            synchronized (lock) {
                if (!this.isClosed) {
                    WiccaLogger.debug(LOG_TAG, "OnClosed Raised For  {} " + reason);
                    this.isClosed = true;
                    this.closeResources();
                    this.onClose.fire(null);
                    executor.shutdown();
                    socketReaderExecutor.shutdownNow();
                }
            }
        } catch (Exception ex) {
            WiccaLogger.error(LOG_TAG, "Exception while raising on close event {} " + ex);
        }
    }

    /**
     * Runs on the reader thread until the first failure, and each pass reads one whole frame and
     * fires it as onMessage. An IOException, including end of stream and a negative length, closes
     * with the exception text; any other exception closes with its message. The loop never
     * restarts.
     */
    final void readLoop() {
        while (true) {
            try {
                int length = this.readLength();
                String message = this.readMessage(length);
                WiccaLogger.trace(LOG_TAG, "Message Received:  {} " + message);
                this.onMessage.fire(message);
            } catch (IOException ioException) {
                WiccaLogger.debug(LOG_TAG, "IO EXCEPTION:  {} " + ioException.toString());
                onIoError(ioException);
                break;
            } catch (Exception exception) {
                WiccaLogger.error(LOG_TAG, "GENERAL EXCEPTION:  {} " + exception);
                this.closeWithReason(exception.getMessage());
                break;
            }
        }
    }

    private String readMessage(int messageLength) throws IOException {
        byte[] messageBytes = this.readBytes(messageLength);
        // Decodes with UTF-8, matching the charset used for writes.
        return new String(messageBytes, "UTF-8");
    }

    private int readLength() throws IOException {
        // The incoming prefix is always four bytes, converted to an int by ByteUtils.
        int len = ByteUtils.bytesToInt(this.readBytes(4));
        WiccaLogger.trace(LOG_TAG, "Length of received message:  {} " + len);
        return len;
    }

    /**
     * Blocks until exactly length bytes have arrived. For example, a length of 20000 uses an
     * 8192-byte buffer and needs at least three reads (8192, 8192, 3616), while a length of 0
     * returns an empty array without reading. A read that returns 0 simply loops again, and -1
     * means the peer closed, which raises end of stream.
     */
    private byte[] readBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid message length: " + length);
        }
        // Data is collected as it arrives, so memory grows with the bytes actually received
        byte[] buffer = new byte[Math.min(length, READ_BUFFER_SIZE)];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.length);
        int remaining = length;

        while (remaining > 0) {
            int count = this.socket.getInputStream().read(buffer, 0, Math.min(buffer.length, remaining));
            if (count > 0) {
                bytes.write(buffer, 0, count);
                remaining -= count;
            }
            if (count == -1) {
                WiccaLogger.debug(LOG_TAG, "end of stream while reading message size: socket.isConnected: {}" + this.socket.isConnected());
                throw new IOException("end of stream");
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Any exception thrown by the callback, including the NullPointerException from a null
     * callback, is caught and logged, so it cannot break the writer thread or the caller.
     */
    private void invokeCallback(ICallback<Void, Void> callback, boolean success) {
        try {
            if (success) {
                callback.onSuccess(null);
            } else {
                callback.onError(null);
            }
        } catch (Exception ex) {
            WiccaLogger.debug(LOG_TAG, "SafelyCallCallable {}" + ex);
        }
    }

    /**
     * Runs every five seconds on the scheduled thread. It first queues a ping, then closes if the
     * socket is connected and more than 15 seconds have passed since the last frame. For example,
     * with no incoming data after a connect at t=0, checks run at 1, 6, 11 and 16 seconds, and the
     * one at 16 closes.
     */
    final void checkTimeout() {
        this.sendPing();
        if (this.lastDataTime != null && this.isTimedOut() && !this.isDisconnected()) {
            try {
                WiccaLogger.warn(LOG_TAG, "Closing socked as no message received in 15 seconds");
                this.close();
            } catch (Exception ex) {
                WiccaLogger.debug(LOG_TAG, "SocketClose" + ex);
            }
        }
    }

    private boolean isTimedOut() {
        return new Date().getTime() - this.lastDataTime.getTime() > SOCKET_TIME_OUT_SECONDS * 1000;
    }

    /**
     * Goes through send, so a ping before the connect has completed or after close ends in
     * onError. The callback overrides no method.
     */
    private void sendPing() {
        this.send("{ type: \"ping\" }", new ICallback<Void, Void>() {
        });
    }
}
