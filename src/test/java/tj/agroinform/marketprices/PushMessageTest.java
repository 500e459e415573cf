/*
 * Checks that a push message sent to the manifest's receiver reaches GcmIntentService and, if it
 * carries a message or update_app tag, becomes a notification whose tap opens a screen with the
 * tag's text. push() runs the broadcast, the service start and the wait for the wake lock, in that
 * order. tapNotification() then checks the single notification and opens the activity it starts.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import tj.agroinform.marketprices.lib.GcmIntentService;
import tj.agroinform.marketprices.lib.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes a notification that opens its text. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTest {

    static ShadowNotificationManager notifications() {
        // The shadow records what the app posts, so the tests can count and read notifications
        // without a status bar.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Broadcasts the push as Play services would, to the receiver the manifest declares, runs the
     * service that the receiver starts, and waits until the service has released its wake lock.
     */
    static void push(String key, String value) {
        // The action is the one a push arrives with; the payload travels as a single extra under
        // the given key.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value));
        // Idling lets the receiver's onReceive run, so its startWakefulService call is recorded
        // before the next line reads it.
        idle();
        // Robolectric records the service intent instead of running it; the assert checks that the
        // receiver retargeted the broadcast intent to GcmIntentService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The service is created and started by hand with flags 0 and start id 1, since the
        // recorded intent alone runs nothing.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        // The lock is released only when the service calls completeWakefulIntent, so this waits
        // for the service's own thread to finish.
        waitUntil("the service to finish", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Taps the only notification, which must carry the new-message title and the text, and opens what it starts. */
    static Activity tapNotification(String text) throws Exception {
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("You have a new message", shadowOf(notification).getContentTitle().toString());
        assertEquals(text, shadowOf(notification).getBigText().toString());
        // Sending the PendingIntent acts as the tap; the activity it starts is only recorded, so
        // nextStarted and open bring it up.
        notification.contentIntent.send();
        Activity activity = open(nextStarted());
        assertEquals(text, ((TextView) activity.findViewById(R.id.message)).getText().toString());
        return activity;
    }

    @Test
    public void aMessageBecomesANotificationThatOpensItsText() throws Exception {
        // The text shown must be the tag's content without the tags.
        push("message", "<message>Potato prices are up</message>");
        Activity activity = tapNotification("Potato prices are up");
        assertEquals(NotificationActivity.class, activity.getClass());
    }

    @Test
    public void anUpdateNoticeOpensItsTextWithALinkToTheUpdate() throws Exception {
        push("message", "<update_app>Version 2 is out</update_app>");
        Activity activity = tapNotification("Version 2 is out");
        // The update screen's button must start a view intent on the update address.
        click(activity, R.string.update_app);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(Utils.UPDATE_URL), view.getData());
    }

    @Test
    public void extrasWithNeitherTagPostNothing() {
        // Text without either tag must post no notification, so no tap follows.
        push("message", "Potato prices are up");
        assertEquals(0, notifications().size());
    }
}
