package com.calranor.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps NotificationController.applicationState: running while an activity is resumed, paused
 * once it is paused, so that NotificationReceiver posts only while the game is in the background.
 */
public class NotificationActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity)
    {
        NotificationController.applicationState = NotificationController.ApplicationState.APP_RUNNING;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        NotificationController.applicationState = NotificationController.ApplicationState.APP_PAUSED;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
