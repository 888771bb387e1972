/*
 * Runs a data-logging session for the devices picked earlier: one DeviceManager per device, one
 * list row per device showing its connection state and digital I/O, and an elapsed-time counter.
 * Devices connect one after another: onResume connects the first, then each ACQUISITION_OK
 * callback (or startInternalSensors, for the phone's own sensors) moves on to the next key by
 * ordinal. The managers, devices and viewHolders maps share the same AcquisitionDevice keys, and
 * the list adapter turns the maps' insertion order into row positions. The timer starts once every
 * manager reports ACQUISITION_OK. finishAcquisition posts a usage summary, switches outputs off,
 * disconnects and shows where the files were saved.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import info.telvavo.api.enums.States;
import info.telvavo.internal.sensors.api.utils.sensors.GPS;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.interfaces.IClientEvaluator;
import info.telvavo.opensignalsmobile.managers.BITalinoManager;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.opensignalsmobile.utils.DeviceImageFactory;
import info.telvavo.opensignalsmobile.utils.LocaleUtils;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.utils.SaveDialog;
import info.telvavo.opensignalsmobile.utils.gson.AbstractDeviceSerializer;
import info.telvavo.opensignalsmobile.utils.http.HTTPPostClient;
import info.telvavo.opensignalsmobile.utils.http.utils.Collector;
import info.telvavo.opensignalsmobile.utils.http.utils.OperatingSystem;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.AcquisitionObject;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.DeviceObject;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.StartObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Receives manager callbacks through IClientEvaluator and the result of the location settings
 * check through OnCompleteListener.
 */
public class DataLoggerAcquisitionFragment extends FragmentBase implements IClientEvaluator, OnCompleteListener {

    private ListView deviceListView;
    private AlertDialog scanProgressDialog;
    private DeviceListAdapter deviceListAdapter;

    /**
     * Timer period and the amount added to elapsedTime on each tick, in milliseconds.
     */
    private final int WAIT_1_SECONDS = 1000;
    /**
     * Matched in onRequestPermissionsResult to tell this fragment's permission request from any
     * other.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;
    /**
     * Permissions that addPermission found not granted; the same list is requested and later
     * matched by position to the grant results.
     */
    private final List<String> permissionsList = new ArrayList<>();
    /**
     * Phone-sensor key whose acquisition waits for the permission answer; null when no device
     * waits.
     */
    private AcquisitionDevice deviceWaitingForPermissions;

    //    handler messages
    private final int ON_ELAPSED_TIME_CHANGED = 0;
    /**
     * Accepted by uiHandler without any action, while unknown codes are logged.
     */
    private final int ON_DATA_CHANGED = 1;

    /**
     * Keyed by the AcquisitionDevice slots given out in fillDeviceManagers; LinkedHashMap keeps
     * the order in which the devices were selected, which the adapter turns into row positions.
     */
    private HashMap<AcquisitionDevice, DeviceManager> managers = new LinkedHashMap<>();
    private HashMap<AcquisitionDevice, Device> devices = new LinkedHashMap<>();
    /**
     * Replaced by a new map when the adapter is built; getView registers each row's holder here so
     * that state callbacks can find a device's row.
     */
    private HashMap<AcquisitionDevice, ViewHolder> viewHolders = new LinkedHashMap<>();
    /**
     * Session start time, taken once in fillDeviceManagers; passed to every manager and used to
     * name the save folder.
     */
    private long timeStamp;

    /**
     * Connection warning dialog, kept so onDeviceStateChanged can dismiss it once the device
     * leaves NO_CONNECTION.
     */
    private AlertDialog alertDialog;

    /**
     * Per device, whether connectDevice already began its connection; stops the chaining and
     * repeated onResume calls from connecting a device twice.
     */
    private HashMap<AcquisitionDevice, Boolean> connectionWorkflowStarted = new LinkedHashMap<>();
    /**
     * Set by finishAcquisition; after that onDestroy skips a second disconnect and lost
     * connections raise no warning.
     */
    protected boolean didUserStoppedTheAcquisition = false;
    protected boolean isStillTryingToConnect = false;
    /**
     * Allows at most one connection warning at a time; cleared by either dialog button or by a
     * later state other than NO_CONNECTION.
     */
    private boolean isShowingConnectDialog = false;
    protected boolean disconnectDialogEnabled = false;


    /**
     * True once fillDeviceManagers has opened every manager's update receiver, so onDestroy closes
     * them only once.
     */
    protected boolean isDeviceManagerReceiverRegistered = false;
    protected HashMap<AcquisitionDevice, States> states = new LinkedHashMap<>();

    /**
     * The single timer; onDestroy sets it to null, and initTimer checks for that before
     * scheduling.
     */
    private Timer timer = new Timer();
    private TextView elapsedTimeTextView;
    /**
     * Milliseconds counted from timer ticks, not read from the clock.
     */
    private long elapsedTime = 0;
    /**
     * Wall-clock time of the first initTimer call; stays -1 if acquisition never fully started,
     * and finishAcquisition then reports zero seconds.
     */
    private long initialTimeStamp = -1;
    /**
     * Guards against scheduling a second task on the same timer.
     */
    private boolean timerFired = false;

    /**
     * Set when the bad-sources dialog is shown; stops the save-location dialog from appearing
     * after finishing.
     */
    private boolean hadProblemsStartingAcquisition = false;

    // handler that updates the elapsed time view on the main thread
    private Handler uiHandler;

