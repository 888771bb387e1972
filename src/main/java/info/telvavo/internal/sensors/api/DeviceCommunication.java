/*
 * Base for sensor data sources that deliver SensorDataFrame objects to an OnDataAvailable
 * callback. Subclasses fill selectedSensors and the shared type lists, and two Timer-based helpers
 * push data once per period: SensorUpdatesTimerTask resends the latest frame of each type in
 * lastFrames, and SensorUndetectedTimerTask emits a zero frame for each type in
 * needsUndetectedTask. SensorTrigger forwards one-shot trigger events and starts the zero-frame
 * timer when needed. Timer callbacks run on a Timer thread while sensor events write lastFrames
 * and originals, and both are ConcurrentHashMaps.
 */
package info.telvavo.internal.sensors.api;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.enums.States;
import info.telvavo.internal.sensors.api.interfaces.OnDataAvailable;
import info.telvavo.internal.sensors.api.interfaces.SpecialSensorListener;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;
import info.telvavo.internal.sensors.api.utils.sensors.base.BaseSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DeviceCommunication implements SensorEventListener, SpecialSensorListener {

    protected SensorManager sensorManager;
    protected final OnDataAvailable onDataAvailable;
    protected States communicationState;
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    protected ArrayList<BaseSensor> selectedSensors;
    /**
     * Sensor types whose events are buffered in lastFrames and resent by SensorUpdatesTimerTask
     * instead of being delivered directly.
     */
    protected List<SensorType> needsUpdatesTask = new ArrayList<>();
    protected ConcurrentHashMap<SensorType, SensorDataFrame> lastFrames = new ConcurrentHashMap<>();
    /**
     * For each type, true when lastFrames holds a frame that arrived since the last timer tick.
     * The tick copies this flag into the frame's first flag and then sets it to false.
     */
    protected ConcurrentHashMap<SensorType, Boolean> originals = new ConcurrentHashMap<>();
    protected SensorUpdatesTimerTask updatesTask = null;
    /**
     * Sensor types that receive a periodic zero frame from SensorUndetectedTimerTask.
     */
    protected List<SensorType> needsUndetectedTask = new ArrayList<>();
    protected SensorUndetectedTimerTask undetectedTask = null;
    protected SensorTrigger sensorTrigger;

    public DeviceCommunication(Context context, OnDataAvailable resultListener){
        this.context = context;
        this.onDataAvailable = resultListener;
    }

    public States getCommunicationState(){
        return communicationState;
    }

    public abstract List<SensorType> getAvailableSensors();

    public abstract void start(List<SensorType> selectedSensors, int samplingFrequency);

    public abstract void stop();

    public class SensorUpdatesTimerTask{
        Timer updatesTimer = new Timer();

        public SensorUpdatesTimerTask(int seconds){
            // Delay 0 and a period of seconds*1000 ms: with 1, the first run is immediate and then
            // once a second. A value of 0 or less makes Timer.schedule throw
            // IllegalArgumentException.
            updatesTimer.schedule(new Reminder(), 0, seconds*1000);
        }

        class Reminder extends TimerTask{
            @Override
            public void run() {
                for (Map.Entry<SensorType, SensorDataFrame> entry : lastFrames.entrySet()){
                    SensorDataFrame lastFrame = entry.getValue();
                    SensorType type = entry.getKey();
                    // A frame that is resent with no new event between ticks goes out with first
                    // set to false.
                    lastFrame.setFirst(originals.get(type));
                    onDataAvailable.OnSensorDataAvailable(type, lastFrame);
                    originals.put(type, false);
                }
            }
        }
    }

    public class SensorUndetectedTimerTask{
        Timer timer = new Timer();

        public SensorUndetectedTimerTask(int seconds){
            timer.schedule(new UndetectedReminder(), 0, seconds*1000);
        }

        class UndetectedReminder extends TimerTask{
            @Override
            public void run() {
                for (SensorType type : needsUndetectedTask){
                    SensorDataFrame zeroFrame = new SensorDataFrame(type, new float[]{0});
                    zeroFrame.setFirst(false);
                    onDataAvailable.OnSensorDataAvailable(type, zeroFrame);
                }
            }
        }
    }

    protected class SensorTrigger extends TriggerEventListener{
        @Override
        public void onTrigger(TriggerEvent event) {
            SensorDataFrame sDF = new SensorDataFrame(event);

            // Starts the zero-frame timer on the first trigger of a listed type if none is running
            // yet.
            if(needsUndetectedTask.contains(sDF.getSensorType()) && undetectedTask == null){
                undetectedTask = new SensorUndetectedTimerTask(1);
            }

            onDataAvailable.OnSensorDataAvailable(SensorType.getSensorTypeByTypeID(event.sensor.getType()), sDF);
        }
    }
}
