/*
 * Shared base for the acquisition screens: it builds a DeviceManager for the device selected in
 * the view model, drives connect, start and stop through it, and reacts to the callbacks it
 * reports back through the IClientEvaluator methods. onCreateView locks phones to landscape and
 * calls initFragment, which creates the manager once and binds the layout views; onResume then
 * registers the manager's update receiver and starts connecting unless the device is the ANDROID
 * sensor set. onDeviceStateChanged moves progress messages and error dialogs along as states
 * arrive, and records the start time once acquisition is confirmed. finishAcquisition, run on a
 * user stop or from onDestroy, posts a JSON summary of the session, disconnects and may show where
 * the data was saved. Subclasses supply setUIElements and fill the graph list and visible-channel
 * flags that the graph limits read.
 */
package info.telvavo.opensignalsmobile.fragments.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.interfaces.IClientEvaluator;
import info.telvavo.opensignalsmobile.interfaces.OnGraphStateChanged;
import info.telvavo.opensignalsmobile.managers.BITalinoManager;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.opensignalsmobile.utils.DeviceImageFactory;
import info.telvavo.opensignalsmobile.utils.LocaleUtils;
import info.telvavo.opensignalsmobile.utils.SaveDialog;
import info.telvavo.opensignalsmobile.utils.gson.AbstractDeviceSerializer;
import info.telvavo.opensignalsmobile.utils.http.HTTPPostClient;
import info.telvavo.opensignalsmobile.utils.http.utils.Collector;
import info.telvavo.opensignalsmobile.utils.http.utils.OperatingSystem;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.AcquisitionObject;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.DeviceObject;
import info.telvavo.opensignalsmobile.utils.http.utils.entities.StartObject;
import info.telvavo.opensignalsmobile.views.LineGraphView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static info.telvavo.opensignalsmobile.enums.AcquisitionDevice.DEVICE1;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.WELCOME_FRAGMENT;

/**
 * Base fragment with all stuff that is necessary to start an OpenSignals acquisition no mather
 * which acquisition (from which device) is done.
 */
public abstract class AcquisitionFragment extends FragmentBase implements IClientEvaluator, OnGraphStateChanged {

    protected ImageView deviceImageView;
    protected TextView deviceConfigTextView;

    /**
     * Containers bound in initFragment from fragment_device_acquisition; subclasses fill them with
     * option controls and graph views.
     */
    protected LinearLayout optionsContainerLinearLayout, graphContainerLinearLayout, hiddenGraphsElementsLinearLayout;
    protected LayoutInflater inflater;
    /**
     * Graphs in display order. updateGraphs hides entries by index, so the list must hold at least
     * as many graphs as there are channels flagged visible, or get(i) goes out of range.
     */
    protected List<LineGraphView> lineGraphViews = new ArrayList<>();

    /**
     * Set once finishAcquisition has run; keeps onDestroy from finishing a second time and
     * silences both disconnect dialogs afterwards.
     */
    protected boolean didUserStoppedTheAcquisition = false;
    /**
     * True from the connect call in onResume until ACQUISITION_OK; while set, a DISCONNECTED state
     * shows no dialog, though NO_CONNECTION still does.
     */
    protected boolean isStillTryingToConnect = false;
    /**
     * Nothing in this class clears it, so at most one disconnect dialog appears per fragment
     * instance.
     */
    protected boolean disconnectDialogEnabled = false; // flag is true if dialog ist in foreground
    protected boolean isDeviceManagerReceiverRegistered = false;// flag is true if receiver is registered

    protected DeviceManager deviceManager;
    /**
     * One flag per channel where 1 means visible; getNumberOfVisibleChannels counts the 1s. Starts
     * as eight zeros, so nothing counts as visible until a subclass sets flags.
     */
    protected int[] visibleChannels = new int[8];
    protected int[] visibleChannelsForData;
    /**
     * Limit on graphs shown at once; onCreateView overwrites it from the nGraphs integer resource,
     * so the 2 only holds before that.
     */
    protected int nMaxVisibleChannels = 2;

    /**
     * Last state reported by onDeviceStateChanged. onResume only connects while it is still
     * NO_CONNECTION, so coming back to a connected screen does not reconnect.
     */
    protected States state = States.NO_CONNECTION;
    /**
     * Wall-clock millis of ACQUISITION_OK; -1 means acquisition never started, which
     * finishAcquisition turns into a recording length of 0 seconds.
     */
    protected long initialTimeStamp = -1;

