/*
 * Schedules local notifications for a Unity game through AlarmManager broadcasts to
 * NotificationReceiver, and keeps a record of them in one SharedPreferences file. Each alarm gets
 * an id from a counter stored under PREFS_NOTIF_ID, and its extras are saved as JSON under
 * scheduled_<id>. The receiver later files deliveries as local_<id> or remote_<id>. The getters,
 * cancel and clear methods scan that same file by key prefix. Every public entry point reads
 * UnityPlayer.currentActivity, so an activity must be current when they run, and applicationState
 * is shared with the receiver to decide whether a notification is shown.
 */
package com.calranor.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController
{
    /**
     * Read by NotificationReceiver, which posts a notification only when the state is APP_PAUSED.
     */
    public enum ApplicationState
    {
        APP_RUNNING,
        APP_PAUSED
    }

    public static final String PREFS_NOTIF_REGID =          "Ubimobile_Notification_RegId";
    public static final String PREFS_NOTIF_REFRESH_TOKEN =  "Ubimobile_Notification_RefreshToken";
    /**
     * Name of the preferences file that holds the id counter and every scheduled_, local_ and
     * remote_ entry.
     */
    public static final String PREFS_NOTIF              =   "Ubimobile_Notifications";
    /**
     * Key of the last id handed out; the receiver increments the same counter for intents that
     * arrive without an id.
     */
    public static final String PREFS_NOTIF_ID           =   "Ubimobile_Notification_Id";
    public static final String REGISTERED_APP_VERSION =     "Ubimobile_Notification_App_Version";

    // Application State
    public static ApplicationState applicationState = ApplicationState.APP_PAUSED;
    /**
     * Guards init so the lifecycle callbacks are registered with the Application only once per
     * process, however many times scheduling or permission checks run.
     */
    private static boolean s_isInit = false;
    private static void init(Activity activity)
    {
        if (!s_isInit)
        {
            NotificationActivityLifeCycleCallbacks activityLifeCycleCallbacks = new NotificationActivityLifeCycleCallbacks();
            activity.getApplication().registerActivityLifecycleCallbacks(activityLifeCycleCallbacks);
            // Marks the app as running at first use, before any registered callback has fired.
            applicationState = ApplicationState.APP_RUNNING;
            s_isInit = true;
        }
    }

    /**
     * delay is added to System.currentTimeMillis, so it is in milliseconds; repeat is multiplied
     * by 1000, so it is in seconds, and 0 means a one-shot alarm. Example: delay 5000 with repeat
     * 60 fires five seconds from now and then every 60000 ms.
     */
    public static void ScheduleNotification(String msgTitle, String msgText, int delay, int repeat, String icon, String sound, String ticker, boolean vibrate, boolean hasAction, String custom, String channelId, String channelName)
    {
        // Init
        Activity  activity = UnityPlayer.currentActivity;
        init(activity);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, NotificationReceiver.class);
        notificationIntent.putExtra("title", msgTitle);
        notificationIntent.putExtra("body", msgText);
        notificationIntent.putExtra("icon", icon);
        notificationIntent.putExtra("sound", sound);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("vibrate", vibrate);
        notificationIntent.putExtra("hasAction", hasAction);
        // isLocal tells the receiver to file the delivery as local_<id> rather than remote_<id>.
        notificationIntent.putExtra("isLocal", true);
        notificationIntent.putExtra("repeat", repeat);

        // Missing channel fields fall back to "default"; only the receiver's API 26+ path uses
        // them to build a channel.
        if (channelName == null)
            channelName = "default";
        if (channelId == null)
            channelId = "default";
        notificationIntent.putExtra("channelId", channelId);
        notificationIntent.putExtra("channelName", channelName);

        if (custom != null)
        {
            notificationIntent.putExtra("custom", custom);
        }

        Context context = activity.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = pref.edit();

        // The counter reads 0 when absent, so the first scheduled notification gets id 1. The id
        // is also the PendingIntent request code, which keeps each alarm distinct.
        int curNotificationId = pref.getInt(PREFS_NOTIF_ID, 0);
        curNotificationId += 1;
        notificationIntent.putExtra("notificationId", curNotificationId);

        // Store the notif id
        editor.putInt(PREFS_NOTIF_ID, curNotificationId);

        // The stored JSON is a snapshot of every extra put above, including notificationId, so
        // GetScheduledNotifications returns exactly what was scheduled.
        Bundle bundle = notificationIntent.getExtras();
        JSONObject jsonObject = new JSONObject();

        for (String key : bundle.keySet())
        {
            try {
                // A value that JSONObject rejects is silently left out rather than aborting the
                // schedule.
                jsonObject.put(key, bundle.get(key));
            } catch (JSONException e) {}

        }
        // Store notif bundle
        editor.putString("scheduled_" + curNotificationId, jsonObject.toString());
        // apply updates the in-memory preferences at once and writes the counter and record to
        // disk in the background.
        editor.apply();

        if (repeat == 0)
        {
            // RTC alarms go off at wall-clock time and do not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(activity, curNotificationId, notificationIntent, 0));
        }
        else
        {
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, repeat * 1000, PendingIntent.getBroadcast(activity, curNotificationId, notificationIntent, 0));
        }
    }

    /**
     * Returns the raw JSON string of every entry whose key starts with type, skipping the counter
     * key explicitly. Results follow the map's iteration order, with no sorting by id, and the
     * array is empty when nothing matches.
     */
    private static String[] GetNotifications(String type)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        Map<String,?> keys = pref.getAll();
        List<String> notifications = new ArrayList<String>();

        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            if (!key.equals(PREFS_NOTIF_ID) && key.startsWith(type))
                notifications.add(entry.getValue().toString());
        }

        String[] result = new String[notifications.size()];
        notifications.toArray(result);
        return result;
    }

    public static String[] GetLocalNotifications()
    {
        return GetNotifications("local_");
    }

    public static String[] GetScheduledNotifications()
    {
        return GetNotifications("scheduled_");
    }

    public static String[] GetRemoteNotifications()
    {
        return GetNotifications("remote_");
    }

    /**
     * Drops scheduled_<id> and cancels its alarm. The bare intent still matches the scheduled one
     * because intent matching ignores extras, so the receiver class plus request code id is
     * enough. FLAG_NO_CREATE yields null when no such PendingIntent exists, so an unknown id only
     * removes the record.
     */
    public static void CancelLocalNotification(int id)
    {
        Activity  activity = UnityPlayer.currentActivity;

        Context context = activity.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = pref.edit();

        //Remove notif id
        editor.remove("scheduled_" + id);

        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, new Intent(activity, NotificationReceiver.class), PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null)
        {
            alarmMgr.cancel(pendingIntent);
            // Cancelling the PendingIntent itself as well makes a later FLAG_NO_CREATE lookup for
            // this id return null.
            pendingIntent.cancel();
        }
        editor.apply();
    }

    public static void CancelLocalNotifications()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        Map<String,?> keys = pref.getAll();

        // Iterates the snapshot returned by getAll, so the removals applied inside
        // CancelLocalNotification don't disturb this loop.
        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            if (!key.equals(PREFS_NOTIF_ID) && key.startsWith("scheduled"))
            {
                // substring(10) skips the ten characters of "scheduled_", so "scheduled_7" cancels
                // id 7; a non-numeric remainder throws NumberFormatException.
                int index = Integer.parseInt(key.substring(10));
                CancelLocalNotification(index);
            }
        }
    }

    /**
     * Removes only the delivered local_ records; pending alarms and their scheduled_ entries stay.
     */
    public static void ClearLocalNotifications()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Map<String,?> keys = pref.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            if (!key.equals(PREFS_NOTIF_ID) && key.startsWith("local"))
            {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * Same as ClearLocalNotifications, applied to the remote_ entries.
     */
    public static void ClearRemoteNotifications()
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        Map<String,?> keys = pref.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            String key = entry.getKey();
            if (!key.equals(PREFS_NOTIF_ID) && key.startsWith("remote"))
            {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * Class.forName also initializes the class when it is found; only ClassNotFoundException maps
     * to false.
     */
    public static boolean IsClass(String className)
    {
        try
        {
            Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Queries NotificationManagerCompat by reflection, so no compile-time reference to androidx is
     * needed. When that class is missing or any reflective step throws, the answer is false.
     */
    public static boolean AreNotificationsEnabled()
    {
        Activity  activity = UnityPlayer.currentActivity;
        init(activity);

        boolean workCompat = IsClass("androidx.core.app.NotificationManagerCompat");

        if (workCompat)
        {
            try
            {
                Class<?> NotificationManagerCompat = Class.forName("androidx.core.app.NotificationManagerCompat");
                Method m = NotificationManagerCompat.getMethod("from", Context.class);
                // from is static, so invoke takes null as its target.
                Object nc = m.invoke(null, activity.getApplicationContext());
                m = NotificationManagerCompat.getMethod("areNotificationsEnabled");
                return ((Boolean) m.invoke(nc, (Object[]) null));
            }
            catch (Exception e)
            {
                return false;
            }

        }
        else
            return false;
    }
}
