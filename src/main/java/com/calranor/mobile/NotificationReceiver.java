/*
 * Handles the broadcasts fired by alarms set in NotificationController, and any other intent sent
 * to this receiver, turning their extras into a system notification. onReceive picks a path by API
 * level: up to API 25 the notification is built directly, and from API 26 a channel is created
 * first and carries the sound and vibration. Both paths give an id to intents that lack one, using
 * the controller's counter. They record the extras as JSON under local_<id> or remote_<id> in the
 * shared preferences file, and post only when hasAction holds and applicationState is APP_PAUSED.
 * Tapping the notification relaunches the app's launcher activity.
 */
package com.calranor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String unityClass = "com.unity3d.player.UnityPlayerNativeActivity";

    /**
     * Pre-Oreo path: sound and vibration are set on the builder itself.
     */
    private void onReceiveLegacy(Context context, Intent intent) {
        if (context != null) {
            // Get the Notification Service of the android System
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Extract the intent Parameters
            String msgTitle = intent.getStringExtra("title");
            String msgText = intent.getStringExtra("body");
            String msgIcon = intent.getStringExtra("icon");
            String msgSound = intent.getStringExtra("sound");
            // hasAction defaults to true and isLocal to false, so an intent carrying neither extra
            // is shown when paused and stored as remote.
            Boolean msgVibrate = intent.getBooleanExtra("vibrate", false);
            Boolean hasAction = intent.getBooleanExtra("hasAction", true);
            Boolean isLocal = intent.getBooleanExtra("isLocal", false);

            int notificationId = intent.getIntExtra("notificationId", -1);

            SharedPreferences pref = context.getSharedPreferences(NotificationController.PREFS_NOTIF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor  = pref.edit();

            // Intents not scheduled by the controller carry no id. They take the next value of the
            // same counter ScheduleNotification uses, so local and remote ids don't collide.
            if (notificationId == -1)
            {
                notificationId = pref.getInt(NotificationController.PREFS_NOTIF_ID, 0);

                notificationId += 1;
                // The new id is put on the intent under "id", so it ends up in the JSON stored
                // below.
                intent.putExtra("id", notificationId);

                // Store the notif id
                editor.putInt(NotificationController.PREFS_NOTIF_ID, notificationId);
            }

            String packageName = context.getPackageName();
            // Resolves the launcher activity by class name so that tapping reopens it; launch
            // carries notificationLaunched and the id as extras.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = launchIntent.getComponent().getClassName();

            Class activityClass = null;
            try {
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Intent launch = new Intent(context, activityClass);

            launch.putExtra("notificationLaunched", true);
            launch.putExtra("notificationId", notificationId);

            // The request code is the notification id, so each notification gets its own
            // PendingIntent; FLAG_ONE_SHOT lets it be sent once.
            PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_ONE_SHOT);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(pIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(msgTitle)
                    .setContentText(msgText);

            // Big message style
            if (msgText.length() >= 40)
            {
                // Texts of 40 characters or more get BigTextStyle so that the expanded view shows
                // all of it.
                Notification.BigTextStyle bigText = new Notification.BigTextStyle();
                bigText.bigText(msgText);
                builder.setStyle(bigText);
            }
            if(msgIcon != null)
            {
                // getIdentifier looks the icon name up among drawables and returns 0 when it is
                // absent, in which case the app icon is used, so a small icon is always set.
                int resID = context.getResources().getIdentifier(msgIcon, "drawable", context.getPackageName());
                if (resID != 0)
                    builder.setSmallIcon(resID);
                else
                    builder.setSmallIcon(context.getApplicationInfo().icon);
            }
            else
                builder.setSmallIcon(context.getApplicationInfo().icon);

            // Vibration
            if (msgVibrate) {
                // The pattern waits 500 ms and then vibrates for 500 ms.
                long pattern[] = {500, 500};
                builder.setVibrate(pattern);
            }

            // Sound
            if (msgSound != null) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + msgSound));
            }

            // Local deliveries move from scheduled_N to local_N in the same apply; a repeating one
            // keeps scheduled_N while its alarm lasts. Anything without isLocal is stored as remote.
            String prefix = "remote_";
            if (isLocal)
            {
                prefix = "local_";
                if (intent.getIntExtra("repeat", 0) == 0)
                    editor.remove("scheduled_" + notificationId);
            }

            // Snapshot of all extras, including any id added above; values that JSONObject rejects
            // are logged and left out.
            Bundle bundle = intent.getExtras();
            JSONObject jsonObject = new JSONObject();

            for (String key : bundle.keySet())
            {
                try
                {
                    jsonObject.put(key, bundle.get(key));
                } catch (JSONException e) {
                    Log.v("[Exception]", e.getMessage());
                }

            }
            // Store notif bundle
            editor.putString(prefix + notificationId, jsonObject.toString());
            // The counter update, the scheduled_ removal and the new record go out in one apply.
            editor.apply();

            // Display notification only while the application is paused
            if (hasAction && NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED)
            {
                // notify with an id already on screen replaces that notification, so repeated
                // firings of one alarm show as a single entry.
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * API 26+ path: notifications need a channel, so sound and vibration are set on the channel
     * instead of the builder.
     */
    private void onReceiveAndroidO(Context context, Intent intent) {
        if (context != null) {
            // Get the Notification Service of the android System
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Extract the intent Parameters
            String msgTitle = intent.getStringExtra("title");
            String msgText = intent.getStringExtra("body");
            String msgIcon = intent.getStringExtra("icon");
            String msgSound = intent.getStringExtra("sound");
            Boolean msgVibrate = intent.getBooleanExtra("vibrate", false);
            Boolean hasAction = intent.getBooleanExtra("hasAction", true);
            Boolean isLocal = intent.getBooleanExtra("isLocal", false);

            String msgChannelId = intent.getStringExtra("channelId");
            String msgChannelName = intent.getStringExtra("channelName");

            int notificationId = intent.getIntExtra("notificationId", -1);

            // These defaults match those the controller supplies, so remote intents without
            // channel fields share the "default" channel.
            if (msgChannelId == null) msgChannelId = "default";
            if (msgChannelName == null) msgChannelName = "default";

            SharedPreferences pref = context.getSharedPreferences(NotificationController.PREFS_NOTIF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor  = pref.edit();

            if (notificationId == -1)
            {
                notificationId = pref.getInt(NotificationController.PREFS_NOTIF_ID, 0);

                notificationId += 1;
                intent.putExtra("id", notificationId);

                // Store the notif id
                editor.putInt(NotificationController.PREFS_NOTIF_ID, notificationId);
            }

            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = launchIntent.getComponent().getClassName();

            Class activityClass = null;
            try
            {
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Intent launch = new Intent(context, activityClass);

            launch.putExtra("notificationLaunched", true);
            launch.putExtra("notificationId", notificationId);

            PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_ONE_SHOT);

            //Channels
            NotificationChannel channel = new NotificationChannel(msgChannelId, msgChannelName, NotificationManager.IMPORTANCE_DEFAULT);

            if (msgVibrate)
            {
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{500, 500});
            }

            if (msgSound != null)
            {
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + msgSound), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }

            // Creating a channel whose id already exists does not change its sound or vibration,
            // so the first notification on a channel fixes those settings for later ones.
            notificationManager.createNotificationChannel(channel);

            // The builder must name the same channel id that was just registered.
            Notification.Builder builder = new Notification.Builder(context, msgChannelId);
            builder.setContentIntent(pIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(msgTitle)
                    .setContentText(msgText);

            // Big message style
            if (msgText.length() >= 40)
            {
                Notification.BigTextStyle bigText = new Notification.BigTextStyle();
                bigText.bigText(msgText);
                builder.setStyle(bigText);
            }
            if(msgIcon != null)
            {
                int resID = context.getResources().getIdentifier(msgIcon, "drawable", context.getPackageName());
                if (resID != 0)
                    builder.setSmallIcon(resID);
                else
                    builder.setSmallIcon(context.getApplicationInfo().icon);
            }
            else
                builder.setSmallIcon(context.getApplicationInfo().icon);


            // Same filing rule as the legacy path: local deliveries move to local_<id>, and
            // everything else goes to remote_<id>.
            String prefix = "remote_";
            if (isLocal)
            {
                prefix = "local_";
                if (intent.getIntExtra("repeat", 0) == 0)
                    editor.remove("scheduled_" + notificationId);
            }

            Bundle bundle = intent.getExtras();
            JSONObject jsonObject = new JSONObject();

            for (String key : bundle.keySet())
            {
                try
                {
                    jsonObject.put(key, bundle.get(key));
                } catch (JSONException e) {
                    Log.v("[Exception]", e.getMessage());
                }

            }
            // Store notif bundle
            editor.putString(prefix + notificationId, jsonObject.toString());
            // The record is written before the paused check, so a delivery is stored even when
            // nothing is shown.
            editor.apply();

            // Display notification only while the application is paused
            if (hasAction && NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED)
            {
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // N_MR1 is API 25; anything newer takes the channel path, because NotificationChannel
        // exists only from API 26.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            onReceiveLegacy(context, intent);
        }
        else
        {
            onReceiveAndroidO(context, intent);
        }
    }
}
