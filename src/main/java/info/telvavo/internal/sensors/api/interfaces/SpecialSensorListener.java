/*
 * Callback that receives a location fix together with a timestamp.
 */
package info.telvavo.internal.sensors.api.interfaces;

import android.location.Location;

public interface SpecialSensorListener {

    void OnLocationAvailable(long timestamp, Location location);
}
