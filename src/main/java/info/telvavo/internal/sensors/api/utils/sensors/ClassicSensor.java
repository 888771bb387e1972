/*
 * Wraps one hardware sensor obtained from SensorManager for the configured SensorType, recording
 * the sampling period in microseconds and exposing a symmetric value range; initSensor must run
 * before the getters.
 */
package info.telvavo.internal.sensors.api.utils.sensors;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.utils.sensors.base.BaseSensor;

public class ClassicSensor extends BaseSensor {
    protected Sensor sensor;

    public ClassicSensor(SensorType type){
        super(type);
    }

   public void initSensor(SensorManager sensorManager, int samplingFrequency){
       sensor = sensorManager.getDefaultSensor(sensorType.getSensorTypeID());
       setSamplingPeriod(samplingFrequency);
   }

    public Sensor getSensor() {
        return sensor;
    }

    // period in microseconds
    private void setSamplingPeriod(int samplingFrequency){
        // Integer division, e.g. 50 Hz gives 20000 µs; a frequency of zero throws
        // ArithmeticException.
        samplingPeriod = 1000000/samplingFrequency;
    }



    public float[] getSensorRange() {
        // Spans minus to plus the maximum range, e.g. 19.6 gives [-19.6, 19.6].
        return new float[]{-sensor.getMaximumRange(),sensor.getMaximumRange()};
    }
}
