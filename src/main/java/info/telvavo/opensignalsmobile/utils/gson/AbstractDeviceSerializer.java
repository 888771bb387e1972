/*
 * Builds the statistics JSON for one DeviceObject field by field. The model goes under "device",
 * communication and sensor list are serialized through the context, and the numeric acquisition
 * settings are copied from the DeviceObject.
 */
package info.telvavo.opensignalsmobile.utils.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.DeviceObject;

import java.lang.reflect.Type;

/**
 * Writes a device of the usage statistics: its model, connection, firmware and acquisition
 * settings, and nothing that identifies it (no address or name).
 */
public class AbstractDeviceSerializer implements JsonSerializer<DeviceObject> {

    @Override
    public JsonElement serialize(DeviceObject src, Type typeOfSrc, JsonSerializationContext context) {
        Device device = src.getDevice();
        JsonObject json = new JsonObject();
        // Written as the enum constant's name, for example the text of PLUXDevices.BITALINO.
        json.addProperty("device", device.getPluxDevice().name());
        json.add("communication", context.serialize(device.getCommunication()));
        json.addProperty("firmwareVersion", device.getFirmwareVersion());
        // The sensor list goes through the context, so each SensorType is serialized the way Gson
        // handles that enum.
        json.add("sensors", context.serialize(src.getSensorTypes()));
        json.addProperty("resolution", src.getResolution());
        json.addProperty("samplingRate", src.getSamplingRate());
        json.addProperty("frequencyDivisor", src.getFrequencyDivisor());
        return json;
    }
}
