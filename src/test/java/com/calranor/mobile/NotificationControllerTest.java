/*
 * Checks the plug-in's scheduling, delivery, listing, cancelling and clearing against
 * Robolectric's alarm manager, notification manager and shared preferences. Each test starts from
 * reset static state and a freshly resumed game activity. The tests then schedule through the
 * plug-in and deliver alarms one at a time, earliest first. Records are read straight from the
 * plug-in's preferences, stored as JSON under a kind prefix plus an id. Ids come from one counter
 * shared by scheduled and remote notifications.
 */
package com.calranor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The game's calls to NotificationController, and the deliveries that Android makes to NotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest
{
    /**
     * The two bodies are 39 and 40 characters long, differing only by the trailing '!'; the legacy
     * test posts the 40-character one and expects BigTextStyle.
     */
    private static final String TEXT_39 = "Your energy is full, come back and play";
    private static final String TEXT_40 = "Your energy is full, come back and play!";

    private ActivityController<UnityPlayerNativeActivity> game;
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void startGame()
    {
        // A new process: the plug-in's static state is as the class loader leaves it.
        ReflectionHelpers.setStaticField(NotificationController.class, "s_isInit", false);
        // This is reset before setup(), because resuming the activity is what sets the state to
        // running, so every test begins with the game in front.
        NotificationController.applicationState = NotificationController.ApplicationState.APP_PAUSED;
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the preferences file the plug-in writes its records and id counter to; record()
        // reads from it.
        prefs = app.getSharedPreferences(NotificationController.PREFS_NOTIF, Context.MODE_PRIVATE);
    }

    /**
     * This schedules with a fixed title and icon, no sound, no payload and the default channel;
     * the delay is in milliseconds and the repeat is in seconds, so a repeat of 3600 gives an
     * alarm interval of 3,600,000 ms.
     */
    private static void schedule(String text, int delay, int repeat)
    {
        NotificationController.ScheduleNotification("Drogo", text, delay, repeat, "notify", null, "ticker", false, true, null, null, null);
    }

    private void deliverNext()
    {
        // Alarms are scheduled with increasing delays, so successive calls deliver notification 1,
        // then 2, and so on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receiveRemote()
    {
        // This is an explicit broadcast carrying only a title and body, which the receiver stores
        // as a remote record rather than a local one.
        Intent message = new Intent(app, NotificationReceiver.class);
        message.putExtra("title", "News");
        message.putExtra("body", "A new season has begun");
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject record(String key) throws Exception
    {
        String json = prefs.getString(key, null);
        // This returns null when no record exists under the key, which is how the tests check that
        // a record was removed.
        return json == null ? null : new JSONObject(json);
    }

    @Test
    public void scheduleSetsRtcAlarmsAndStoresRecords() throws Exception
    {
        // The two timestamps bracket the calls, so each trigger time must fall between
        // before+delay and after+delay on the wall clock (RTC).
        long before = System.currentTimeMillis();
        schedule(TEXT_39, 60000, 0);
        schedule(TEXT_39, 120000, 3600);
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).type);
        assertTrue(scheduled.get(0).triggerAtTime >= before + 60000 && scheduled.get(0).triggerAtTime <= after + 60000);
        assertEquals(0, scheduled.get(0).interval);
        assertTrue(scheduled.get(1).triggerAtTime >= before + 120000 && scheduled.get(1).triggerAtTime <= after + 120000);
        assertEquals(3600 * 1000, scheduled.get(1).interval);

        // Ids come from the counter starting at 1, and the counter keeps the last id handed out
        // (2); with no channel given, the channel id is "default".
        JSONObject first = record("scheduled_1");
        assertEquals(1, first.getInt("notificationId"));
        assertEquals(TEXT_39, first.getString("body"));
        assertEquals("default", first.getString("channelId"));
        assertEquals(2, record("scheduled_2").getInt("notificationId"));
        assertEquals(2, prefs.getInt(NotificationController.PREFS_NOTIF_ID, 0));
    }

    @Test
    public void dueAlarmIsRecordedPostedOnItsChannelAndTapOpensTheGame() throws Exception
    {
        // The sound "chime" and the channel "events" named "Events" are supplied here; its 1000 ms
        // delay makes it the first alarm to fire.
        NotificationController.ScheduleNotification("Drogo", TEXT_39, 1000, 0, "notify", "chime", "ticker", true, true, null, "events", "Events");
        schedule(TEXT_39, 2000, 0);
        game.pause();
        deliverNext();
        deliverNext();

        // Delivery moves the record from the scheduled_ key to a local_ key and marks it isLocal.
        assertNull(record("scheduled_1"));
        assertTrue(record("local_1").getBoolean("isLocal"));
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("events", posted.getChannelId());
        // The icon name is resolved as a drawable in the app's package.
        assertEquals(app.getResources().getIdentifier("notify", "drawable", app.getPackageName()), posted.getSmallIcon().getResId());
        assertNull(posted.extras.getString(Notification.EXTRA_TEMPLATE));
        NotificationChannel channel = notifications.getNotificationChannel("events");
        assertEquals("Events", channel.getName());
        // On a channel-capable SDK, the vibration pattern and the raw sound resource are set on
        // the channel rather than on the notification.
        assertArrayEquals(new long[]{500, 500}, channel.getVibrationPattern());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/chime"), channel.getSound());

        posted.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("notificationLaunched", false));
        assertEquals(1, opened.getIntExtra("notificationId", -1));
        // The second tap must carry id 2, not 1, so each notification's tap intent keeps its own
        // extras.
        shadowOf(notifications).getNotification(2).contentIntent.send();
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("notificationId", -1));
    }

    @Test
    public void legacyPathBuildsWithoutChannel() throws Exception
    {
        NotificationController.ScheduleNotification("Drogo", TEXT_40, 1000, 0, "no_such_icon", "chime", "ticker", true, true, null, null, null);
        schedule(TEXT_39, 2000, 0);
        game.pause();
        // SDK 25 has no notification channels, so delivery takes the builder path without a
        // channel; the finally block sets SDK_INT back to 35 even if a delivery throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try
        {
            deliverNext();
            deliverNext();
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        assertNotNull(record("local_1"));
        Notification posted = shadowOf(notifications).getNotification(1);
        assertNull(posted.getChannelId());
        // The icon name "no_such_icon" does not resolve, so the small icon falls back to the
        // application's icon.
        assertEquals(app.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertArrayEquals(new long[]{500, 500}, posted.vibrate);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/chime"), posted.sound);
        assertEquals(Notification.BigTextStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        posted.contentIntent.send();
        shadowOf(notifications).getNotification(2).contentIntent.send();
        // After the two taps, the started intents come back here newest first: id 2, then id 1.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("notificationId", -1));
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("notificationId", -1));
    }

    @Test
    public void nothingIsPostedWhileTheGameIsInFront() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        schedule(TEXT_39, 2000, 0);
        schedule(TEXT_39, 3000, 0);

        // The game is still in front, so the alarm is recorded as local_1 but nothing is posted.
        deliverNext();
        assertNotNull(record("local_1"));
        assertNull(shadowOf(notifications).getNotification(1));

        game.pause();
        deliverNext();
        assertNotNull(shadowOf(notifications).getNotification(2));

        // Resuming sets the state back to running, so the third delivery is again recorded without
        // being posted.
        game.resume();
        deliverNext();
        assertNotNull(record("local_3"));
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void remoteMessageTakesTheNextCounterValue() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        // The remote message takes the next counter value (2) and stores it as "id", not
        // "notificationId"; the pending scheduled_1 is untouched.
        receiveRemote();

        JSONObject remote = record("remote_2");
        assertEquals(2, remote.getInt("id"));
        assertFalse(remote.has("notificationId"));
        assertEquals(2, prefs.getInt(NotificationController.PREFS_NOTIF_ID, 0));
        assertNotNull(record("scheduled_1"));
    }

    @Test
    public void recordsAreListedByKind() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        schedule(TEXT_39, 2000, 0);
        deliverNext();
        receiveRemote();

        // After the first delivery and the remote message, notification 2 is still scheduled, 1 is
        // local, and the remote one took id 3.
        assertEquals(2, new JSONObject(NotificationController.GetScheduledNotifications()[0]).getInt("notificationId"));
        assertEquals(1, new JSONObject(NotificationController.GetLocalNotifications()[0]).getInt("notificationId"));
        assertEquals(3, new JSONObject(NotificationController.GetRemoteNotifications()[0]).getInt("id"));
        assertEquals(1, NotificationController.GetScheduledNotifications().length);
        assertEquals(1, NotificationController.GetLocalNotifications().length);
        assertEquals(1, NotificationController.GetRemoteNotifications().length);
    }

    @Test
    public void cancelOneRemovesItsAlarmAndRecord() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        schedule(TEXT_39, 2000, 3600);

        NotificationController.CancelLocalNotification(2);
        // Cancelling an id that was never scheduled changes nothing and does not throw.
        NotificationController.CancelLocalNotification(9);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only the one-shot alarm for notification 1 remains, since cancelling id 2 removed the
        // repeating one.
        assertEquals(0, alarms.peekNextScheduledAlarm().interval);
        assertNull(record("scheduled_2"));
        assertNotNull(record("scheduled_1"));
    }

    @Test
    public void cancelAllRemovesEveryScheduledNotification() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        schedule(TEXT_39, 2000, 3600);
        schedule(TEXT_39, 3000, 0);
        deliverNext();
        deliverNext();

        // Every alarm goes, one-shot or repeating, along with the scheduled records; the two
        // delivered local records stay.
        NotificationController.CancelLocalNotifications();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, NotificationController.GetScheduledNotifications().length);
        assertEquals(2, NotificationController.GetLocalNotifications().length);
    }

    @Test
    public void clearForgetsDeliveredRecordsOfOneKind() throws Exception
    {
        schedule(TEXT_39, 1000, 0);
        schedule(TEXT_39, 2000, 0);
        deliverNext();
        receiveRemote();

        // Clearing removes the delivered records of one kind only; the other kind, pending alarms
        // and the id counter (still 3) are left as they were.
        NotificationController.ClearLocalNotifications();
        assertEquals(0, NotificationController.GetLocalNotifications().length);
        assertEquals(1, NotificationController.GetRemoteNotifications().length);

        NotificationController.ClearRemoteNotifications();
        assertEquals(0, NotificationController.GetRemoteNotifications().length);
        assertEquals(1, NotificationController.GetScheduledNotifications().length);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3, prefs.getInt(NotificationController.PREFS_NOTIF_ID, 0));
    }

    @Test
    public void notificationsEnabledFollowsTheUsersSetting()
    {
        assertTrue(NotificationController.AreNotificationsEnabled());
        // The result follows the notification manager's enabled flag, which starts true under
        // Robolectric.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(NotificationController.AreNotificationsEnabled());
    }
}
