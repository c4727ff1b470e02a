/*
 * Holds work that needs the signed-in user's stream and runs it once the stream client reports a
 * connection, and logs in again when the stream goes away. A single instance is set by init and
 * read through getInstance. start, called after authentication, captures the stream client,
 * registers the connect and remove handlers, and re-creates a stream if a token exists without a
 * stream key. Tasks handed in run at once when the user's address is among the connected entities;
 * otherwise they wait in a queue. One-time tasks are drained on the next connection, and repeated
 * ones run on every connection.
 */
package co.prisalor.app.utils;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.zeus.UserProfile;

import com.google.common.base.Strings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import co.prisalor.utils.event.EventHandler;
import to.talk.stream.StreamClient;

public class StreamClientUtils implements PostAuthInitializedService {

  private static final String LOG_TAG = StreamClientUtils.class.getSimpleName();
  /**
   * Null until init is called, so getInstance returns null before then.
   */
  private static StreamClientUtils instance;
  private final Queue<Runnable> oneTimeTasks = new ConcurrentLinkedQueue<>();
  /**
   * Nothing ever removes entries here, so every task queued here runs again on each stream
   * connection.
   */
  private final Queue<Runnable> repeatedTasks = new ConcurrentLinkedQueue<>();
  /**
   * Set only by start; until then isUserOnStream reports false without asking the connection
   * service, so every task submitted earlier is queued.
   */
  private boolean isAuthorized = false;
  private StreamClient streamClient;
  private final ZeusService zeusService;
  private final ConnectionService connectionService;

  private StreamClientUtils(ZeusService zeusService, ConnectionService connectionService) {
    this.zeusService = zeusService;
    this.connectionService = connectionService;
  }

  public static void init(ZeusService zeusService, ConnectionService connectionService) {
    instance = new StreamClientUtils(zeusService, connectionService);
  }

  public static StreamClientUtils getInstance() {
    return instance;
  }

  @Override
  public void start() {
    isAuthorized = true;
    streamClient = connectionService.getStreamClient();
    ensureStream();
  }

  /**
   * The choice rests on the live connection state, not on whether start has run, so a task is
   * queued whenever the user's address is missing from the connected entities.
   */
  public void runOnceWhenAuthorized(Runnable runnable) {
    if (isUserOnStream()) {
      runnable.run();
    } else {
      oneTimeTasks.add(runnable);
    }
  }

  public void runRepeatedWhenAuthorized(Runnable runnable) {
    if (isUserOnStream()) {
      runnable.run();
    } else {
      repeatedTasks.add(runnable);
    }
  }

  /**
   * Reads the stream client fresh from the connection service rather than using the cached field,
   * and checks whether the profile's address is among its connected entities.
   */
  public boolean isUserOnStream() {
    return isAuthorized ? connectionService.getStreamClient()
        .getConnectedEntities().contains(zeusService.getProfile().getAddress()) : false;
  }

  /**
   * The stream may get removed without a re-login being called.
   * To work around this, we log in again when the stream is removed
   * or when we discover a null stream key.
   */
  private void ensureStream() {
    streamClient.onStreamConnected.addHandler(new EventHandler() {
      @Override
      public void onEvent(Object o) {
        onStreamConnected((String) o);
      }
    });
    streamClient.onStreamRemoved.addHandler(new EventHandler() {
      @Override
      public void onEvent(Object o) {
        onStreamRemoved((String) o);
      }
    });
    UserProfile profile = zeusService.getProfile();
    String token = profile.getToken();
    String guid = profile.getGuid();
    String address = profile.getAddress();
    String streamKey = streamClient.getStreamKey(address);
    // With no token there is nothing to log in with, so nothing is done; only a missing stream key
    // together with a non-empty token triggers a login.
    if ( !Strings.isNullOrEmpty(token) && streamKey == null) {
      WiccaLogger.warn(LOG_TAG, "Token exists, but stream doesn't. Creating stream");
      createStream(token, guid);
    }
  }

  private void onStreamConnected(String streamId) {
    // On each connection, one-time tasks run before the repeated ones.
    runOneTimeTasks();
    runRepeatedTasks();
  }

  /**
   * streamId is not used; the login always uses the guid and token of the current profile.
   */
  private void onStreamRemoved(String streamId) {
    String guid = zeusService.getProfile().getGuid();
    String token = zeusService.getProfile().getToken();
    WiccaLogger.info(LOG_TAG, "stream removed, recreating one");
    createStream(token, guid);
  }

  private void createStream(String token, String guid) {
    connectionService.login(guid, token, new ICallback<String, Void>() {
      @Override
      public void onSuccess(String s) {
        WiccaLogger.info(LOG_TAG, "Successfully reclaimed from a no-stream issue. Yay!");
      }
    });
  }

  private void runOneTimeTasks() {
    Runnable oneTimeTask;
    while ((oneTimeTask = oneTimeTasks.poll()) != null) {
      oneTimeTask.run();
    }
    // Each task is removed from the queue as it is taken, so tasks added while the loop runs are
    // either run by this loop or kept for the next connection.
  }

  private void runRepeatedTasks() {
    for (Runnable oneTimeTask : repeatedTasks) {
      oneTimeTask.run();
    }
  }
}
