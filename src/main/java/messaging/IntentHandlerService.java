/*
 * Counts started but unfinished intents under the instance monitor and stops the service when the
 * count returns to zero.
 */
package messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that handles each start intent and stops itself once every started intent is
 * finished.
 */
public class IntentHandlerService extends Service {
    private int running;
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            running++;
            lastStartId = startId;
        }
        // If the process dies, the system does not recreate the service unless new start intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Marks one started intent as handled; after the last one the service stops.
     */
    public void finishIntent(Intent intent) {
        synchronized (this) {
            running--;
            if (running == 0) {
                // stopSelfResult with the latest start id stops the service only if no newer start
                // has arrived since.
                stopSelfResult(lastStartId);
            }
        }
    }
}