    /**
     * set to true, if problems occurrs before starting acquisition, f.ex. a connection problem. Defines, if the save dialog should be shown
     */
    protected boolean hadProblemsStartingAcquisition = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Phones are forced to landscape here and put back to portrait in onDestroy; tablets keep
        // whatever orientation they have.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        }

        nMaxVisibleChannels = getResources().getInteger(R.integer.nGraphs);
        View rootView = inflater.inflate(R.layout.fragment_device_acquisition, container, false);
        // initFragment must run before the view is returned: it sets viewModel and deviceManager,
        // which onResume and the device calls rely on.
        initFragment(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No device means initFragment already navigated away and left deviceManager null, so
        // there is nothing to connect.
        if (viewModel.getSelectedDevice() == null) {
            return;
        }
        // the Android sensors need no connection
        if (state.equals(States.NO_CONNECTION) && viewModel.getSelectedDevice().getPluxDevice() != PLUXDevices.ANDROID) {
            ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_connecting));
            // The receiver is opened just before connecting and the flag recorded, so onDestroy
            // closes it only when it was opened here.
            deviceManager.initUpdateReceiver();
            isDeviceManagerReceiverRegistered = true;
            connectDevice(AcquisitionDevice.DEVICE1);
            isStillTryingToConnect = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isDeviceManagerReceiverRegistered) {
            deviceManager.closeUpdateReceiver();
            isDeviceManagerReceiverRegistered = false;
        }
        // Leaving the screen without a user stop still ends the session: the report is posted, the
        // device disconnected and the save dialog may appear.
        if (!didUserStoppedTheAcquisition) {
            if (viewModel.getSelectedDevice() != null) {
                finishAcquisition();
            }
        }

        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        }
        // Releases the manager last, after the disconnect done inside finishAcquisition.
        finish();
    }

    @Override
    protected void initFragment(View rootView) {
        super.initFragment(rootView);
        // Without a selected device nothing below can be built: the user sees an error toast and
        // the welcome screen, and a deviceManager left null makes every later device call return
        // early.
        if (viewModel.getSelectedDevice() == null) {
            // no device selected: go back to the welcome screen
            finish();
            Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            if (requireActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).resumeFragment(WELCOME_FRAGMENT);
            }
            return;
        }
        // The manager is created only once per fragment instance, so a recreated view keeps the
        // existing manager and its start timestamp.
        if (deviceManager == null) {
            long timeStampOfStart = Calendar.getInstance().getTimeInMillis();
            DeviceManagerFactory deviceManagerFactory = new DeviceManagerFactory();
            deviceManager = deviceManagerFactory.getDeviceManager(viewModel.getSelectedDevice().getPluxDevice(),
                    getActivity(), DEVICE1, viewModel.getSelectedDevice(), true, timeStampOfStart,
                    viewModel.getSelectedDevice().getVisualizationRate());
            // From here the manager reports connection state, data and configuration changes back
            // to this fragment.
            deviceManager.setClientEvaluator(this);
        }

        inflater = LayoutInflater.from(getActivity());
        optionsContainerLinearLayout = rootView.findViewById(R.id.options_container);
        graphContainerLinearLayout = rootView.findViewById(R.id.graphs_container_linear_layout);
        hiddenGraphsElementsLinearLayout = rootView.findViewById(R.id.hidden_graph_elements_linear_layout);
        deviceImageView = rootView.findViewById(R.id.device_image_view);
        deviceConfigTextView = rootView.findViewById(R.id.device_config_text_view);
    }

    /**
     * Needs the views bound in initFragment and a selected device; shows address and sampling
     * rate, sets the image, then lets the subclass build its own controls.
     */
    protected void setDisplay() {
        deviceConfigTextView.setText(getString(R.string.device_acquisition_device_config,
                viewModel.getSelectedDevice().getAddress(), viewModel.getSelectedDevice().getSamplingRate()));
        setDeviceImageView();
        setUIElements(viewModel.getSelectedDevice());
    }

    /**
     * When isBITalinoBTComplement is true the toggle is hidden; otherwise each click flips the
     * graph's auto-zoom setting.
     */
    protected void setAutoZoom(ToggleButton toggleButton, final LineGraphView lineGraphView, boolean isBITalinoBTComplement) {
        if (isBITalinoBTComplement) {
            toggleButton.setVisibility(View.GONE);
        } else {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lineGraphView.changeAutoZoomSettings();
                }
            });
        }
    }

    /**
     * Hides a Graph if the number of visible Grapghs is higher than the maximum number of visible graphs
     */
    protected void updateGraphs() {
        // Example: with 5 channels flagged visible and a limit of 3, the graphs at indexes 3 and 4
        // are hidden; at or under the limit nothing changes.
        int numberOfVisibleChannels = getNumberOfVisibleChannels();
        if (numberOfVisibleChannels > nMaxVisibleChannels) {
            for (int i = nMaxVisibleChannels; i < numberOfVisibleChannels; i++) {
                lineGraphViews.get(i).hideGraph();
            }
        }
    }

    /**
     * Sets the Images of the Devices for the actual acquisition fragment
     */
    private void setDeviceImageView() {
        deviceImageView.setImageDrawable(
                getResources().getDrawable(DeviceImageFactory.getDeviceImageResIdLightBackground(
                        viewModel.getSelectedDevice().getPluxDevice())
                )
        );
    }

    /**
     * Disconnects the Device, open a SaveDialog and send Information about the acquisition to the
     * server
     */
    public void finishAcquisition() {
        //get the version information
        PackageInfo pInfo = null;
        // The version code is needed for the report path; if it cannot be read the report is
        // skipped, but the disconnect and save dialog still happen.
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null) {

            //StartObject
            int versionCode = pInfo.versionCode;

            ArrayList<DeviceObject> deviceObjects = new ArrayList<>();
            int fs = deviceManager.getDevice().getSamplingRate();
            int frequencyDivisor;
            int sampleSize;

            // sampleSize and frequencyDivisor describe the device in the report, with -1 marking a
            // value that does not apply: no divisor for BITALINO or BITALINO2, neither for
            // ANDROID. Any other device is cast to BiosignalsDevice to read its divisor.
            if (deviceManager.getDevice().getPluxDevice().equals(PLUXDevices.BITALINO) || deviceManager.getDevice().getPluxDevice().equals(PLUXDevices.BITALINO2)) {
                sampleSize = 10;
                frequencyDivisor = -1;

            } else if (deviceManager.getDevice().getPluxDevice().equals(PLUXDevices.ANDROID)) {
                sampleSize = -1;
                frequencyDivisor = -1;
            } else {
                sampleSize = 16;
                frequencyDivisor = ((BiosignalsDevice) deviceManager.getDevice()).getFrequencyDivisor();
            }

            List<SensorType> sensorTypes = new ArrayList<>();
            // Only channels flagged 1 contribute a sensor, in channel order; channels {1,0,1} with
            // sensors {A,B,C} give [A, C].
            for (int i = 0; i < deviceManager.getDevice().getChannels().length; i++) {
                if (deviceManager.getDevice().getChannels()[i] == 1) {
                    sensorTypes.add(deviceManager.getDevice().getSensors()[i]);
                }
            }

            DeviceObject deviceObject = new DeviceObject(deviceManager.getDevice(), sensorTypes, sampleSize, fs, frequencyDivisor);
            deviceObjects.add(deviceObject);


            //AcquisitionObject
            long secondsOfRecording;

            // Example: ACQUISITION_OK at 10,000 ms and finish at 75,500 ms gives 65 seconds, as
            // integer division drops the fraction.
            if (initialTimeStamp == -1) {
                secondsOfRecording = 0;
            } else {
                secondsOfRecording = (Calendar.getInstance().getTimeInMillis() - initialTimeStamp) / 1000;
            }

            // Describes the phone side of the session: OS, SDK level, current locale and whether a
            // tablet or phone collected it.
            StartObject startObject = new StartObject(
                    OperatingSystem.ANDROID,
                    String.valueOf(Build.VERSION.SDK_INT),
                    LocaleUtils.getCurrentLocale(getActivity()).toString(),
                    getResources().getBoolean(R.bool.isTablet) ? Collector.ANDROID_TABLET : Collector.ANDROID_PHONE);

            AcquisitionObject acquisitionObject = new AcquisitionObject(deviceObjects, secondsOfRecording, startObject);


            //Send request
            GsonBuilder gsonBuilder = new GsonBuilder();
            // DeviceObject is written through AbstractDeviceSerializer instead of Gson's default
            // reflection.
            gsonBuilder.registerTypeAdapter(DeviceObject.class, new AbstractDeviceSerializer());
            Gson gson = gsonBuilder.create();
            HTTPPostClient postClient = new HTTPPostClient(gson.toJson(acquisitionObject), null);
            // The last path segment is the version code read above; the request's result is not
            // used here.
            String path = "https://stats.example:443/rest/stats/record/android/" + String.valueOf(versionCode);
            postClient.execute(path);
        }
        // Disconnect runs whether or not the report was built. The flag is set before the dialog
        // so onDestroy does not repeat this method and later disconnect states show no dialog.
        disconnectDevice(DEVICE1);
        didUserStoppedTheAcquisition = true;
        showSaveLocationAlertDialog();
    }

    @Override
    public void connectDevice(AcquisitionDevice acquisitionDevice) {
        // Each device call returns at once while deviceManager is null, e.g. after initFragment
        // found no device; the AcquisitionDevice argument is ignored because this fragment drives
        // a single manager.
        if (deviceManager == null)
            return;

        deviceManager.connectDevice();
    }

    @Override
    public void disconnectDevice(AcquisitionDevice acquisitionDevice) {
        if (deviceManager == null)
            return;

        deviceManager.disconnectDevice();
    }

    @Override
    public void startAcquisition(AcquisitionDevice acquisitionDevice) {
        if (deviceManager == null)
            return;

        deviceManager.startAcquisition();
    }

    @Override
    public void trigger(AcquisitionDevice acquisitionDevice) {
        if (deviceManager == null)
            return;
        // Trigger only reaches a BITalinoManager; for other managers the call does nothing.
        if (deviceManager instanceof BITalinoManager) {
            ((BITalinoManager) deviceManager).trigger();
        }
    }

    @Override
    public void pwm(AcquisitionDevice acquisitionDevice) {
        if (deviceManager == null)
            return;
        ((BITalinoManager) deviceManager).pwm();
    }

    /**
     * Empty defaults for callbacks; subclasses override the ones they need.
     */
    @Override
    public void onDigitalInputChanged(AcquisitionDevice acquisitionDevice, int lastValue) {
    }

    /**
     * Hands cleanup to the manager; called from onDestroy and the disconnect dialog, and returns
     * at once when no manager exists.
     */
    public void finish() {
        if (deviceManager == null)
            return;

        deviceManager.finish();
    }

    @Override
    public void onBadSourcesDefined(AcquisitionDevice acquisitionDevice) {

    }

    @Override
    public void onDigitalChannelsChanged(AcquisitionDevice acquisitionDevice, int[] digitalChannels) {
    }

    @Override
    public void onDataAvailable(AcquisitionDevice acquisitionDevice, Parcelable data) {
    }

    @Override
    public void onDataAvailable(AcquisitionDevice acquisitionDevice, int[] dataSamples, int digitalInput) {
    }

    @Override
    public void onDeviceStateChanged(AcquisitionDevice acquisitionDevice, States deviceState) {
        // The state is stored before branching, so onResume sees the latest value.
        state = deviceState;

        switch (deviceState) {
            case LISTEN:
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_listen));
                break;
            case CONNECTED:
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_connected));
                break;
            case CONNECTING:
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_connecting));
                break;
            case DISCONNECTED:
                // A lost connection only gets a dialog during a running session: not after the
                // user stopped, not during the initial connect, and not while a dialog is already
                // up.
                if ((!didUserStoppedTheAcquisition) && (!isStillTryingToConnect) && (!disconnectDialogEnabled)) {
                    disconnectDialogEnabled = true;
                    showDisconnectAlertDialog(R.string.connection_lost_dialog_title, R.string.connection_lost_dialog_message, R.string.connection_lost_dialog_positive_button);
                }
                break;
            case NO_CONNECTION:
                // A failed connection gets its dialog even during the initial connect, because
                // isStillTryingToConnect is not checked here; the progress bar is hidden first.
                if ((!didUserStoppedTheAcquisition) && (!disconnectDialogEnabled)) {
                    disconnectDialogEnabled = true;
                    ((MainActivity) getActivity()).hideProgressBar();
                    showDisconnectAlertDialog(R.string.connection_not_established_dialog_title, R.string.connection_not_established_dialog_message, R.string.connection_lost_dialog_positive_button);

                }
                break;
            case ACQUISITION_TRYING:
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_trying_to_start));
                break;
            case ACQUISITION_OK:
                isStillTryingToConnect = false;
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.device_state_started));
                ((MainActivity) getActivity()).hideProgressBar();
                // Recording time starts here rather than at connect, so connection delay is not
                // counted in the reported length.
                initialTimeStamp = Calendar.getInstance().getTimeInMillis();
                break;
        }
    }

    @Override
    public void onDeviceConfigChanged(AcquisitionDevice acquisitionDevice, Device device) {
        // Keeps the view model in step with configuration changes reported by the manager, so
        // later setDisplay calls show the new settings.
        viewModel.setSelectedDevice(device);
    }

    /**
     * Subclass hook that builds the device-specific controls and graphs; called from setDisplay.
     */
    protected abstract void setUIElements(Device device);


    public int getNumberOfVisibleChannels() {
        int result = 0;

        // Null or empty flags count as zero visible channels.
        if (visibleChannels == null || visibleChannels.length == 0) {
            return result;
        }

        for (int visibleChannel : visibleChannels) {
            if (visibleChannel == 1) {
                result++;
            }
        }

        return result;
    }

    @Override
    public boolean canShowGraph() {
        int visibleGraphs = 0;
        for (LineGraphView lineGraphView : lineGraphViews) {
            if (lineGraphView.isVisible())
                visibleGraphs += 1;
        }

        // Counts graphs currently visible, not channel flags, and asks whether one more fits: with
        // 2 visible and a limit of 3, 2 + 1 <= 3 is true; with 3 visible it is false.
        return (visibleGraphs + 1) <= nMaxVisibleChannels;
    }

    /**
     * Open an alert dialog if the device is disconnected or the connection to the device could not be established
     *
     * @param title          resource for the title of the alert dialog
     * @param message        resource for the message of the alert dialog
     * @param positiveButton resource for the positive button
     */
    private void showDisconnectAlertDialog(int title, int message, int positiveButton) {

        // Marking a problem here keeps finishAcquisition from showing the save-location dialog
        // afterwards.
        hadProblemsStartingAcquisition = true;

        // Not cancelable, so the only way out is the button, which disconnects, releases the
        // manager and returns to the welcome screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(title))
                .setMessage(getString(message))
                .setCancelable(false)
                .setPositiveButton(getString(positiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectDevice(DEVICE1);
                        finish();
                        dialog.dismiss();
                        // The activity may be gone by the time the button is pressed; navigation
                        // is skipped then.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).resumeFragment(WELCOME_FRAGMENT);
                        }
                    }
                }).show();
    }

    /**
     * check current configuration and orientation of the device: if user didnt switched off the
     * showing of the save location dialog and if file saving is enabled, open the dialog to show
     * the directory where the data is saved
     */
    private void showSaveLocationAlertDialog() {
        // All three must hold: no connection problem occurred, and both the save-file and
        // show-location preferences are on.
        if (!hadProblemsStartingAcquisition && SharedPreferencesManager.getInstance().isSaveFileEnabled() && SharedPreferencesManager.getInstance().isShowSaveLocationEnabled()) {
            // Restores the normal orientation, landscape on tablets and portrait on phones, before
            // the dialog appears.
            getActivity().setRequestedOrientation(getResources().getBoolean(R.bool.isTablet) ? SCREEN_ORIENTATION_LANDSCAPE : SCREEN_ORIENTATION_PORTRAIT);
            // show save dialog:
            HashMap<Integer, String> fileNames = deviceManager.getFileNames();
            // With exactly one file the texts are singular and the path ends in that file, taken
            // from key 0 plus ".txt"; with any other count the path stops at the folder.
            String containerText = getResources().getString(fileNames.size() == 1 ? R.string.save_loc_text : R.string.save_loc_text_multiple_files);
            String filePath = getResources().getString(R.string.root_folder) + File.separator + deviceManager.getOpenSignalsFolderPath() + (fileNames.size() == 1 ? File.separator + fileNames.get(0) + ".txt" : "");
            String fileSizeTitle = getResources().getString(fileNames.size() == 1 ? R.string.save_loc_size : R.string.save_loc_size_mutiple_files);
            String fileSize = AuxiliaryMethods.getFileSizeString(getTotalFileLength(fileNames));
            SaveDialog saveDialog = new SaveDialog(containerText, filePath, fileSizeTitle, fileSize);
            saveDialog.show(getParentFragmentManager(), "save dialog");

        }
    }

    /**
     * Get the total size of all files stored on the device
     *
     * @param names file names of the files
     * @return total length of the saved data
     */
    private long getTotalFileLength(HashMap<Integer, String> names) {
        long result = 0;
        // Sums the lengths of each name plus ".txt" under the external storage folder; File.length
        // gives 0 for a file that does not exist, so missing files add nothing.
        for (int i : names.keySet()) {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + deviceManager.getOpenSignalsFolderPath() + File.separator + names.get(i) + ".txt");
            result += file.length();
        }
        return result;
    }

}
