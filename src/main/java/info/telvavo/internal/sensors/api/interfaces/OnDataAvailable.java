/*
 * Callback that receives each sensor reading as a frame together with its sensor type.
 */
package info.telvavo.internal.sensors.api.interfaces;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;

public interface OnDataAvailable {

    void OnSensorDataAvailable(SensorType sensorType, SensorDataFrame reading);
}
