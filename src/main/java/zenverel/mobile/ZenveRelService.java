package zenverel.mobile;

import MilaRa.ZenveRelCore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The Android service that runs the server. It creates MilaRa.ZenveRelCore with its own Context and
 * starts it on a thread of its own (the start builds the data and loads every module, too long for
 * the main thread), in the foreground so that Android keeps it running. Destroying the service
 * stops the core; a shut down asked of the core stops the service (stopSelf).
 */
public class ZenveRelService extends Service {
    static final String CHANNEL_ID = "ZenveRel";
    static final int NOTIFICATION_ID = 1;

    ZenveRelCore core = null;
    Thread startThread = null;
    // The stop of a core destroyed while it was starting; a new service's start waits for it.
    static Thread stopThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground, on every start.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(ApiHelper.newNotificationChannel(CHANNEL_ID, "ZenveRel", NotificationManager.IMPORTANCE_LOW));
        Notification notification = ApiHelper.newNotificationBuilder(this, CHANNEL_ID)
                .setContentTitle("ZenveRelMobile")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        if (core == null) {
            core = new ZenveRelCore(this);
            final ZenveRelCore starting = core;
            final Thread stopping = stopThread;
            startThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (stopping != null) {
                        try {
                            stopping.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    starting.start();
                }
            }, "ZenveRelStart");
            startThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (core != null) {
            if (startThread.isAlive()) {
                // Still starting: the core stops once its start has run, off the main thread, and
                // the next start waits for that.
                final ZenveRelCore stopping = core;
                final Thread starting = startThread;
                stopThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            starting.join();
                        } catch (InterruptedException e) {
                        }
                        stopping.stop();
                    }
                }, "ZenveRelStop");
                stopThread.start();
            } else {
                core.stop();
            }
            core = null;
        }
        super.onDestroy();
    }
}
