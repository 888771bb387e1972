/*
 * Drives location collection through GPSLocationService: initSensor stores the context and
 * listener and builds a high-accuracy request, register checks location permission, listens for
 * the service's broadcasts and starts the service with that request, and unregister reverses both.
 * Each broadcast location reaches the listener through the inner receiver. initSensor must be
 * called before register or unregister, since both use the stored context.
 */
package info.telvavo.internal.sensors.api.utils.sensors;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.interfaces.SpecialSensorListener;
import info.telvavo.internal.sensors.api.services.GPSLocationService;
import info.telvavo.internal.sensors.api.utils.Logger;
import info.telvavo.internal.sensors.api.utils.sensors.base.SpecialSensor;

public class GPS extends SpecialSensor {

    private BroadcastReceiver locationReceiver;
    private Context context;
    private SpecialSensorListener listener;
    private boolean receiverRegistered = false;

    /**
     * Static, so it is shared by every GPS instance and replaced by each initSensor call.
     */
    public static LocationRequest locationRequest;

 //5 seconds
    public static final int STANDARD_RATE = 5*1000;

    public GPS(SensorType type) {
        super(type);
        locationReceiver = new LocationReceiver();
    }




    @Override
    public void initSensor(Context context, SpecialSensorListener listener, int samplingFrequency) {
        this.context = context;
        this.listener = listener;

        // Stored in milliseconds by integer division, e.g. 10 Hz gives 100; it does not change the
        // request interval, which stays at STANDARD_RATE.
        samplingPeriod = 1000/samplingFrequency;
        setLocationRequest();
    }

    private void setLocationRequest() {
        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(STANDARD_RATE);
    }

    @Override
    public void register() {

        // Either fine or coarse permission is enough; only when both are missing is the toast
        // shown and nothing registered or started.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context,  Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,"GPS not recording...permission not granted",Toast.LENGTH_LONG).show();
        }else{

            ContextCompat.registerReceiver(context, locationReceiver, new IntentFilter(GPSLocationService.ACTION_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED);
            // The flag lets unregister skip unregisterReceiver, which throws when the receiver is
            // not registered.
            receiverRegistered = true;
            Intent intent = new Intent(context, GPSLocationService.class);
            intent.putExtra(GPSLocationService.EXTRA_REQUEST,locationRequest);
            context.startService(intent);
        }
    }

    @Override
    public void unregister() {
        if(receiverRegistered) {
            context.unregisterReceiver(locationReceiver);
            receiverRegistered = false;
        }

        Logger.d(TAG,"Remove location updates ");
        Intent intent = new Intent(context,GPSLocationService.class);
        // The service is stopped even when register was refused permission.
        context.stopService(intent);
    }

    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Location location = intent.getParcelableExtra(GPSLocationService.EXTRA_LOCATION);

            // Defaults to -1 when the service sent no timestamp.
            long timestamp = intent.getLongExtra(GPSLocationService.EXTRA_TIMESTAMP,-1);

            // Broadcasts without a location are dropped.
            if (location != null)
                listener.OnLocationAvailable(timestamp,location);

        }

    }
}
