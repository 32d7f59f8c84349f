/*
 * Promotes the process to a foreground service with an ongoing, low-importance notification on
 * every start intent except the stop action, and removes it again when the stop action arrives.
 * Each such start rebuilds the channel and notification and calls startForeground again, and
 * tapping the notification reopens ZeroHourActivity. Binding is refused.
 */
package io.github.britevel.zerohourreforged;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the process alive while a match runs with the activity
 * backgrounded. It is not sticky, and an {@link #ACTION_STOP} intent ends it.
 */
public final class MatchKeepAliveService extends Service {
    static final String ACTION_STOP = "io.github.britevel.zerohourreforged.MATCH_KEEP_ALIVE_STOP";

    private static final String CHANNEL = "match";
    /**
     * startForeground rejects a notification id of zero, so this id must stay nonzero.
     */
    private static final int NOTIFICATION = 1;
    private static final String TAG = "ZeroHourReforged";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start request, not a stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Drops the notification together with the foreground state, so no ongoing
            // notification outlives the service.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so repeated starts are
        // harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(org.libsdl.app.R.string.zh_app_name), NotificationManager.IMPORTANCE_LOW));

        Intent open = new Intent(this, ZeroHourActivity.class);
        // Android 12 and later require an explicit mutability flag on a PendingIntent; request
        // code 0 with FLAG_UPDATE_CURRENT keeps reusing one intent.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(org.libsdl.app.R.mipmap.ic_launcher)
                .setContentTitle(getString(org.libsdl.app.R.string.zh_app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .build();

        try {
            // From API 34 startForeground must be given a service type; older versions take the
            // two-argument call.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
        } catch (RuntimeException e) {
            // A refused promotion must not crash the game: the match runs on without it.
            Log.w(TAG, "match keep-alive refused", e);
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
