// Stands in for the app's own backend as a whole: starts the door (TLS stream proxy), the HTTP routes
// and the UDP echo on this machine, in the calling JVM or alone through main(), and holds the few hooks
// tests need (read an issued OTP, set a balance, see analytics events, push tokens and location reports,
// synced invitees and call ratings, push a promotion, ring a call, take the HTTP routes down).
package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class LocalServer {
    public static final String APP_DOMAIN = "apphost.example";
    public static final int DOOR_PORT = Integer.getInteger("localserver.doorPort", 15222);
    public static final int HTTP_PORT = Integer.getInteger("localserver.httpPort", 18080);
    public static final int UDP_PORT = Integer.getInteger("localserver.udpPort", 18081);
    static final String KEYSTORE = System.getProperty("localserver.keystore", "stubs/localserver.jks");
    static final String HTTP_BASE = "http://127.0.0.1:" + HTTP_PORT;

    /** Door threads and HTTP threads take this lock while they read or change the backend's state. */
    static final Object LOCK = new Object();

    static Zeus zeus;
    static Pontus pontus;
    static Atropos atropos;
    static Confundo confundo;
    static Kuber kuber;
    static ConMan conman;
    static Apollo apollo;
    static Medusa medusa;
    static Devices devices;
    static Door door;
    private static Web web;
    private static UdpEcho echo;

    private LocalServer() {
    }

    /** Starts all three servers with empty state; a second call while they run does nothing. */
    public static synchronized void start() {
        if (door != null) {
            return;
        }
        zeus = new Zeus();
        pontus = new Pontus();
        atropos = new Atropos();
        confundo = new Confundo();
        kuber = new Kuber();
        conman = new ConMan();
        apollo = new Apollo();
        medusa = new Medusa();
        devices = new Devices();
        try {
            door = new Door(DOOR_PORT, KEYSTORE);
            web = new Web(HTTP_PORT);
            echo = new UdpEcho(UDP_PORT);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("local servers did not start", e);
        }
        System.out.println("localserver: door (TLS) 127.0.0.1:" + DOOR_PORT + ", http " + HTTP_BASE
                + ", udp echo 127.0.0.1:" + UDP_PORT);
    }

    public static synchronized void stop() {
        if (door != null) {
            door.close();
        }
        if (web != null) {
            web.close();
        }
        if (echo != null) {
            echo.close();
        }
        door = null;
        web = null;
        echo = null;
    }

    /** Takes the HTTP routes down or brings them back, the door and the backend's state staying up. */
    public static synchronized void setHttpUp(boolean up) throws java.io.IOException {
        if (!up && web != null) {
            web.close();
            web = null;
        } else if (up && web == null) {
            web = new Web(HTTP_PORT);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }

    /** The code issued for a number ("+CC-NNN" or "+CCNNN"), or null when none is pending. */
    public static String otp(String number) {
        synchronized (LOCK) {
            return zeus.otp(Phone.parse(number));
        }
    }

    /**
     * Sets a user's balance in US dollars and pushes it to the user's stream; the user is a guid, a
     * token or a phone number. Only tests call this: billing otherwise answers unpaid.
     */
    public static void setBalance(String user, float dollars) {
        synchronized (LOCK) {
            kuber.setBalance(zeus.find(user), dollars);
        }
    }

    /** Every analytics event received so far: its fields, plus "guid" and "list" (events, responses, jsonEvents). */
    public static List<Map<String, String>> medusaEvents() {
        synchronized (LOCK) {
            return new ArrayList<>(medusa.events);
        }
    }

    /** The push token the user's device registered last (Raven setPushToken), or null. */
    public static String pushToken(String user) {
        synchronized (LOCK) {
            return devices.pushTokens.get(zeus.find(user).guid);
        }
    }

    /** The user's last location report (latitude, longitude, user_current_country), or null. */
    public static Map<String, String> location(String user) {
        synchronized (LOCK) {
            return devices.locations.get(zeus.find(user).guid);
        }
    }

    /** Pushes the current promotion to the user's stream; false when the user has no stream. */
    public static boolean pushPromotion(String user) {
        synchronized (LOCK) {
            return pontus.push(zeus.find(user));
        }
    }

    /** The numbers ("+CC-NNN") the user's invites were synced for, in the order they came. */
    public static List<String> invitees(String user) {
        synchronized (LOCK) {
            return new ArrayList<>(zeus.find(user).invitees);
        }
    }

    /** The rating and remarks the user gave the last call rated, or an empty list. */
    public static List<String> callFeedback(String user) {
        synchronized (LOCK) {
            return atropos.feedback(zeus.find(user));
        }
    }

    /**
     * Tells the user's stream that a call-back is ringing and returns the pool number ("+CC-NNN") the
     * call comes from, for the test to ring the device with.
     */
    public static String ringIncomingCall(String user) {
        synchronized (LOCK) {
            return atropos.ring(zeus.find(user));
        }
    }
}
