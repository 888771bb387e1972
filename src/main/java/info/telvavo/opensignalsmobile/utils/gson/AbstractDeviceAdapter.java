/*
 * Picks the concrete Device class from the stored "pluxDevice" name. It then hands the JSON back
 * to Gson through the context, which fills that class's fields.
 */
package info.telvavo.opensignalsmobile.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;

import java.lang.reflect.Type;

/**
 * Reads a stored Device back as the subclass its "pluxDevice" names: BITalino models as
 * BitalinoDevice, the phone as AndroidDevice, every other model as BiosignalsDevice.
 */
public class AbstractDeviceAdapter implements JsonDeserializer<Device> {

    @Override
    public Device deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The "pluxDevice" field must be present and must hold a PLUXDevices constant name. A
        // missing field gives null here, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        PLUXDevices pluxDevice = PLUXDevices.valueOf(json.getAsJsonObject().get("pluxDevice").getAsString());
        Class<? extends Device> deviceClass;
        switch (pluxDevice) {
            case BITALINO:
            case BITALINO2:
                deviceClass = BitalinoDevice.class;
                break;
            case ANDROID:
                deviceClass = AndroidDevice.class;
                break;
            default:
                deviceClass = BiosignalsDevice.class;
        }
        // Deserializing as the concrete class rather than Device fills the subclass's own fields
        // too.
        return context.deserialize(json, deviceClass);
    }
}
