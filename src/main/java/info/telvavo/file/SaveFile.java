package info.telvavo.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import info.telvavo.file.pluxDevices.Device;
import info.telvavo.file.pluxDevices.Sensor;
import info.telvavo.file.pluxFrames.BiopluxFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes sensor frames as tab-separated text under a JSON header. Expected order: createFolder,
 * initFile, setHeader or setBITalinoHeader, appendToFile calls, then closeFile.
 */
public class SaveFile {

    private final String TAG = this.getClass().getSimpleName();

    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;
    private File file;

    private Context context;
    private String dataFolder;

    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWritable = false;

    private int[] deviceArrayLength;

    //string specific to OpenSignals file format
    private String newLine = "\n";
    private String tab = "\t";
    private String nan = "NaN";

    private int numberOfDevices, numberOfSensors;

    public SaveFile(Context context){
        this.context = context;
    }

    /**
     * Also creates the data folder that getFile and initFile build their paths from.
     */
    public SaveFile(Context context, String folderName, boolean useExternalStorage){
        this.context = context;
        createFolder(folderName, useExternalStorage);
    }

    private void updateExternalStorageState(){
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWritable = true;
        }else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            // We can only read the media
            mExternalStorageAvailable  = true;
            mExternalStorageWritable = false;
        }else{
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWritable = false;
        }
    }

    /**
     * Create Folder where the File will be stored
     * @param folderName name of the folder
     * @param useExternalStorage choose to save data on external storage
     * @return true if the folder exists or was created, false otherwise
     */
    public boolean createFolder(String folderName, boolean useExternalStorage){
        // Storage state is read again on every call because media can be mounted or removed while
        // the app runs.
        updateExternalStorageState();
        // Set before the storage check, so getFile uses this folder name even when this method
        // returns false.
        dataFolder = "/"+folderName;
        File folder;
        if (useExternalStorage){// external storage
            if (!mExternalStorageWritable) {
                Log.d(TAG, "Create Folder -> external storage not writable");
                return false;
            }
            folder = new File(Environment.getExternalStorageDirectory(), dataFolder);
        }else {// internal storage
            folder = new File(context.getApplicationContext().getFilesDir().getPath(), dataFolder);
        }
        boolean success = true;
        // An existing folder counts as success; mkdirs also creates any missing parent folders.
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            Log.d(TAG, "Create Folder -> success");
        } else {
            Log.d(TAG, "Create Folder -> something went wrong");
        }
        return success;
    }

    /**
     * Return file
     * @param fileName name of the file, without extension
     * @param useExternalStorage choose to save data on external storage
     * @return file
     */
    public File getFile(String fileName, boolean useExternalStorage){
        String filePath;
        // Builds the same path that createFolder created, so createFolder must have run with the
        // same storage choice.
        if(useExternalStorage)// external storage
            filePath = Environment.getExternalStorageDirectory() + dataFolder + "/";
        else// internal storage
            filePath = context.getApplicationContext().getFilesDir().getPath() + dataFolder  + "/";
        return new File(filePath, fileName+".txt");
    }

    /**
     * Creates a file in the dataFolder indicated.
     * @param fileName name of the file, without extension
     * @param useExternalStorage choose to save data on external storage
     * @return if the file was opened correctly or not
     */
    public boolean initFile(String fileName, boolean useExternalStorage){

        try {
            file = getFile(fileName, useExternalStorage);
            if (!file.exists()){
                file.createNewFile();
            }
            //second constructor parameter indicates to append
            fileWriter = new FileWriter(file.getAbsoluteFile(), true);
            // Text written through bufferedWriter reaches the file only when the 4096-character
            // buffer fills or closeFile is called.
            bufferedWriter = new BufferedWriter(fileWriter,4096);
            Log.d(TAG, "initFile -> success");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Used to append a single frame to the file.
     * @param biopluxFrame data to be saved into the file
     */
    public void appendToFile(BiopluxFrame biopluxFrame){
        try {
            bufferedWriter.append(biopluxFrame.toString() + newLine);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to append data written in a buffer list to the file.
     * @param buffer data to be saved into the file
     */
    public void appendToFile(List<BiopluxFrame> buffer){
        try {
            int i=0;
            String batch = "";
            // With several devices, the frames in the buffer form one row: tab-separated, with a
            // newline after the last. An empty buffer writes nothing.
            if(numberOfDevices == 1){
                for (final BiopluxFrame frame : buffer){
                    bufferedWriter.append(frame.toString() + newLine);
                }
            }else{
                for (final BiopluxFrame frame : buffer){
                    i++;
                    if(i != buffer.size()){// separates values of each frame by tab
                        batch += frame.toString() + tab;
                    }else{// ends batch with newline
                        batch += frame.toString() + newLine;
                    }
                }
                bufferedWriter.append(batch);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to append a string of data to the file.
     * @param data string of data to be saved into the file
     */
    public void appendToFile(String data){
        try {
            fileWriter.append(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to append data written in an int array to the file
     * @param intArray array of data to be saved into the file
     */
    public void appendToFile(int[] intArray){
        try {
            String batch = "";
            // Only the single-device layout is handled; otherwise an empty string is appended and
            // nothing reaches the file.
            if(numberOfDevices == 1){
                for(int i=0 ; i<intArray.length; i++){
                    batch += intArray[i];
                    if (i==intArray.length-1)
                        batch += newLine;
                    else
                        batch += tab;
                }
            }
            bufferedWriter.append(batch);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to append data written in an float array to the file
     * @param floatArray array of data to be saved into the file
     */
    public void appendToFile(float[] floatArray){
        try {
            String batch = "";
            if(numberOfDevices == 1){
                for(int i=0 ; i<floatArray.length; i++){
                    // String.format uses the default locale here, so the decimal separator follows
                    // the device setting; e.g. {12, 3.14159, 7.6} is written as "12\t3.1416\t8\n".
                    if (i == 1) // the second value is written with 4 decimal places
                        batch += String.format("%.4f", floatArray[i]);
                    else
                        batch += String.format("%.0f", floatArray[i]);

                    if (i==floatArray.length-1) // to know when to end line
                        batch += newLine;
                    else
                        batch += tab;
                }
            }
            bufferedWriter.append(batch);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to append data written in an arrayList of int[] arrays to the file
     * @param arrayOfArrays arrayList of int[] arrays, each array is relative to one device connected
     */
    public void appendToFile(ArrayList<int[]> arrayOfArrays){
        try {
            String batch = "";
            int i=0;
            for (int[] intArray : arrayOfArrays){
                i++;
                // A device with no data before the last is written as NaN, like the last one.
                if (intArray == null && i != numberOfDevices)
                    intArray = new int[0];

                // Only the entry at position numberOfDevices ends the line; every earlier device's
                // values end with a tab, so all devices share one row.
                if(i==numberOfDevices){//ends line
                    // A null entry at the last position becomes a full row of NaN, one per column
                    // of that device.
                    if(intArray == null){// no bytes coming from this device
                        // Here i equals numberOfDevices, so this is the same column count as
                        // deviceArrayLength[i-1].
                        for(int j=0 ; j<deviceArrayLength[numberOfDevices-1]; j++){
                            batch += nan;
                            if (j==deviceArrayLength[numberOfDevices-1]-1){// ends line closer to the length of each device channels
                                batch += newLine;
                            }else {
                                batch += tab;
                            }
                        }
                    }else{
                        // Rows shorter than the column count from the header are padded with NaN;
                        // e.g. 2 values against 4 columns give "a\tb\tNaN\tNaN\n". Longer rows are
                        // written in full.
                        if(intArray.length < deviceArrayLength[i-1]){//fills with nan missing byte values
                            for(int j=0 ; j<intArray.length; j++){// writes bytes read from the device
                                batch += intArray[j];
                                batch += tab;
                            }
                            for(int j=0 ; j<deviceArrayLength[i-1]-intArray.length; j++){// writes nan on the missing ones
                                batch += nan;
                                if (j==deviceArrayLength[i-1]-intArray.length-1){// ends line closer to the length of each device channels
                                    batch += newLine;
                                }else {
                                    batch += tab;
                                }
                            }
                        }else{
                            for(int j=0 ; j<intArray.length; j++){// writes bytes read from the device
                                batch += intArray[j];
                                if (j==intArray.length-1)
                                    batch += newLine;
                                else
                                    batch += tab;
                            }
                        }
                    }
                }else{//doesn't end line
                    if(intArray.length < deviceArrayLength[i-1]){//fills with nan missing byte values
                        for(int j=0 ; j<intArray.length; j++){// writes bytes read from the device
                            batch += intArray[j];
                            batch += tab;
                        }
                        for(int j=0 ; j<deviceArrayLength[i-1]-intArray.length; j++){// writes nan on the missing ones
                            batch += nan;
                            batch += tab;
                        }
                    }else{
                        for(int j=0 ; j<intArray.length; j++){// writes bytes read from the device
                            batch += intArray[j];
                            batch += tab;
                        }
                    }
                }

            }
            bufferedWriter.append(batch);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete file
     * @return return true or false if the file was successfully deleted, or not
     */
    public boolean deleteFile(){
        // Deletes the file most recently opened by initFile.
        return file.delete();
    }

    /**
     * Flush BufferedWriter and close it.
     * @throws IOException
     */
    public void closeFile() throws IOException {
        // Closing the BufferedWriter flushes its buffer and also closes the wrapped FileWriter.
        bufferedWriter.close();
    }

    public byte[] fileToByteArray(){

        byte[] bytes = null;

        if (file != null) {
            try {
                // The array is sized from the file length at the time of the call.
                bytes = new byte[(int) file.length()];
                InputStream is = new FileInputStream(file);
                is.read(bytes);
                is.close();
                return bytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // null when initFile has not set a file or when reading fails.
        return bytes;
    }

    public void setHeader(List<Device> deviceList) throws JSONException {
        // The append methods branch on numberOfDevices, so a header must be written before rows;
        // until then it is 0 and the single-device paths are skipped.
        numberOfDevices = deviceList.size();
        deviceArrayLength = new int[numberOfDevices];
        JSONObject jsonHeaderOpenSignals = new JSONObject();
        int j=0;
        for (Device device : deviceList){
            JSONObject jsonHeaderDevice = new JSONObject(); //in this file structure there is 1 set of "sensors" for each MAC (each device)
            JSONArray jsonHeaderArrayDeviceSensors = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensors.put(sensor.getType());
            }
            jsonHeaderDevice.put("sensor", jsonHeaderArrayDeviceSensors);
            jsonHeaderDevice.put("device name", device.getIdentifier());
            JSONArray jsonHeaderArrayColumn = new JSONArray();
            jsonHeaderArrayColumn.put("nSeq");
            // Column count per device is 1 for nSeq, plus 1 for DI, plus one per sensor; e.g. DI
            // with 3 sensors gives 5. The row writers pad to this count.
            deviceArrayLength[j]=1;
            if (device.isHasDigitalInput()) {
                jsonHeaderArrayColumn.put("DI");
                deviceArrayLength[j]++;
            }
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayColumn.put(sensor.getName());
            }
            jsonHeaderDevice.put("column", jsonHeaderArrayColumn);
            jsonHeaderDevice.put("sync interval", 2);
            jsonHeaderDevice.put("time", new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            jsonHeaderDevice.put("comments", "");
            jsonHeaderDevice.put("keywords", "");
            jsonHeaderDevice.put("device connection", device.getCommunicationType().toUpperCase() + device.getIdentifier());
            JSONArray jsonHeaderArrayDeviceSensorsChannel = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsChannel.put(sensor.getChannel());
                deviceArrayLength[j]++;
            }
            Log.d(TAG,"j: "+j+"; deviceArrayLength[j]: "+deviceArrayLength[j]);
            // Overwritten for every device, so after the loop it holds the sensor count of the
            // last device.
            numberOfSensors = device.getSensorList().size();
            jsonHeaderDevice.put("channels", jsonHeaderArrayDeviceSensorsChannel);
            jsonHeaderDevice.put("date", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
            jsonHeaderDevice.put("mode", 0);
            JSONArray jsonHeaderArrayDeviceIO = new JSONArray();
            if (device.isHasDigitalInput()) {
                jsonHeaderArrayDeviceIO.put(0);
                jsonHeaderArrayDeviceIO.put(1);
            }
            jsonHeaderDevice.put("digital IO", jsonHeaderArrayDeviceIO);
            jsonHeaderDevice.put("firmware version", device.getFirmwareVersion());
            jsonHeaderDevice.put("device", device.getName());
            jsonHeaderDevice.put("position", j);
            jsonHeaderDevice.put("sampling rate", device.getBaseFrequency());
            JSONArray jsonHeaderArrayDeviceSensorsLabel = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsLabel.put(sensor.getName());
            }
            jsonHeaderDevice.put("label", jsonHeaderArrayDeviceSensorsLabel);
            JSONArray jsonHeaderArrayDeviceSensorsResolution = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsResolution.put(sensor.getResolution());
            }
            jsonHeaderDevice.put("resolution", jsonHeaderArrayDeviceSensorsResolution);
            JSONArray jsonHeaderArrayDeviceSensorsSpecial = new JSONArray();
            // One empty object per sensor, so this array lines up with the sensor, label and
            // resolution arrays.
            for(int i=0 ;i <numberOfSensors ; i++){
                jsonHeaderArrayDeviceSensorsSpecial.put(new JSONObject());//this object is empty in OpenSignals files
            }
            jsonHeaderDevice.put("special",jsonHeaderArrayDeviceSensorsSpecial);
            JSONArray jsonHeaderArrayDeviceSensorsSleeveColor = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                // Sensors without a sleeve color are written as "UNKNOWN" so this array stays the
                // same length as the sensor list.
                if(sensor.getSleeveColor() != null)
                    jsonHeaderArrayDeviceSensorsSleeveColor.put(sensor.getSleeveColor());
                else
                    jsonHeaderArrayDeviceSensorsSleeveColor.put("UNKNOWN");
            }
            jsonHeaderDevice.put("sleeve color",jsonHeaderArrayDeviceSensorsSleeveColor);
            // Devices are keyed by identifier, so two devices with the same identifier leave only
            // the last one in the header, while deviceArrayLength still holds an entry for each.
            jsonHeaderOpenSignals.put(device.getIdentifier(), jsonHeaderDevice);
            j++;
        }
        // readPluxFile finds the header through the "Text File Format" and "EndOfHeader" markers,
        // so those texts must not change.
        String deviceHeader = "# OpenSignals Text File Format"+"\n"+"# "+jsonHeaderOpenSignals.toString()+"\n";
        String endOfHeader = "# EndOfHeader"+"\n";
        appendToFile(deviceHeader+endOfHeader);

    }

    public void setBITalinoHeader(List<Device> deviceList) throws JSONException {
        numberOfDevices = deviceList.size();
        deviceArrayLength = new int[numberOfDevices];
        JSONObject jsonHeaderOpenSignals = new JSONObject();
        int j=0;
        for (Device device : deviceList){
            JSONObject jsonHeaderDevice = new JSONObject(); //in this file structure there is 1 set of "sensors" for each MAC (each device)
            JSONArray jsonHeaderArrayDeviceSensors = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensors.put(sensor.getType());
            }
            jsonHeaderDevice.put("sensor", jsonHeaderArrayDeviceSensors);
            jsonHeaderDevice.put("device name", device.getIdentifier());
            JSONArray jsonHeaderArrayColumn = new JSONArray();
            jsonHeaderArrayColumn.put("nSeq");
            // Column count is 1 for nSeq plus 4 for I1, I2, O1, O2 plus one per sensor; e.g. 2
            // sensors give 7.
            deviceArrayLength[j]=1;
            for(int k=0; k<4; k++){//I1,I2,O1,O2
                if(k<2)
                    jsonHeaderArrayColumn.put("I"+(k+1));
                else
                    jsonHeaderArrayColumn.put("O"+(k-1));
                deviceArrayLength[j]++;
            }
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayColumn.put(sensor.getName());
            }
            jsonHeaderDevice.put("column", jsonHeaderArrayColumn);
            jsonHeaderDevice.put("sync interval", 2);
            jsonHeaderDevice.put("time", new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            jsonHeaderDevice.put("comments", "");
            jsonHeaderDevice.put("device connection", device.getCommunicationType().toUpperCase() + device.getIdentifier());
            JSONArray jsonHeaderArrayDeviceSensorsChannel = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsChannel.put(sensor.getChannel());
                deviceArrayLength[j]++;
            }
            Log.d(TAG,"j: "+j+"; deviceArrayLength[j]: "+deviceArrayLength[j]);
            numberOfSensors = device.getSensorList().size();
            jsonHeaderDevice.put("channels", jsonHeaderArrayDeviceSensorsChannel);
            jsonHeaderDevice.put("date", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()));
            jsonHeaderDevice.put("mode", 0);
            JSONArray jsonHeaderArrayDeviceIO = new JSONArray();
            // Two inputs marked 0 followed by two outputs marked 1, matching the I1, I2, O1, O2
            // columns above.
            for(int k=0; k<4; k++){//I1,I2,O1,O2
                if(k<2)
                    jsonHeaderArrayDeviceIO.put(0);
                else
                    jsonHeaderArrayDeviceIO.put(1);
            }
            jsonHeaderDevice.put("digital IO", jsonHeaderArrayDeviceIO);
            jsonHeaderDevice.put("firmware version", device.getFirmwareVersion());
            jsonHeaderDevice.put("device", device.getName());
            jsonHeaderDevice.put("position", j);
            jsonHeaderDevice.put("sampling rate", device.getBaseFrequency());
            JSONArray jsonHeaderArrayDeviceSensorsLabel = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsLabel.put(sensor.getName());
            }
            jsonHeaderDevice.put("label", jsonHeaderArrayDeviceSensorsLabel);
            JSONArray jsonHeaderArrayDeviceSensorsResolution = new JSONArray();
            for (Sensor sensor : device.getSensorList()) {
                jsonHeaderArrayDeviceSensorsResolution.put(sensor.getResolution());
            }
            jsonHeaderDevice.put("resolution", jsonHeaderArrayDeviceSensorsResolution);
            JSONArray jsonHeaderArrayDeviceSensorsSpecial = new JSONArray();
            for(int i=0 ;i <numberOfSensors ; i++){
                jsonHeaderArrayDeviceSensorsSpecial.put(new JSONObject());//this object is empty in OpenSignals files
            }
            jsonHeaderDevice.put("special",jsonHeaderArrayDeviceSensorsSpecial);
            jsonHeaderOpenSignals.put(device.getIdentifier(), jsonHeaderDevice);
            j++;
        }
        String deviceHeader = "# OpenSignals Text File Format"+"\n"+"# "+jsonHeaderOpenSignals.toString()+"\n";
        String endOfHeader = "# EndOfHeader"+"\n";
        appendToFile(deviceHeader+endOfHeader);

    }



    public void readPluxFile(String fileName) {
        Log.d(TAG, fileName);
        float emgReportValue = 0, emgStudyTotalEnergy = 0;
        int count = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))){

            boolean flagHeader = false, flagEndOfHeader = false;

            String line;
            while ((line = br.readLine()) != null) {
                if (flagEndOfHeader) {
                    count++;
                    // Takes the fourth tab-separated field of each data row and expects it to
                    // parse as an integer.
                    String column = line.split(tab)[3];
                    // Each sample's absolute converted value is weighted by 1/20, so after 20
                    // samples emgReportValue holds the window mean; e.g. twenty samples of 1.0 sum
                    // to 1.0.
                    emgReportValue += (Math.abs(valueConversion(Integer.parseInt(column)))) * 1/20f;
                    if (count % 20 == 0){
                        if (emgReportValue > 0.29){
                            Log.d(TAG, "emgReportValue: "+emgReportValue);
                        }
                        // Dividing the window mean by 0.05 multiplies it by 20, so each full
                        // window adds back the sum of its absolute values; twenty samples of 1.0
                        // add 20.0. Samples left over after the last full window of 20 are never
                        // added.
                        emgStudyTotalEnergy += emgReportValue / 0.05;
                        emgReportValue = 0;
                    }
                }

                // This check runs after the data branch, so the EndOfHeader line itself is never
                // parsed as a sample row.
                if (line.contains("EndOfHeader")) {
                    flagEndOfHeader = true;
                }

                if (flagHeader && (!flagEndOfHeader)) {
                    // Header lines start with "# ", so index 1 holds the JSON text written by
                    // setHeader.
                    String toParseArray[] = line.split("# ");
                    JSONObject jsonObject = new JSONObject(toParseArray[1]);
                    for (Iterator<String> identifiers = jsonObject.keys(); identifiers.hasNext(); ) {
                        JSONObject mainObject = jsonObject.getJSONObject(identifiers.next());
                        Log.d(TAG, mainObject.getJSONArray("sensor").toString());
                    }

                }

                // This check runs after the header branch, so only the line that follows the
                // format marker is parsed as JSON, never the marker line itself.
                if (line.contains("Text File Format")) {
                    flagHeader = true;
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "emgStudyTotalEnergy: "+emgStudyTotalEnergy);

    }

    /**
     * Converts a raw 16-bit EMG sample: the value is normalized to the interval -0.5 to 0.5,
     * multiplied by 3.0, divided by 1008 and multiplied by 1000.
     *
     * @param rawEMG raw 16-bit sample
     * @return converted value
     */
    private float valueConversion(int rawEMG){
        // Maps 0..65535 to about -1.488..1.488; e.g. 32768 gives (0.5 - 0.5) * 3.0 / 1008 * 1000 =
        // 0, and 65535 gives about 0.49998 * 3.0 / 1008 * 1000 = 1.488.
        return (float) ((rawEMG / Math.pow(2, 16) - 0.5) * 3.0 / 1008.0 * 1000.0);
    }
}
