package info.telvavo.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import info.telvavo.file.pluxDevices.Device;
import info.telvavo.file.pluxDevices.Sensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {

    @Test
    public void writesHeaderAndRowsThatReadBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SaveFile saveFile = new SaveFile(RuntimeEnvironment.getApplication());
        assertTrue(saveFile.createFolder("OpenSignals", true));
        assertTrue(saveFile.initFile("acq", true));

        Device device = new Device();
        device.setIdentifier("00:07:80:4D:2E:76");
        device.setName("biosignalsplux");
        device.setCommunicationType("bth");
        device.setHasDigitalInput(true);
        device.setBaseFrequency((short) 1000);
        device.setFirmwareVersion(775);
        for (int channel = 1; channel <= 2; channel++) {
            Sensor sensor = new Sensor();
            sensor.setChannel((short) channel);
            sensor.setName("CH" + channel);
            sensor.setType("EMG");
            sensor.setResolution((short) 16);
            device.getSensorList().add(sensor);
        }
        saveFile.setHeader(Collections.singletonList(device));
        saveFile.appendToFile(new int[]{0, 1, 32768, 100});
        saveFile.appendToFile(new int[]{1, 0, 32770, 101});
        saveFile.closeFile();

        File file = saveFile.getFile("acq", true);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(5, lines.size());
        assertEquals("# OpenSignals Text File Format", lines.get(0));
        JSONObject header = new JSONObject(lines.get(1).substring(2)).getJSONObject("00:07:80:4D:2E:76");
        assertEquals("[\"nSeq\",\"DI\",\"CH1\",\"CH2\"]", header.getJSONArray("column").toString());
        assertEquals(1000, header.getInt("sampling rate"));
        assertEquals(775, header.getInt("firmware version"));
        assertEquals("BTH00:07:80:4D:2E:76", header.getString("device connection"));
        assertEquals("# EndOfHeader", lines.get(2));
        assertEquals("0\t1\t32768\t100", lines.get(3));
        assertEquals("1\t0\t32770\t101", lines.get(4));
    }
}
