/*
 * Implements every abstract and listener method of DeviceCommunication with an empty body, and
 * getAvailableSensors returns null. An instance obtained from the factory for a non-INTERNAL type
 * therefore starts, stops and reports nothing.
 */
package info.telvavo.internal.sensors.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.interfaces.OnDataAvailable;

import java.util.List;

public class SmartwatchCommunication extends DeviceCommunication {

    public SmartwatchCommunication(Context context, OnDataAvailable resultListener) {
        super(context, resultListener);
    }

    @Override
    public void OnLocationAvailable(long timeStamp, Location location) {

    }

    @Override
    public List<SensorType> getAvailableSensors() {
        // Callers must handle null here, as they must with MobileDeviceCommunication when no
        // sensor service exists.
        return null;
    }

    @Override
    public void start(List<SensorType> selectedSensors, int samplingFrequency) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
