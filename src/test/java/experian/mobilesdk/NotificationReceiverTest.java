/*
 * Drives the EMS notification receiver by broadcasting its show action with a RemoteMessage under
 * the data extra, then reads what the NotificationManager shadow holds. show() adds a fixed body
 * and ems_open value to each message. Afterwards it expects exactly one notification, stored under
 * the EMSNotification tag and id 109011. The first test follows a tap: the content intent is a
 * broadcast back to NotificationReceiver, which registers the open with the EMS SDK and starts
 * MainActivity.
 */
package experian.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obdaria.pretzelperks.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The EMS notification is shown, and its open is registered. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(application.getSystemService(NotificationManager.class));

    private Notification show(RemoteMessage.Builder message) {
        application.sendBroadcast(new Intent("com.obdaria.pretzelperks.EMS_SHOW_NOTIFICATION")
                .putExtra("data", message.addData("body", "Double points today").addData("ems_open", "open-42").build()));
        // The broadcast is only delivered once the main looper is idled, so nothing is posted
        // before this line.
        shadowOf(application.getMainLooper()).idle();
        // Still one after a second show, because both notifications share the tag and id and the
        // second replaces the first.
        assertEquals(1, notifications.size());
        return notifications.getNotification("EMSNotification", 109011);
    }

    @Test
    public void showsTheMessageWhoseTapRegistersTheOpenAndLaunchesTheApp() throws Exception {
        Notification notification = show(new RemoteMessage.Builder("sender").addData("title", "Pretzel Perks"));
        assertEquals("pretzelperks_default", notification.getChannelId());
        assertEquals("Pretzel Perks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(com.obdaria.pretzelperks.R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        assertEquals(NotificationReceiver.class.getName(), open.getComponent().getClassName());

        // The opens list on the shared EMS instance is cleared so index 0 is this tap.
        EMSMobileSDK.Default().getOpens().clear();
        notification.contentIntent.send();
        // send() queues the broadcast to NotificationReceiver, and idling delivers it before the
        // open and launch are checked.
        shadowOf(application.getMainLooper()).idle();
        assertEquals("open-42", EMSMobileSDK.Default().getOpens().get(0).getStringExtra("ems_open"));
        Intent launch = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent carries EMS_OPEN_FROM_NOTIFICATION set to true; false is only the
        // default used when the extra is missing.
        assertTrue(launch.getBooleanExtra("EMS_OPEN_FROM_NOTIFICATION", false));
    }

    @Test
    public void aMessageWithoutTitlePostsNoneAndReplacesTheOneBefore() {
        show(new RemoteMessage.Builder("sender").addData("title", "First"));
        // The second message is built with no title, so the replacing notification has no
        // EXTRA_TITLE and the read gives null.
        Notification notification = show(new RemoteMessage.Builder("sender"));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
