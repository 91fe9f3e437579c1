/*
 * A started, unbound service. Each start command loads the stored profile and calls
 * WsManager.instance.start with this service and the profile's phone. It asks to be restarted
 * after being killed.
 */
package com.lanvonia.oldchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.chat.model.UserProfile;
import app.net.WsManager;
import app.ui.ActionDispatcher;

/**
 * Keeps the long connection of the logged-in user. Each start opens the WebSocket for the stored
 * profile; callers that stop the service close the socket themselves.
 */
public class WsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The profile is loaded on every start, so a restart connects for whichever account is
        // stored at that moment.
        UserProfile profile = new ActionDispatcher(this).loadProfile();
        // Without a stored session there is nobody to connect for.
        if (profile != null) {
            WsManager.instance.start(this, profile.phone);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
