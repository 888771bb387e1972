/*
 * Runs as a foreground service that gets location updates from the fused location provider and
 * relays them inside the app as broadcasts. onCreate builds the client and the callback and moves
 * the service to the foreground. Each start command reads a LocationRequest from the intent and
 * registers the callback with it, and onDestroy unregisters it. Every location received is sent as
 * its own broadcast, limited to this app's package, carrying the location and a timestamp.
 */
package info.telvavo.internal.sensors.api.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import info.telvavo.internal.sensors.api.utils.Logger;

import java.util.List;

public class GPSLocationService extends Service {
    /**
     * Prefix for the action and extra keys. Receivers must use the public constants below to match
     * the broadcast and read its extras.
     */
    private final static String ACTION_BROADCAST_PACKAGE = "packageName";
    public static final String ACTION_BROADCAST = ACTION_BROADCAST_PACKAGE + ".broadcast";
    public static final String EXTRA_LOCATION = ACTION_BROADCAST_PACKAGE + ".location";
    public static final String EXTRA_TIMESTAMP = ACTION_BROADCAST_PACKAGE + ".timestamp";

    /**
     * Key under which the starting intent must carry the LocationRequest parcelable.
     */
    public static final String EXTRA_REQUEST = ACTION_BROADCAST_PACKAGE + ".REQUEST";

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    protected final String TAG = getClass().getSimpleName();

    private LocationRequest request;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        setLocationCallBack();

        // From Android O a notification needs a channel, so this branch creates one before going
        // to the foreground. Older versions post the notification directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        } else {
            startForeground(1, getNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback so that no broadcasts are sent after the service is gone.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //obtain location request from intent.
        request = intent.getParcelableExtra(EXTRA_REQUEST);
        try {
            // Without location permission this throws SecurityException. The exception is only
            // logged, and Logger prints nothing unless logging is enabled, so the service keeps
            // running with no updates.
            fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, null);
        } catch (SecurityException e) {
            Logger.e(TAG, "Lost location permission. Could not request updates. " + e);
        }

        // The system won't recreate the service after killing it, so a new start command carrying
        // a request is needed to resume updates.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForeground() {
        // Must equal the channel ID in getNotification, or the foreground notification would name
        // a channel that was never created.
        String channelId = "packageName" + "." + "DeviceService";
        String channelName = "Android sensors";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        this.startForeground(2, this.getNotification());
    }

    private void setLocationCallBack() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                List<Location> locations = locationResult.getLocations();

                // A single reading of the monotonic elapsed-realtime clock, taken when the result
                // arrives. Every location in the batch shares it, rather than carrying its own fix
                // time.
                long timestampNs = SystemClock.elapsedRealtimeNanos();

                for (Location location : locations) {
                    Intent intent = new Intent(ACTION_BROADCAST);
                    // Limits delivery to receivers in this app.
                    intent.setPackage(getApplicationContext().getPackageName());
                    intent.putExtra(EXTRA_LOCATION, location);
                    intent.putExtra(EXTRA_TIMESTAMP, timestampNs);
                    getApplicationContext().sendBroadcast(intent);
                }
            }
        };
    }

    private Notification getNotification() {

        String NOTIFICATION_CHANNEL_ID = "packageName" + "." + "DeviceService";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        return notificationBuilder.setOngoing(true)
                .setContentTitle("Application is collection data")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
