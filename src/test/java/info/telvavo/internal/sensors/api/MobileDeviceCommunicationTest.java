/*
 * Checks two pieces of the internal phone-sensor API on Robolectric's shadow sensor and power
 * services. MobileDeviceCommunication registers itself as the listener for each requested sensor
 * type on start and removes itself on stop. In between, each sensor event reaches the callback as
 * a SensorDataFrame with its type and values, which also survive a parcel round trip with the
 * timestamp. WakeCPUService is started twice, and its wake lock must be released once the service
 * is destroyed.
 */
package info.telvavo.internal.sensors.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.os.PowerManager;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.services.WakeCPUService;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MobileDeviceCommunicationTest {

    @Test
    public void registeredSensorsDeliverTheirValuesUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensorManager = shadowOf(sensorManager);
        // Shadow sensors must be added to the shadow manager before start, or there would be
        // nothing to register with.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensorManager.addSensor(accelerometer);
        shadowSensorManager.addSensor(gyroscope);

        List<SensorDataFrame> frames = new ArrayList<>();
        MobileDeviceCommunication communication =
                new MobileDeviceCommunication(context, (type, frame) -> frames.add(frame));
        // Requests the accelerometer and gyroscope at 100; the test checks only the registrations
        // this causes.
        communication.start(Arrays.asList(SensorType.ACCELEROMETER, SensorType.GYROSCOPE), 100);
        assertTrue(shadowSensorManager.hasListener(communication, accelerometer));
        assertTrue(shadowSensorManager.hasListener(communication, gyroscope));

        shadowSensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1.5f, -2f, 9.81f}).setTimestamp(42L).build());
        shadowSensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gyroscope, new float[]{0f, 0f, 0.25f}).build());

        // One frame per event, delivered in the order the events were sent.
        assertEquals(2, frames.size());
        assertEquals(SensorType.ACCELEROMETER, frames.get(0).getSensorType());
        assertArrayEquals(new float[]{1.5f, -2f, 9.81f}, frames.get(0).getData(), 0f);
        assertEquals(SensorType.GYROSCOPE, frames.get(1).getSensorType());
        assertArrayEquals(new float[]{0f, 0f, 0.25f}, frames.get(1).getData(), 0f);
        // a frame handed on in a parcel keeps its type, values and time
        Parcel parcel = Parcel.obtain();
        frames.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SensorDataFrame parceled = SensorDataFrame.CREATOR.createFromParcel(parcel);
        assertEquals(SensorType.ACCELEROMETER, parceled.getSensorType());
        assertArrayEquals(new float[]{1.5f, -2f, 9.81f}, parceled.getData(), 0f);
        // Only the accelerometer event set a timestamp, and 42 must come through the parcel
        // unchanged.
        assertEquals(42L, parceled.getTimestamp());

        communication.stop();
        // After stop the communication no longer listens to either sensor.
        assertFalse(shadowSensorManager.hasListener(communication, accelerometer));
        assertFalse(shadowSensorManager.hasListener(communication, gyroscope));
    }

    @Test
    public void aSecondStartOfTheWakeServiceKeepsOneLockThatDestroyReleases() {
        ServiceController<WakeCPUService> service = Robolectric.buildService(WakeCPUService.class).create().startCommand(0, 1);
        // The latest wake lock after the first start must already be held.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        service.startCommand(0, 2).destroy();
        // If the second start had made another lock and destroy released only that one, this first
        // lock would still be held.
        assertFalse(first.isHeld());
    }
}
