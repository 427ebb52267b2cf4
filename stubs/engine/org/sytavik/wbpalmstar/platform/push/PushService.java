/*
 * Stand-in for the hybrid-app engine's push service (the engine is not part of this project): it
 * only prints the push flag that it was started with.
 */
package org.sytavik.wbpalmstar.platform.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("PushService started, push " + (intent.getIntExtra("type", 0) == 1 ? "on" : "off"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
