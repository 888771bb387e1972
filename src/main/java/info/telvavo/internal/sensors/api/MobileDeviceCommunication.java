/*
 * Reads the phone's own sensors and forwards their frames to OnDataAvailable. start turns each
 * requested SensorType into a BaseSensor through SensorFactory, initialises it and registers it:
 * continuous sensors with the SensorManager listener, one-shot sensors through the shared
 * SensorTrigger, and special sensors through their own register call with this object as callback.
 * Registration also sorts classic sensors into the inherited zero-frame and resend lists, and
 * these lists decide whether onSensorChanged delivers a frame at once or buffers it for the timer.
 * stop undoes the registration, cancels the timers and stops the WakeCPUService that start
 * launched.
 */
package info.telvavo.internal.sensors.api;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.interfaces.OnDataAvailable;
import info.telvavo.internal.sensors.api.interfaces.SpecialSensorListener;
import info.telvavo.internal.sensors.api.services.WakeCPUService;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;
import info.telvavo.internal.sensors.api.utils.SensorFactory;
import info.telvavo.internal.sensors.api.utils.sensors.ClassicSensor;
import info.telvavo.internal.sensors.api.utils.sensors.base.BaseSensor;
import info.telvavo.internal.sensors.api.utils.sensors.base.SpecialSensor;

import java.util.ArrayList;
import java.util.List;

public class MobileDeviceCommunication extends DeviceCommunication implements SpecialSensorListener {
    private SpecialSensorListener specialSensorListener;

