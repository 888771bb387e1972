/*
 * Keeps the CPU running while the app collects data, as a foreground service that holds a partial
 * wake lock. The first start command acquires the lock with no timeout, later starts leave it
 * alone, and onDestroy releases it. The lock therefore lasts from the first start until the
 * service is destroyed.
 */
package info.telvavo.internal.sensors.api.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class WakeCPUService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Null until the first start command. That method checks it so that only one lock is ever
     * acquired.
     */
    protected PowerManager.WakeLock wakeLock;
    @Override
    public void onCreate() {
        super.onCreate();
        // Same foreground setup as GPSLocationService: from Android O a channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        } else {
            startForeground(1, getNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A service that was created but never started holds no lock, hence the null check.
        if (wakeLock != null) wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (wakeLock != null) return START_NOT_STICKY; // the lock of the first start is still held
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU on while the screen may turn off. TAG, the class's simple
        // name, labels the lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void startForeground()
    {
        // Same channel ID as getNotification below and as GPSLocationService, so both services
        // post to one channel.
        String channelId="packageName" + "." + "DeviceService";
        String channelName= "Android sensors";

        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        startForeground(2, getNotification());

    }

    private Notification getNotification() {

        String NOTIFICATION_CHANNEL_ID = "packageName"+"."+"DeviceService";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        return notificationBuilder.setOngoing(true)
                .setContentTitle("Application is collection data")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
