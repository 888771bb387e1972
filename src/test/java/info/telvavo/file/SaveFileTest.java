/*
 * Writes OpenSignals text files through SaveFile on Robolectric's mounted external storage and
 * reads them back. A file is created in a folder, gets a header from a device list, receives rows
 * and is closed, and the calls run in that order. The header is three lines: a title, a "# "
 * comment holding one JSON object per device, and an end marker, followed by tab-separated rows. A
 * null entry for a device in a multi-device row is written as NaN in each of that device's
 * columns. The second test also runs readPluxFile on the written file and checks the value it
 * logs.
 */
package info.telvavo.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Parcel;

import info.telvavo.file.pluxDevices.Device;
import info.telvavo.file.pluxDevices.Sensor;
import info.telvavo.file.pluxFrames.BiopluxFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {

    @Test
    public void writesHeaderAndRowsThatReadBack() throws Exception {
        // SaveFile writes to external storage, which must be reported as mounted for folder and
        // file creation to succeed.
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
        // Two 16-bit EMG channels named CH1 and CH2, which become the last two header columns.
        for (int channel = 1; channel <= 2; channel++) {
            Sensor sensor = new Sensor();
            sensor.setChannel((short) channel);
            sensor.setName("CH" + channel);
            sensor.setType("EMG");
            sensor.setResolution((short) 16);
            device.getSensorList().add(sensor);
        }
        saveFile.setHeader(Collections.singletonList(device));
        // Rows are nSeq, DI, then one value per channel, matching the column list in the header.
        saveFile.appendToFile(new int[]{0, 1, 32768, 100});
        saveFile.appendToFile(new int[]{1, 0, 32770, 101});
        // a frame with a comment, handed over in a parcel as frames are
        Parcel parcel = Parcel.obtain();
        new BiopluxFrame(2, 1, new int[]{32771, 102}, "marker").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The frame is written and read back through its CREATOR so the comment survives the
        // parcel before it is saved.
        saveFile.appendToFile(BiopluxFrame.CREATOR.createFromParcel(parcel));
        saveFile.closeFile();

        File file = saveFile.getFile("acq", true);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Three header lines plus the three rows appended.
        assertEquals(6, lines.size());
        assertEquals("# OpenSignals Text File Format", lines.get(0));
        // substring(2) drops the leading "# " so the rest parses as JSON keyed by device
        // identifier.
        JSONObject header = new JSONObject(lines.get(1).substring(2)).getJSONObject("00:07:80:4D:2E:76");
        assertEquals("[\"nSeq\",\"DI\",\"CH1\",\"CH2\"]", header.getJSONArray("column").toString());
        assertEquals(1000, header.getInt("sampling rate"));
        assertEquals(775, header.getInt("firmware version"));
        // The connection field joins the communication type in upper case with the identifier.
        assertEquals("BTH00:07:80:4D:2E:76", header.getString("device connection"));
        assertEquals("# EndOfHeader", lines.get(2));
        assertEquals("0\t1\t32768\t100", lines.get(3));
        assertEquals("1\t0\t32770\t101", lines.get(4));
        // The frame's comment follows its values after a tab, as "# marker".
        assertEquals("2\t1\t32771\t102\t# marker", lines.get(5));
    }

    @Test
    public void devicesShareEachRowAndTheFileReadsBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SaveFile saveFile = new SaveFile(RuntimeEnvironment.getApplication());
        assertTrue(saveFile.createFolder("OpenSignals", true));
        assertTrue(saveFile.initFile("logger", true));
        List<Device> devices = new ArrayList<>();
        for (String mac : new String[]{"00:07:80:4D:2E:76", "20:16:07:18:15:39", "00:07:80:4D:2E:77"}) {
            Device device = new Device();
            device.setIdentifier(mac);
            device.setCommunicationType("bth");
            device.setHasDigitalInput(true);
            // Two sensors with default fields give each device four columns: nSeq, DI and two
            // channels.
            device.getSensorList().add(new Sensor());
            device.getSensorList().add(new Sensor());
            devices.add(device);
        }
        saveFile.setHeader(devices);
        for (int n = 0; n < 20; n++) // the middle device sends nothing
            saveFile.appendToFile(new ArrayList<>(Arrays.asList(new int[]{n, 0, 5, 65535}, null, new int[]{n, 1, 7, 8})));
        saveFile.closeFile();

        File file = saveFile.getFile("logger", true);
        // Row 3 is the first data row; the middle device's four columns are each NaN, between the
        // other two devices' values.
        assertEquals("0\t0\t5\t65535\tNaN\tNaN\tNaN\tNaN\t0\t1\t7\t8", Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(3));
        saveFile.readPluxFile(file.getPath());
        // twenty rows of the first device's second channel make one full window
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("emgStudyTotalEnergy: 29.7")));
    }
}