    public MobileDeviceCommunication(Context context, OnDataAvailable onDataAvailable) {
        super(context, onDataAvailable);
        // This same object is handed to special sensors as their callback, so their location
        // results arrive in OnLocationAvailable.
        specialSensorListener = this;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public List<SensorType> getAvailableSensors() {
        List<SensorType> sensorList = new ArrayList<>();

        List<Sensor> availableSensors;
        // Without a sensor service the method returns null, not an empty list.
        if(sensorManager == null)
            return null;

        availableSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for(Sensor sensor: availableSensors){
            SensorType sensorType = SensorType.getSensorTypeByTypeID(sensor.getType());

            if(sensorType != null) {
                // Several hardware sensors can map to one SensorType, so each type is listed only
                // once.
                if (!sensorList.contains(sensorType))
                    sensorList.add(sensorType);
            }
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(manager != null){
            List<String> allProviders = manager.getAllProviders();
            // GPS is offered when the GPS provider exists, whether or not it is currently enabled.
            if(allProviders != null && allProviders.contains(LocationManager.GPS_PROVIDER))
                sensorList.add(SensorType.GPS);
        }
        return sensorList;
    }

    @Override
    public void start(List<SensorType> selectedSensors, int samplingFrequency) {
        BaseSensor baseSensor;
        // Each start begins a new selectedSensors list, so sensors from an earlier session are not
        // kept here.
        this.selectedSensors = new ArrayList<>();

        for(SensorType sensorType: selectedSensors){
            baseSensor = SensorFactory.getSensor(sensorType);
            // Any sensor that is not a ClassicSensor is treated as a SpecialSensor and is
            // initialised with the context and this listener instead of the SensorManager.
            if(baseSensor instanceof ClassicSensor)
                ((ClassicSensor) baseSensor).initSensor(sensorManager, samplingFrequency);
            else
                ((SpecialSensor) baseSensor).initSensor(context, specialSensorListener, samplingFrequency);

            this.selectedSensors.add(baseSensor);
            registerListeners(baseSensor);
        }

        startWakeCPUService();
        // This check must follow the loop, because registerListeners fills needsUndetectedTask
        // while it registers classic sensors.
        if(!needsUndetectedTask.isEmpty()){
            undetectedTask = new SensorUndetectedTimerTask(1);
        }
    }

    private void startWakeCPUService() {
        Intent intent = new Intent(context, WakeCPUService.class);
        context.startService(intent);
    }

    private void registerListeners(BaseSensor baseSensor) {
        if(baseSensor instanceof ClassicSensor){
            Sensor sensor = ((ClassicSensor) baseSensor).getSensor();
            checkSpecialTaskNeed(sensor);

            if(sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT){
                // One SensorTrigger is shared by all one-shot sensors, and it is kept so stop can
                // pass it to cancelTriggerSensor.
                if(sensorTrigger == null)
                    sensorTrigger = new SensorTrigger();
                sensorManager.requestTriggerSensor(sensorTrigger, sensor);
            }else{
                sensorManager.registerListener(MobileDeviceCommunication.this, sensor, baseSensor.getSamplingPeriod());
            }

        }else{
            ((SpecialSensor) baseSensor).register();
        }
    }

    // Step detector and one-shot sensors get periodic zero frames; on-change and special-trigger sensors get their last frame resent periodically
    private void checkSpecialTaskNeed(Sensor sensor){
        SensorType sensorType = SensorType.getSensorTypeByTypeID(sensor.getType());
        int reportingMode = sensor.getReportingMode();

        // A step detector always gets zero frames, whatever its reporting mode. Sensors with a
        // continuous mode go into neither list and are delivered directly.
        if(sensorType.equals(SensorType.STEP_DETECTOR) || reportingMode == Sensor.REPORTING_MODE_ONE_SHOT){
            needsUndetectedTask.add(sensorType);
        }else if(reportingMode == Sensor.REPORTING_MODE_ON_CHANGE ||
                reportingMode == Sensor.REPORTING_MODE_SPECIAL_TRIGGER){
            needsUpdatesTask.add(SensorType.getSensorTypeByTypeID(sensor.getType()));
        }
    }

    @Override
    public void stop() {
        // Removes this listener from every continuous sensor in one call.
        sensorManager.unregisterListener(this);

        // Clearing the buffered frames keeps old values from being resent after a later start.
        if(updatesTask != null){
            updatesTask.updatesTimer.cancel();
            updatesTask = null;
            lastFrames.clear();
            originals.clear();
        }
        if(undetectedTask != null){
            undetectedTask.timer.cancel();
            undetectedTask = null;
            needsUndetectedTask.clear();
        }

        // One-shot triggers and special sensors are not covered by unregisterListener, so each one
        // is released separately.
        for(BaseSensor baseSensor : selectedSensors) {
            if (baseSensor instanceof SpecialSensor) {
                ((SpecialSensor) baseSensor).unregister();
            } else {
                Sensor sensor = ((ClassicSensor) baseSensor).getSensor();
                if(sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT)
                    sensorManager.cancelTriggerSensor(sensorTrigger, sensor);
            }
        }
        selectedSensors.clear();

        Intent intent = new Intent(context, WakeCPUService.class);
        context.stopService(intent);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorDataFrame sensorDataFrame = new SensorDataFrame(event);
        SensorType sensorType = sensorDataFrame.getSensorType();

        boolean needsSend = true;

        // Example: an on-change sensor event is stored with originals set to true and is not sent.
        // The timer, created on the first such event, sends it within a second with first set to
        // true, then resends it each second with first set to false until a new event arrives.
        if(needsUpdatesTask.contains(sensorType)){
            needsSend = false;
            originals.put(sensorType, true);
            lastFrames.put(sensorType, sensorDataFrame);
            if(updatesTask == null)
                updatesTask = new SensorUpdatesTimerTask(1);
        }
        if(needsSend)
            onDataAvailable.OnSensorDataAvailable(sensorType, sensorDataFrame);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //Nothing to do
    }

    @Override
    public void OnLocationAvailable(long timeStamp, Location location) {
        // Location results are never buffered, and each one is delivered as a GPS frame straight
        // away.
        SensorDataFrame sensorDataFrame = new SensorDataFrame(timeStamp, location);
        onDataAvailable.OnSensorDataAvailable(SensorType.GPS, sensorDataFrame);
    }
}
