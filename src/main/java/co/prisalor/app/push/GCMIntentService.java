/*
 * Processes incoming push intents one at a time on the IntentService worker thread, after blocking
 * until the application has finished initializing. The intent is sorted by its push message type,
 * and only ordinary messages do any work. An ordinary message goes to the Konotor library when
 * Konotor recognises it and the Konotor service is enabled. Otherwise the "packet" extra is parsed
 * as XML and fired into the stream client's packet event, addressed to the signed-in user. After
 * the branches finish, the intent is passed to GCMBroadcastReceiver.completeWakefulIntent.
 */
package co.prisalor.app.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.logging.WiccaLogger;

import com.demach.konotor.Konotor;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.xml.XmlParser;
import to.talk.stream.xml.XmlParsingException;

public class GCMIntentService extends IntentService {

	private static final String LOG_TAG = GCMIntentService.class.getSimpleName();
	/**
	 * Extras key whose value is the XML text of a pushed stream packet.
	 */
	private static final String MESSAGE = "packet";

	public GCMIntentService() {
		// The string names the worker thread that IntentService uses to run onHandleIntent.
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Make sure the app is initialized before we do anything here
		WiccaApplication.getInstance().awaitInitialization();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty extras, send errors and deleted notices do nothing here, but they still reach the
		// completeWakefulIntent call at the end.
		if (extras == null || extras.isEmpty()) {
			// no args supplied
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// error
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			// deleted
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// Both tests must pass. A Konotor message that arrives while Konotor is disabled falls
			// to the else branch and is treated as packet XML.
			if (Konotor.getInstance(getApplicationContext()).isKonotorMessage(intent)
					&& ServiceFactory.getKonotorService().isKonotorEnabled()) {
				Konotor.getInstance(getApplicationContext()).handleGcmOnMessage(intent);
				ServiceFactory.getKonotorService().notifyMessageEvent();

			} else {
				//Handle message normally
				String packetXml = extras.getString(MESSAGE);
				WiccaLogger.info(LOG_TAG, "Received: " + packetXml);

				IPacket packet = null;
				try {
					// If parsing fails, the exception is logged and packet stays null, so nothing
					// is delivered for this push.
					packet = XmlParser.parse(packetXml);
				} catch (XmlParsingException e) {
					WiccaLogger.logException(LOG_TAG, e);
				}

				if (packet != null) {
					// The signed-in profile's address becomes the user id carried with the packet,
					// as if it had arrived on that user's stream.
					String userId = ServiceFactory.getZeusService().getProfile().getAddress();
					IncomingPacket incomingPacket = new IncomingPacket(userId, packet);
					// Any exception thrown while the event fires is caught here, so the wakeful
					// intent is still completed. The raw XML is logged to help reproduce the
					// failure.
					try {
						ServiceFactory.getConnectionService().getStreamClient().onPacketReceived.fire(incomingPacket);
					} catch (Exception e) {
						WiccaLogger.error(LOG_TAG, "Error while handling pushed packet");
						WiccaLogger.logException(LOG_TAG, e);
						WiccaLogger.error(LOG_TAG, packetXml);
					}
				}
			}
		}
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

}
