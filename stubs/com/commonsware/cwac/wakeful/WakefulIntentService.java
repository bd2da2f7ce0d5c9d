// Stand-in for CommonsWare's cwac-wakeful WakefulIntentService: an IntentService that keeps the
// CPU awake (partial wake lock) while doWakefulWork handles each intent.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

@SuppressWarnings("deprecation")
public abstract class WakefulIntentService extends IntentService {
    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "WakefulIntentService:" + getClass().getSimpleName());
        lock.acquire();
        try {
            doWakefulWork(intent);
        } finally {
            lock.release();
        }
    }
}
