/*
 * Contract for sensors driven through a Context and a SpecialSensorListener rather than
 * SensorManager; callers initialize first, then pair each register with an unregister.
 */
package info.telvavo.internal.sensors.api.utils.sensors.base;

import android.content.Context;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.interfaces.SpecialSensorListener;

public abstract class SpecialSensor extends BaseSensor {

    public SpecialSensor(SensorType type) {
        super(type);
    }

    public abstract void register();
    public abstract void unregister();

    public abstract void initSensor(Context context, SpecialSensorListener listener, int samplingRate);

}
