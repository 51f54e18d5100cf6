/*
 * Drives the plug-in the way a game would. It starts the game activity, checks whether
 * notifications are enabled, schedules one notification five seconds out with a JSON payload, then
 * sends the game to the background. It then fires the pending alarm by hand and drains the main
 * looper so the receiver runs. Finally it prints the scheduled and delivered records and the title
 * and text of the posted notification. It prints rather than asserts.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.calranor.mobile.NotificationController;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The host's part: the game starts, calls the plug-in, goes to the background and the alarm comes due. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
    @Test
    public void run()
    {
        ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

        System.out.println("AreNotificationsEnabled: " + NotificationController.AreNotificationsEnabled());
        NotificationController.ScheduleNotification("Drogo", "Your dragon egg has hatched", 5000, 0, "notify", null, "Drogo", true, true, "{\"egg\":1}", null, null);
        System.out.println("GetScheduledNotifications: " + Arrays.toString(NotificationController.GetScheduledNotifications()));

        // Pausing runs onActivityPaused, which marks the app paused; while the app is marked
        // running, a due notification is recorded but not posted.
        game.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
        // Robolectric alarms never come due on their own, so the earliest one is fired explicitly.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Fired alarms are queued on the main looper, and idle() runs the receiver before the
        // records are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("GetScheduledNotifications: " + Arrays.toString(NotificationController.GetScheduledNotifications()));
        System.out.println("GetLocalNotifications: " + Arrays.toString(NotificationController.GetLocalNotifications()));
        Notification posted = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        System.out.println("Posted on channel " + posted.getChannelId() + ": " + posted.extras.getString(Notification.EXTRA_TITLE) + " - " + posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