    public DataLoggerAcquisitionFragment() {
        // Timer ticks come on the Timer's own thread, so the text update is posted to the main
        // looper, where views may be touched.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == ON_ELAPSED_TIME_CHANGED) {
                    // Splits the milliseconds into hours, leftover minutes and leftover seconds.
                    // For 3725000 ms that is 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
                    // seconds, shown as 01:02:05. Hours keep counting past 24.
                    elapsedTimeTextView.setText(String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(elapsedTime),
                            TimeUnit.MILLISECONDS.toMinutes(elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)),
                            TimeUnit.MILLISECONDS.toSeconds(elapsedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))));
                } else if(inputMessage.what != ON_DATA_CHANGED) {
                    Logger.e(TAG, "unknown type of message");
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_data_logger, container, false);

        initFragment(view);

        return view;
    }

    @Override
    protected void initFragment(View view) {
        super.initFragment(view);

        // get required UI references
        deviceListView = view.findViewById(R.id.devices_list_view);
        final LinearLayout footerLinearLayout = view.findViewById(R.id
                .footer_container_linear_layout);

        View footerLayout = getLayoutInflater().inflate(R.layout
                .fragment_data_logger_acquisition_footer, null, false);
        footerLinearLayout.addView(footerLayout);
        // Looked up on the fragment view after the footer layout was added to it, so the lookup
        // also reaches views inside the footer.
        elapsedTimeTextView = view.findViewById(R.id.elapsed_time_text_view);


        // With no selection the fragment returns to the welcome screen before any manager or
        // adapter exists; managers stays empty, so startAcquisitionWorkflow returns at once.
        if (viewModel.getSelectedDevices() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong),
                    Toast.LENGTH_LONG).show();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).resumeFragment(FragmentFactory.WELCOME_FRAGMENT);
            }
            return;
        }

        // Must run before the adapter is built, since the adapter reads the devices map filled
        // here.
        fillDeviceManagers();

        deviceListAdapter = new DeviceListAdapter(devices);
        deviceListView.setAdapter(deviceListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment; the connectionWorkflowStarted guard keeps devices
        // that were already started from connecting again.
        startAcquisitionWorkflow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the elapsed-time ticks and makes any later initTimer call do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (isDeviceManagerReceiverRegistered) {
            for (DeviceManager manager : managers.values()) {
                manager.closeUpdateReceiver();
            }
            isDeviceManagerReceiverRegistered = false;
        }
        // After finishAcquisition the devices are already disconnected; otherwise leaving the
        // screen disconnects each one here.
        if (!didUserStoppedTheAcquisition) {
            for (AcquisitionDevice device : managers.keySet()) {
                disconnectDevice(device);
            }
        }
        // put non-tablet devices back in portrait orientation
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
        }
        // Each manager is finished, then its entry keeps the key but loses the manager.
        for (AcquisitionDevice key : managers.keySet()) {
            finish(key);
            managers.put(key, null);
        }

        // fillDeviceManagers only fills an empty devices map, so clearing it here is what allows a
        // later refill.
        devices.clear();
        viewHolders.clear();
        connectionWorkflowStarted.clear();
    }

    /**
     * Maps a manager state to the row's colour and label. NO_CONNECTION, LISTEN and CONNECTING
     * show listening; CONNECTED shows connected; ACQUISITION_OK and ACQUISITION_STOPPING show in
     * acquisition; any other state keeps the red disconnected look. Keys whose row getView has not
     * bound yet are skipped.
     */
    private void updateDeviceState(AcquisitionDevice key, States state) {
        Logger.d(TAG, "Device " + state);
        if (viewHolders.containsKey(key)) {
            int backgroundColor = R.color.graph_red;
            int stateTextId = R.string.data_logger_fragment_state_disconnected;

            if (state.equals(States.NO_CONNECTION) || state.equals(States.LISTEN) ||
                    state.equals(States.CONNECTING)) {
                backgroundColor = R.color.backgroundBottomLine;
                stateTextId = R.string.data_logger_fragment_state_listening;
            } else if (state.equals(States.CONNECTED) || state.equals(States.ACQUISITION_TRYING)) {
                backgroundColor = R.color.graph_yellow;
                stateTextId = R.string.data_logger_fragment_state_connected;
            } else if (state.equals(States.ACQUISITION_OK) || state.equals(States.ACQUISITION_STOPPING) ||  state.equals(States.ACQUISITION_TRYING)) {
                backgroundColor = R.color.graph_dark_green;
                stateTextId = R.string.data_logger_fragment_state_in_acquisition;
            }
            viewHolders.get(key).connectionStateLinearLayout.setBackgroundResource(backgroundColor);
            viewHolders.get(key).connectionStateTextView.setText(stateTextId);
        }
    }

    /**
     * Uses a non-short-circuit AND over every manager, so the timer starts only when all of them
     * report ACQUISITION_OK; with an empty managers map the result stays true.
     */
    private void testIfAllDevicesAreInAcquisition() {
        boolean isAllInAcquisition = true;
        for (DeviceManager manager : managers.values()) {
            isAllInAcquisition = isAllInAcquisition & manager.getCurrentState().equals(States.ACQUISITION_OK);
        }
        if (isAllInAcquisition) {
            initTimer();
        }
    }

    /**
     * The first call records the start time; once timerFired is set, later calls do nothing. The
     * first tick comes one second after scheduling, then one per second.
     */
    private void initTimer() {
        if (timer != null && !timerFired) {
            if (initialTimeStamp == -1) {
                initialTimeStamp = Calendar.getInstance().getTimeInMillis();
            }
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    elapsedTime += WAIT_1_SECONDS;
                    Message msg = uiHandler.obtainMessage();
                    msg.what = ON_ELAPSED_TIME_CHANGED;
                    uiHandler.sendMessage(msg);
                }
            }, WAIT_1_SECONDS, WAIT_1_SECONDS);
            timerFired = true;
        }
    }

    /**
     * Only the first device is connected here; the others follow through onDeviceStateChanged or
     * startInternalSensors.
     */
    private void startAcquisitionWorkflow() {
        if (managers.isEmpty()) {
            return;
        }
        connectDevice(AcquisitionDevice.DEVICE1);
    }

    /**
     * Builds and posts a usage summary, then turns the digital outputs off and disconnects every
     * device before showing the save location. The summary is skipped if the package info cannot
     * be read, but the shutdown steps still run.
     */
    public void finishAcquisition() {
        int versionCode = -1;
        PackageInfo pinfo = null;
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup failed, pinfo stays null and the whole summary step is skipped.
        if(pinfo != null){
            versionCode = pinfo.versionCode;
            ArrayList<DeviceObject>deviceObjects = new ArrayList<>();
            for(Device device: devices.values()){
                int samplingRate = device.getSamplingRate();
                // The default is 16-bit resolution with no divisor (-1). BITalino models report 10
                // bits, the phone's sensors report -1 for resolution, and any other device sends
                // its frequency divisor.
                int resolution = 16;
                int frequencyDivisor = -1;
                if(device.getPluxDevice().equals(PLUXDevices.BITALINO) || device.getPluxDevice().equals(PLUXDevices.BITALINO2)) {
                    resolution = 10;
                }else{
                    if(!device.getPluxDevice().equals(PLUXDevices.ANDROID)) {
                        frequencyDivisor = ((BiosignalsDevice)device).getFrequencyDivisor();
                    } else {
                        resolution = -1;
                    }
                }
                List<SensorType>sensorTypes = new ArrayList<>();
                Logger.d(TAG, "Channels: " + Arrays.toString(device.getChannels()));
                // The channel flags and the sensor array share indices; channels {1,0,1} give the
                // sensors at indices 0 and 2.
                for(int i = 0; i < device.getChannels().length; i++){
                    if(device.getChannels()[i] == 1) {
                        sensorTypes.add(device.getSensors()[i]);
                    }
                }

                DeviceObject deviceObject = new DeviceObject(device,sensorTypes,resolution, samplingRate, frequencyDivisor);
                deviceObjects.add(deviceObject);
            }
            // Duration in whole seconds from the moment all devices reached acquisition; 90500 ms
            // gives 90. It is zero when the timer never started.
            AcquisitionObject data = new AcquisitionObject(deviceObjects,initialTimeStamp == -1 ? 0 : (Calendar.getInstance().getTimeInMillis() - initialTimeStamp)/1000,  new StartObject(OperatingSystem.ANDROID, String.valueOf(android.os.Build.VERSION.SDK_INT),LocaleUtils.getCurrentLocale(getActivity()).toString(),getResources().getBoolean(R.bool.isTablet) ? Collector.ANDROID_TABLET : Collector.ANDROID_PHONE));

            GsonBuilder builder = new GsonBuilder();
            // DeviceObject is written through AbstractDeviceSerializer instead of Gson's default
            // reflective field mapping.
            builder.registerTypeAdapter(DeviceObject.class,new AbstractDeviceSerializer());
            Gson gson = builder.create();

            // The app's version code ends the request path.
            new HTTPPostClient(gson.toJson(data), null).execute("https://stats.example:443/rest/stats/record/android/" + versionCode);
        }
        // Outputs are switched off while the connection still exists, and only then is the device
        // disconnected.
        for (AcquisitionDevice device : managers.keySet()) {
            turnOffDigitalOutput(device);
            disconnectDevice(device);
        }
        // Set before the save dialog; from here on NO_CONNECTION callbacks raise no warning and
        // onDestroy does not disconnect again.
        didUserStoppedTheAcquisition = true;
        showSaveLocationAlertDialog();
    }

    /**
     * Returns at once if already filled, so a repeated initFragment keeps the existing managers.
     * Selected devices get slots by position, so the third selected device gets
     * AcquisitionDevice.values()[2]. Each manager receives the shared timeStamp and this fragment
     * as its callback target, and has its update receiver opened.
     */
    private void fillDeviceManagers() {
        if (!devices.isEmpty()) {
            return;
        }
        timeStamp = Calendar.getInstance().getTimeInMillis();
        int deviceCount = 0;
        for (Device device : viewModel.getSelectedDevices()) {
            // A selection with more devices than the enum has values throws
            // ArrayIndexOutOfBoundsException here.
            AcquisitionDevice key = AcquisitionDevice.values()[deviceCount];
            devices.put(key, device);
            connectionWorkflowStarted.put(key, false);
            DeviceManager manager = new DeviceManagerFactory().getDeviceManager(device.getPluxDevice(), getActivity(), key, device, false, timeStamp, -1);
            manager.setClientEvaluator(this);
            manager.initUpdateReceiver();
            managers.put(key, manager);
            deviceCount += 1;
        }
        isDeviceManagerReceiverRegistered = true;
    }

    /**
     * Called by the row click handler after an output toggle; managers whose device is not a
     * BitalinoDevice are ignored.
     */
    private void digitalOutputsChanged(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;

        if (managers.get(device).getDevice() instanceof BitalinoDevice) {
            // Output 1 and output 2 are set as 0 or 1 in a copy of the device's outputs, so the
            // outputs past O2 keep their setting; pushed with updateDevice and sent with trigger.
            int[] digitalOutputs = ((BitalinoDevice) managers.get(device).getDevice()).getDigitalChannels().clone();
            digitalOutputs[0] = viewHolders.get(device).digitalO1Enabled ? 1 : 0;
            digitalOutputs[1] = viewHolders.get(device).digitalO2Enabled ? 1 : 0;
            ((BitalinoDevice) managers.get(device).getDevice()).setDigitalChannels(digitalOutputs);
            managers.get(device).updateDevice(managers.get(device).getDevice());
            trigger(device);
        }
    }

    /**
     * Replaces the output array with two zeros, pushes the config to the manager and sends it with
     * trigger; only BitalinoDevice configs are changed.
     */
    private void turnOffDigitalOutput(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;
        if (managers.get(device).getDevice() instanceof BitalinoDevice) {
            int[] digitalOutputs = new int[]{0,0};
            ((BitalinoDevice) managers.get(device).getDevice()).setDigitalChannels(digitalOutputs);
            managers.get(device).updateDevice(managers.get(device).getDevice());
            trigger(device);
        }
    }

    /**
     * Connects each device at most once, guarded by connectionWorkflowStarted. Hardware devices
     * continue in onDeviceStateChanged, while the phone device continues directly from here.
     */
    @Override
    public void connectDevice(AcquisitionDevice device) {
        Logger.d(TAG, "connectDevice -> " + device.name());
        if (managers.containsKey(device)) {
            if (!connectionWorkflowStarted.get(device)) {
                // set state to LISTEN
                updateDeviceState(device, States.LISTEN);

                // Marked before the manager connects, so any later call for this key returns
                // early.
                connectionWorkflowStarted.put(device, true);
                managers.get(device).connectDevice();

                // Android devices get no state callback chain here, so startInternalSensors
                // starts acquisition, marks the row as acquiring and moves on to the next device
                // itself, at once or after the answer to a location permission request.
                if (devices.get(device).getPluxDevice().equals(PLUXDevices.ANDROID)) {
                    // The channel flags index the list of available sensors: flags {0,1,1} choose
                    // the second and third available sensors.
                    List<info.telvavo.internal.sensors.api.enums.SensorType> selectedSensors = new ArrayList<>();
                    for (int idx = 0; idx < devices.get(device).getSensors().length; idx++) {
                        if (devices.get(device).getChannels()[idx] == 1) {
                            selectedSensors.add(((AndroidDevice) devices.get(device)).getAvailableSensors().get(idx));
                        }
                    }
                    ((AndroidDevice)devices.get(device)).setSelectedSensors(selectedSensors);

                    // Missing location permissions are requested before acquisition starts, which
                    // then waits for the answer in onRequestPermissionsResult.
                    if (selectedSensors.contains(info.telvavo.internal.sensors.api.enums.SensorType.GPS)) {
                        // The chain pauses here; later devices wait until the permission answer
                        // calls startInternalSensors.
                        checkPermissionsToUseGPS();
                        if (!permissionsList.isEmpty()) {
                            deviceWaitingForPermissions = device;
                            return;
                        }
                    }
                    startInternalSensors(device);
                }
            }
        }
    }

    /**
     * Starts the phone's own sensors, then does what a hardware device's ACQUISITION_OK callback
     * would trigger: colour the row, maybe start the timer, and chain to the next device.
     */
    private void startInternalSensors(AcquisitionDevice device) {
        boolean shouldCheckGpsStatus = ((AndroidDevice) devices.get(device)).getSelectedSensors().contains(info.telvavo.internal.sensors.api.enums.SensorType.GPS);

        startAcquisition(device);

        // The location settings check runs only after startAcquisition.
        if (shouldCheckGpsStatus) {
            checkGpsStatus();
        }


        updateDeviceState(device, States.ACQUISITION_OK);
        testIfAllDevicesAreInAcquisition();


        // Chains by ordinal. With two devices, the slot at ordinal 0 moves on to ordinal 1, and
        // ordinal 1 stops because 2 is not less than 2. A next device that was already started is
        // not connected again.
        if (device.ordinal() + 1 < devices.size()) {
            int nextDeviceIndex = device.ordinal() + 1;
            AcquisitionDevice nextDevice = AcquisitionDevice.values()[nextDeviceIndex];
            if (connectionWorkflowStarted.get(nextDevice)) {
                return;
            }
            connectDevice(nextDevice);
        }
    }

    @Override
    public void disconnectDevice(AcquisitionDevice device) {
        // Like the delegators below, ignores keys that have no manager.
        if (!managers.containsKey(device))
            return;
        managers.get(device).disconnectDevice();
    }

    @Override
    public void startAcquisition(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;
        managers.get(device).startAcquisition();
    }

    @Override
    public void trigger(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;
        // Only a BITalinoManager sends a trigger; for any other manager the call does nothing.
        if (managers.get(device) instanceof BITalinoManager) {
            ((BITalinoManager) managers.get(device)).trigger();
        }
    }

    @Override
    public void pwm(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;
        // As with trigger, only a BITalinoManager acts on pwm.
        if (managers.get(device) instanceof BITalinoManager) {
            ((BITalinoManager) managers.get(device)).pwm();
        }
    }

    public void finish(AcquisitionDevice device) {
        if (!managers.containsKey(device))
            return;
        // Lets the manager release its resources; onDestroy calls this for every key.
        managers.get(device).finish();
    }

    // interface callback methods
    @Override
    public void onDeviceStateChanged(AcquisitionDevice device, States state) {
        // Each state change first recolours the row and rechecks the timer; for a BitalinoDevice
        // reaching ACQUISITION_OK, trigger then sends the current digital outputs.
        if (!managers.containsKey(device))
            return;

        // set state
        updateDeviceState(device, state);
        testIfAllDevicesAreInAcquisition();
        if (managers.get(device).getDevice() instanceof BitalinoDevice) {
            if (state.equals(States.ACQUISITION_OK)) {
                trigger(device);
            }
        }

        // ACQUISITION_OK connects the next device if it has not started yet; NO_CONNECTION shows
        // one warning unless the user already finished the session.
        if (state.equals(States.ACQUISITION_OK) && device.ordinal() + 1 < devices.size()) {
            int nextDeviceIndex = device.ordinal() + 1;
            AcquisitionDevice nextDevice = AcquisitionDevice.values()[nextDeviceIndex];
            if (connectionWorkflowStarted.get(nextDevice)) {
                return;
            }
            connectDevice(nextDevice);
        } else if (state.equals(States.NO_CONNECTION) && !didUserStoppedTheAcquisition && !isShowingConnectDialog) {
            showConnectDeviceWarning(device);
            isShowingConnectDialog = true;
        }

        // Any state other than NO_CONNECTION closes an open warning, for example after the
        // dialog's retry succeeds.
        if (!state.equals(States.NO_CONNECTION) && isShowingConnectDialog) {
            alertDialog.dismiss();
            isShowingConnectDialog = false;
        }
    }

    @Override
    public void onDataAvailable(AcquisitionDevice device, Parcelable data) {
        // Samples are not displayed by this fragment; the callback only checks the key.
        if (!managers.containsKey(device))
            return;
    }

    @Override
    public void onDataAvailable(AcquisitionDevice device, int[] sensorsValues, int digitalInput) {
        if (!managers.containsKey(device))
            return;
    }

    @Override
    public void onBadSourcesDefined(AcquisitionDevice device) {
        Activity activity;
        try {
            // requireActivity throws IllegalStateException when the fragment is detached; nothing
            // is deleted and no dialog appears in that case.
            activity = requireActivity();
        } catch (IllegalStateException e) {
            Logger.e(TAG, e.getMessage());
            return;
        }

        //delete files
        for (DeviceManager manager : managers.values()) {
            // Every device's file is deleted, not just the failing one's, and then the session
            // folder; File.delete removes a directory only when it is empty.
            manager.deleteFile();
        }
        File savedFolder = getSavedFolder(getFullFolderPath());
        savedFolder.delete();

        // The dialog names the address of the device that reported bad sources.
        showCheckSettingsDialog(activity, devices.get(device).getAddress());
    }

    @Override
    public void onDeviceConfigChanged(AcquisitionDevice device, Device config) {
        if (!managers.containsKey(device))
            return;
    }

    @Override
    public void onDigitalInputChanged(AcquisitionDevice device, int newState) {
        if(viewHolders.containsKey(device) && viewHolders.get(device).biosignalsDigitalInputRadioButton != null)
            viewHolders.get(device).biosignalsDigitalInputRadioButton.setChecked(newState == 1);
    }

    @Override
    public void onDigitalChannelsChanged(AcquisitionDevice device, int[] channelStates) {
        if(viewHolders.containsKey(device) && viewHolders.get(device).bitalinoI1RadioButton != null && viewHolders.get(device).bitalinoI2RadioButton != null) {
            viewHolders.get(device).bitalinoI1RadioButton.setChecked(channelStates[0] != 1);
            viewHolders.get(device).bitalinoI2RadioButton.setChecked(channelStates[1] != 1);
        }
    }

    /**
     * Marks the session as failed so that showSaveLocationAlertDialog stays silent; the button
     * returns to the welcome screen when the activity is a MainActivity.
     */
    private void showCheckSettingsDialog(Activity activity, String address) {
        hadProblemsStartingAcquisition = true;
        String positiveButton = requireActivity().getString(R.string.connection_warning_dialog_positive_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(requireActivity().getString(R.string.bad_sources_warning_dialog_title))
                .setMessage(requireActivity().getString(R.string.bad_sources_dialog_message_device, address))
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) getActivity()).resumeFragment(FragmentFactory.WELCOME_FRAGMENT);
                        }
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * List adapter over the fragment's devices map. Its constructor replaces viewHolders, so rows
     * register in a fresh map, and clicks on BITalino output buttons arrive in its onClick.
     */
    private class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;
        private HashMap<AcquisitionDevice, Device> devices;

        public DeviceListAdapter(HashMap<AcquisitionDevice, Device> devices) {
            this.devices = devices;
            viewHolders = new LinkedHashMap<>();
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions follow the map's insertion order, so position 1 is the second key added in
            // fillDeviceManagers.
            return devices.get(devices.keySet().toArray()[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public HashMap<AcquisitionDevice, Device> getDevices() {
            return devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same position-to-key mapping as getItem; the cast is needed because toArray returns
            // Object[].
            AcquisitionDevice key = (AcquisitionDevice) devices.keySet().toArray()[position];
            Device model = devices.get(key);
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout
                        .fragment_data_logger_acquisition_list_view_element, null);

                // get view holder references
                viewHolder = new ViewHolder();

                viewHolder.device = key;

                viewHolder.deviceImageView = convertView.findViewById(R.id
                        .device_image_view);
                viewHolder.addressTextView = convertView.findViewById(R.id
                        .address_text_view);
                viewHolder.samplingRateTextView = convertView.findViewById(R.id
                        .sampling_rate_text_view);

                viewHolder.frequencyDivisorLinearLayout = convertView.findViewById(R.id.frequency_divisor_linear_layout);
                viewHolder.frequencyDivisorTextView = convertView.findViewById(R.id.frequency_divisor_text_view);

                viewHolder.digitalChannelsLinearLayout = convertView.findViewById(R.id
                        .digital_channels_linear_layout);
                viewHolder.digitalChannelsContainerLinearLayout = convertView.findViewById(R.id.digital_channels_container_linear_layout);

                viewHolder.connectionStateLinearLayout = convertView.findViewById(R.id
                        .connection_state_linear_layout);
                viewHolder.connectionStateTextView = convertView.findViewById(R.id
                        .connection_state_text_view);

                // The digital options depend on the device kind. BITalino models get input and
                // output buttons, the phone gets none, and other devices get the biosignals input
                // button only if their DeviceProperties list digital channels.
                if(model.getPluxDevice().equals(PLUXDevices.BITALINO) || model.getPluxDevice().equals(PLUXDevices.BITALINO2)) {
                    addBITalinoDigitalChannels(viewHolder);
                }else if (model.getPluxDevice().equals(PLUXDevices.ANDROID)) {
                    viewHolder.digitalChannelsLinearLayout.setVisibility(View.GONE);
                }else {
                    if (DeviceProperties.getByPLUXDevice(model.getPluxDevice()).getNumberDigitalChannels() > 0) {
                        addBiosignalsDigitalChannels(viewHolder);
                    }
                }
                viewHolders.put(key, viewHolder);
                // The row is tagged with its holder; a recycled view finds its holder through this
                // tag, not through its position.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled row may now show another device: its holder moves to this device's
                // key and shows this device's state.
                if (viewHolder.device != key) {
                    viewHolders.remove(viewHolder.device, viewHolder);
                    viewHolder.device = key;
                    viewHolders.put(key, viewHolder);
                    if (managers.get(key) != null)
                        updateDeviceState(key, managers.get(key).getCurrentState());
                }
            }
            // Runs for new and recycled rows alike, so every bind refreshes the image, address,
            // rate and digital controls from the model.
            updateOrSetViewHolder(viewHolder, model, key);
            return convertView;
        }

        /**
         * Rebuilds the digital controls when a recycled holder was made for another kind of
         * device; whether bitalinoO1RadioButton is set tells whether BITalino options were added.
         */
        private void updateOrSetViewHolder(ViewHolder viewHolder, Device model, AcquisitionDevice key) {
            viewHolder.deviceImageView.setImageDrawable(getResources()
                    .getDrawable(DeviceImageFactory.getDeviceImageResId(model.getPluxDevice())));
            viewHolder.addressTextView.setText(model.getAddress());
            viewHolder.samplingRateTextView.setText(getString(R
                    .string.set_device_preferences_frequency, model.getSamplingRate()));

            // The frequency divisor row appears only for MUSCLEBAN, whose model is read as a
            // BiosignalsDevice.
            viewHolder.frequencyDivisorLinearLayout.setVisibility(model.getPluxDevice().equals(PLUXDevices.MUSCLEBAN) ? View.VISIBLE : View.GONE);

            if (model.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
                viewHolder.frequencyDivisorTextView.setText(String.valueOf(((BiosignalsDevice) model).getFrequencyDivisor()));
            }

            if(model.getPluxDevice().equals(PLUXDevices.BITALINO) || model.getPluxDevice().equals(PLUXDevices.BITALINO2)) {
                // A holder with child views but no O1 button was built for a non-BITalino device,
                // so its options are cleared before the BITalino ones are added.
                if (viewHolder.digitalChannelsContainerLinearLayout.getChildCount() != 0 && (viewHolder.bitalinoO1RadioButton == null))
                    viewHolder.digitalChannelsContainerLinearLayout.removeAllViews();
                if(viewHolder.digitalChannelsContainerLinearLayout.getChildCount() == 0)
                    addBITalinoDigitalChannels(viewHolder);
                // Visibility and enabled state follow the length of the digital channel list for
                // the device kind.
                viewHolder.digitalChannelsLinearLayout.setVisibility(DeviceProperties.getByPLUXDevice(model.getPluxDevice()).getDigitalChannels().length > 0 ? View.VISIBLE : View.GONE);
                viewHolder.digitalChannelsLinearLayout.setEnabled(DeviceProperties.getByPLUXDevice(model.getPluxDevice()).getDigitalChannels().length > 0);
                // The output flags start from the model's first two digital channels; {1,0} checks
                // O1 and leaves O2 off. onClick then toggles these flags.
                viewHolder.digitalO1Enabled = ((BitalinoDevice) model).getDigitalChannels()[0] == 1;
                viewHolder.digitalO2Enabled = ((BitalinoDevice) model).getDigitalChannels()[1] == 1;

                viewHolder.bitalinoO1RadioButton.setChecked(viewHolder.digitalO1Enabled);
                viewHolder.bitalinoO2RadioButton.setChecked(viewHolder.digitalO2Enabled);

            } else if (model.getPluxDevice().equals(PLUXDevices.ANDROID))
                {
                viewHolder.digitalChannelsLinearLayout.setVisibility(View.GONE);
                // The phone row is marked as in acquisition every time it is bound, whatever the
                // manager's state.
                updateDeviceState(key, States.ACQUISITION_OK);
            }
            else {
                // The reverse case: BITalino options found in a holder now bound to another device
                // are removed before the biosignals ones are added.
                if (viewHolder.digitalChannelsContainerLinearLayout.getChildCount() != 0 && viewHolder.bitalinoO1RadioButton != null)
                    viewHolder.digitalChannelsContainerLinearLayout.removeAllViews();
                if (viewHolder.digitalChannelsContainerLinearLayout.getChildCount() == 0)
                    addBiosignalsDigitalChannels(viewHolder);
                viewHolder.digitalChannelsLinearLayout.setVisibility(DeviceProperties.getByPLUXDevice(model.getPluxDevice()).getNumberDigitalChannels() > 0 ? View.VISIBLE : View.GONE);
                viewHolder.digitalChannelsLinearLayout.setEnabled(DeviceProperties.getByPLUXDevice(model.getPluxDevice()).getNumberDigitalChannels() > 0);
            }
        }

        /**
         * The inflated options are added to the container, and the input button is then found
         * inside it.
         */
        private void addBiosignalsDigitalChannels(ViewHolder viewHolder) {
            viewHolder.digitalChannelsContainerLinearLayout.addView(inflater.inflate(R.layout.fragment_data_logger_acquisition_biosignals_options, null));
            viewHolder.biosignalsDigitalInputRadioButton = viewHolder.digitalChannelsContainerLinearLayout.findViewById(R.id.digital_input_radio_button);
        }

        private void addBITalinoDigitalChannels(ViewHolder viewHolder) {
            viewHolder.digitalChannelsContainerLinearLayout.addView(inflater.inflate(R.layout.fragment_data_logger_acquisition_bitalino_options, null));
            viewHolder.bitalinoI1RadioButton = viewHolder.digitalChannelsContainerLinearLayout.findViewById(R.id.digital_input_1_radio_button);
            viewHolder.bitalinoI2RadioButton = viewHolder.digitalChannelsContainerLinearLayout.findViewById(R.id.digital_input_2_radio_button);
            viewHolder.bitalinoO1RadioButton = viewHolder.digitalChannelsContainerLinearLayout.findViewById(R.id.digital_output_1_radio_button);
            // The holder becomes the button's tag so onClick can reach the row's device and flags.
            viewHolder.bitalinoO1RadioButton.setTag(viewHolder);
            viewHolder.bitalinoO1RadioButton.setOnClickListener(this);
            viewHolder.bitalinoO2RadioButton = viewHolder.digitalChannelsContainerLinearLayout.findViewById(R.id.digital_output_2_radio_button);
            viewHolder.bitalinoO2RadioButton.setTag(viewHolder);
            viewHolder.bitalinoO2RadioButton.setOnClickListener(this);
        }

        /**
         * Each click flips the stored flag and sets the button to match, because a RadioButton
         * cannot be unchecked by tapping it; the device then gets its new outputs through
         * digitalOutputsChanged.
         */
        @Override
        public void onClick(View v) {
            // Views without a holder tag are ignored.
            if(v.getTag() == null) return;
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if (v.getId() == R.id.digital_output_1_radio_button) {
                viewHolder.digitalO1Enabled = !viewHolder.digitalO1Enabled;
                viewHolder.bitalinoO1RadioButton.setChecked(viewHolder.digitalO1Enabled);
                digitalOutputsChanged(viewHolder.device);
            } else if(v.getId() == R.id.digital_output_2_radio_button) {
                viewHolder.digitalO2Enabled = !viewHolder.digitalO2Enabled;
                viewHolder.bitalinoO2RadioButton.setChecked(viewHolder.digitalO2Enabled);
                digitalOutputsChanged(viewHolder.device);
            } else Logger.e(TAG, "unknown view");
        }
    }

    /**
     * The retry button calls the manager directly; going through connectDevice would return early,
     * since this device's workflow has already started.
     */
    private void showConnectDeviceWarning(AcquisitionDevice device) {
        String negative = requireActivity().getString(R.string.connection_warning_dialog_negative_button);
        String positive = requireActivity().getString(R.string.connection_warning_dialog_positive_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(requireActivity().getString(R.string.connection_warning_dialog_title))
                .setMessage(requireActivity().getString(R.string.connection_warning_dialog_message))
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isShowingConnectDialog = false;
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        managers.get(device).connectDevice();
                        isShowingConnectDialog = false;
                    }
                });
        // keep a reference so the dialog can be dismissed on reconnection
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Checks coarse and fine location, plus FOREGROUND_SERVICE on Android P (API 28) and later,
     * adds the missing ones to permissionsList and then requests them.
     */
    private void checkPermissionsToUseGPS() {
        List<String> permissionsRequired = new ArrayList<>();
        if (addPermission(permissionsList, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsRequired.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsRequired.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (addPermission(permissionsList, android.Manifest.permission.FOREGROUND_SERVICE))
                permissionsRequired.add(android.Manifest.permission.FOREGROUND_SERVICE);
        }
        checkPermissions();
    }
    /**
     * Nothing is requested when the list is empty; the answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
     */
    private void checkPermissions() {
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Asks the settings client whether the device's location settings satisfy GPS.locationRequest;
     * the answer comes back to this fragment in onComplete.
     */
    private void checkGpsStatus() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(GPS.locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(locationSettingsRequest);
        task.addOnCompleteListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes from other requests go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                Map<String, Integer> perms = new HashMap<>();
                int i = 0;
                // Grant results are matched to permissionsList by position; a dismissed request
                // brings no results, which counts as denied.
                for (String permission : permissionsList) {
                    Logger.d(TAG, permission);
                    perms.put(permission, i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED);
                    i++;
                }
                // Any denied or missing result makes allGranted false; an empty permissionsList
                // counts as all granted.
                boolean allGranted = true;
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    if (entry.getValue() != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (!allGranted) {
                    Toast.makeText(requireActivity(), "Some permission was denied", Toast.LENGTH_SHORT).show();
                }
                // The phone starts either way; without the permission GPS does not record.
                if (deviceWaitingForPermissions != null) {
                    startInternalSensors(deviceWaitingForPermissions);
                    deviceWaitingForPermissions = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Adds a permission the activity lacks and returns whether Android would show a rationale for
     * it; a granted permission returns false and is not added.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (requireActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return shouldShowRequestPermissionRationale(permission);

        }
        return false;
    }

    /**
     * A successful check needs no action. RESOLUTION_REQUIRED opens the system dialog that asks
     * the user to change the settings; SETTINGS_CHANGE_UNAVAILABLE shows a toast, since the
     * settings cannot be changed from here.
     */
    @Override
    public void onComplete(@NonNull Task task) {
        try {
            // getResult throws the ApiException when the check failed, which sends control to the
            // catch below.
            final LocationSettingsResponse result = (LocationSettingsResponse) task.getResult(ApiException.class);
        } catch (final ApiException exception) {
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        final ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // The outcome of the system dialog is delivered to the activity under this
                        // request code.
                        resolvable.startResolutionForResult(requireActivity(), 0x35);
                    } catch (final IntentSender.SendIntentException e) {
                    } catch (final ClassCastException e) {
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Falls through to the default case's break.
                    Toast.makeText(getContext(), getString(R.string.android_acquisition_GPS_disabled), Toast.LENGTH_LONG).show();
                default:
                    break;
            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Holds a reference to the view elements of the list view.
     */
    static class ViewHolder {
        /**
         * NONE until getView binds the holder to a row; onClick uses it to reach the device.
         */
        AcquisitionDevice device = AcquisitionDevice.NONE;
        ImageView deviceImageView;
        TextView addressTextView;
        TextView samplingRateTextView;
        LinearLayout frequencyDivisorLinearLayout;
        TextView frequencyDivisorTextView;
        LinearLayout digitalChannelsLinearLayout;
        LinearLayout digitalChannelsContainerLinearLayout;
        /**
         * The current choice for outputs O1 and O2, loaded from the model on each bind and flipped
         * on each click.
         */
        boolean digitalO1Enabled = false;
        boolean digitalO2Enabled = false;
        RadioButton biosignalsDigitalInputRadioButton;
        RadioButton bitalinoI1RadioButton;
        RadioButton bitalinoI2RadioButton;
        RadioButton bitalinoO1RadioButton;
        RadioButton bitalinoO2RadioButton;
        LinearLayout connectionStateLinearLayout;
        TextView connectionStateTextView;
    }

    /**
     * Shown only when no bad-sources problem occurred, the preference allows it and the session
     * folder exists. With one file the path names that file and the singular texts are used; with
     * several files the path ends at the folder. The size is the sum of all file lengths,
     * formatted by AuxiliaryMethods.
     */
    private void showSaveLocationAlertDialog() {
        if(!hadProblemsStartingAcquisition && SharedPreferencesManager.getInstance().isShowSaveLocationEnabled()) {
            String fullFolderPath = getFullFolderPath();
            File savedFolder = getSavedFolder(fullFolderPath);
            if (!savedFolder.exists()) return;
            final File[] savedFiles = savedFolder.listFiles();
            long acquisitionSize = 0;
            for (File file : savedFiles) acquisitionSize += file.length();
            boolean isSingleFile = savedFiles.length == 1;
            String locationToSave = getResources().getString(isSingleFile ? R.string.save_loc_text : R.string.save_loc_text_multiple_files);
            StringBuilder path = new StringBuilder(getResources().getString(R.string.root_folder) + File.separator + fullFolderPath);
            // With a single file, list()[0] is its name.
            if (isSingleFile) path.append(File.separator).append(savedFolder.list()[0]);
            String sizeTitle = getResources().getString(isSingleFile ? R.string.save_loc_size : R.string.save_loc_size_mutiple_files);
            String acquisitionSizeStr = AuxiliaryMethods.getFileSizeString(acquisitionSize);
            new SaveDialog(locationToSave, path.toString(), sizeTitle, acquisitionSizeStr).show(getParentFragmentManager(), "save dialog");
        }
    }

    /**
     * The preference folder name plus the session start formatted as yyyy-MM-dd_HH-mm-ss, so each
     * session gets its own folder, found by the same name for both saving and deleting.
     */
    private String getFullFolderPath() {
        return SharedPreferencesManager.getInstance().getFolderName() + File.separator + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(timeStamp);
    }

    /**
     * Resolved under the external storage root.
     */
    private File getSavedFolder(String fullFolderPath) {
        return new File(Environment.getExternalStorageDirectory() + File.separator + fullFolderPath);
    }

    private void setDisplay() {
    }

}
