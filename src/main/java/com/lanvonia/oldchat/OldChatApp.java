/*
 * At start, onCreate reads the dark_mode flag from oldchat_settings, sets the night mode and
 * registers itself for activity lifecycle callbacks. Only the start and stop callbacks do work:
 * they keep a count of started activities and set the static inForeground flag from it. The other
 * callbacks are empty.
 */
package com.lanvonia.oldchat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

/**
 * The application. It applies the stored dark mode at start and tracks whether any screen is
 * visible, so WsManager posts no message notification while the app is in the foreground.
 */
public class OldChatApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so code without the Application object can read it; only the two lifecycle callbacks
     * below write it.
     */
    public static boolean inForeground = false;
    /**
     * Activities started but not yet stopped.
     */
    public int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The dark mode switch (CheckedChangeListener) stores "dark_mode"; 2 = night, 1 = day.
        boolean dark = getSharedPreferences("oldchat_settings", MODE_PRIVATE).getBoolean("dark_mode", false);
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // Registered before any activity exists, so every start and stop afterwards is counted.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // A count is used rather than a flag because, when screen A opens screen B, B starts
        // before A stops: the count goes 1, 2, 1 and never reaches 0.
        inForeground = startedActivities > 0;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below 0 when a stop has no matching start.
        if (startedActivities > 0) {
            startedActivities--;
        }
        inForeground = startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
