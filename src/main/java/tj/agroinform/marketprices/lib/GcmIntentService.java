/*
 * Turns incoming Google Cloud Messaging pushes into a status-bar notification. onHandleIntent runs
 * on the IntentService worker thread. It accepts only regular messages, cuts the text between a
 * <message> or <update_app> marker pair out of the bundle's string form, and passes it to
 * sendNotification as type 1 or 2. sendNotification builds an ongoing notification whose tap opens
 * NotificationActivity with the text under an extra named after the marker. Each intent ends with
 * completeWakefulIntent, so the wake lock from GcmBroadcastReceiver is released even when nothing
 * is shown.
 */
package tj.agroinform.marketprices.lib;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import tj.agroinform.marketprices.NotificationActivity;
import tj.agroinform.marketprices.R;

public class GcmIntentService extends IntentService {
    /**
     * One id for every notification, so each new message replaces the one already shown instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    public static final String TAG = "GCM Demo";

    /**
     * Looked up again on every sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent; only MESSAGE_TYPE_MESSAGE can lead to a
        // notification.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * Only regular GCM messages are handled; any other message types are ignored.
			 * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.i(TAG, "Received: " + extras.toString());
                String message = "";
                // The markers are searched in the whole Bundle.toString() text, not in one named
                // extra, so the text is found whichever key carries it.
                String m = extras.toString();
                int start_pos = m.indexOf("<message>");
                int end_pos = m.indexOf("</message>");
                // A missing marker gives -1 and fails this test. Example: m =
                // "Bundle[{data=<message>Hi</message>}]" gives start_pos 13 and end_pos 24, and
                // substring(22, 24) is "Hi".
                if (start_pos > 0 && end_pos > 0) {
                    // 9 is the length of "<message>", so the cut starts right after the opening
                    // marker.
                    message = m.substring(start_pos + 9, end_pos);
                    Log.i(TAG, "Message is " + message);
                    sendNotification(message, 1);
                } else {
                    start_pos = m.indexOf("<update_app>");
                    end_pos = m.indexOf("</update_app>");
                    if (start_pos > 0 && end_pos > 0) {
                        // 12 is the length of "<update_app>".
                        message = m.substring(start_pos + 12, end_pos);
                        Log.i(TAG, "Update Message is " + message);
                        sendNotification(message, 2);
                    }
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Type 1 stores the text under the "message" extra; any other type stores it under
     * "update_app".
     */
    private void sendNotification(String msg, int type) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        long[] pattern = {0, 200, 200, 300};

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, NotificationActivity.class); //create object of intent class
        if (type == 1) {
            intent.putExtra("message", msg); //put notification message into an intent
        } else {
            intent.putExtra("update_app", msg); //put notification message into an intent
        }

        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
        // extras are replaced, so a tap always delivers the latest text.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);//setup for action onclick

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.appicon)
                        .setContentTitle(getString(R.string.you_have_a_new_message))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setSound(notification)
                        .setOngoing(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Because NOTIFICATION_ID never changes, this call overwrites any earlier notification
        // from this service.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
