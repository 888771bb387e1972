/*
 * Shows live line graphs of the phone's own sensors during an acquisition. initFragment builds a
 * device manager if none exists, connects it, starts acquiring and stamps the start time. If GPS
 * is among the selected sensors, it also asks Google Play services to check the location settings;
 * that answer arrives asynchronously in onComplete. setDisplay creates one LineGraphView per
 * visible channel, keyed by sensor type. onDataAvailable routes each SensorDataFrame to the graph
 * for its type, and updateGraphs and canShowGraph keep the number of shown graphs within
 * nMaxVisibleChannels.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.content.IntentSender;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;
import info.telvavo.internal.sensors.api.utils.sensors.GPS;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.views.LineGraphView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AndroidSensorsAcquisitionFragment extends AcquisitionFragment implements OnCompleteListener {

    /**
     * Filled by setDisplay. A sensor type with no entry here has no graph, and its frames are
     * dropped.
     */
    private HashMap<SensorType, LineGraphView> lineGraphViewHashMap = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finishAcquisition() {
        super.finishAcquisition();
    }

    @Override
    protected void initFragment(View view){
        super.initFragment(view);

        // A manager is built only when the inherited field is still null; an existing manager is
        // reused as it is.
        if (deviceManager == null){
            long initialTimestamp = Calendar.getInstance().getTimeInMillis();
            deviceManager = new DeviceManagerFactory().getDeviceManager(
                    viewModel.getSelectedDevice().getPluxDevice(),getActivity(),
                    AcquisitionDevice.DEVICE1, viewModel.getSelectedDevice(), true,
                    initialTimestamp, viewModel.getSelectedDevice().getVisualizationRate());
            // Registers this fragment with the manager.
            deviceManager.setClientEvaluator(this);

        }
        // Must be read before setDisplay, which indexes this array in step with the
        // AndroidDevice's available-sensor list.
        visibleChannels = viewModel.getSelectedDevice().getVisibleChannels();
        deviceManager.connectDevice();
        deviceManager.startAcquisition();
        // The phone reports no ACQUISITION_OK: its recording time starts here.
        initialTimeStamp = Calendar.getInstance().getTimeInMillis();

        // Assumes the selected device is an AndroidDevice; the same cast is repeated throughout
        // the class.
        if (((AndroidDevice) viewModel.getSelectedDevice()).getSelectedSensors().contains(SensorType.GPS)) {
            checkGpsSettings();
        }

        setDisplay();
    }

    private void checkGpsSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(GPS.locationRequest);

        Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(requireActivity())
                .checkLocationSettings(builder.build());
        // This fragment is the listener, so the outcome is handled later in onComplete, not here.
        locationSettingsResponseTask.addOnCompleteListener(this);
    }

    @Override
    protected void setUIElements(Device device) {
    }

    @Override
    protected void setDisplay (){
        super.setDisplay();

        // Index counter of visibleChannels matches index counter of getAvailableSensors(). The
        // graph receives counter + 1 as a 1-based channel number.
        for (int counter = 0; counter < visibleChannels.length; counter++) {
            if (visibleChannels[counter] != 0) {
                // Graph layout
                LinearLayout graphLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_graph, null, false);
                // Weight 1.0 on each graph makes all shown graphs share the container height
                // equally.
                graphLayout.setLayoutParams(new LinearLayout.LayoutParams(
                               LinearLayout.LayoutParams.MATCH_PARENT,
                               LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                graphContainerLinearLayout.addView(graphLayout);

                // Hidden Graphs Layout
                LinearLayout hiddenGraphLayout = (LinearLayout) inflater .inflate(R.layout.open_signals_hidden_graph_element, null, false);
                // Each graph's hidden-list element starts gone.
                hiddenGraphLayout.setVisibility(View.GONE);
                hiddenGraphsElementsLinearLayout.addView(hiddenGraphLayout);

                SensorType sensorType = ((AndroidDevice) viewModel.getSelectedDevice()).getAvailableSensors().get(counter);
                int nChannel = sensorType.getLabels().length;
                // For UNCALIBRATED types the label count is halved to get the number of plotted
                // lines, e.g. 6 labels give 3 lines.
                if (sensorType.name().contains("UNCALIBRATED")) {
                    nChannel /= 2;
                }

                LineGraphView lineGraphView = new LineGraphView(graphLayout, hiddenGraphLayout,
                        viewModel.getSelectedDevice(),counter + 1, sensorType, this,
                        R.color.graph_light_blue, nChannel);
                lineGraphView.setLineColors();
                lineGraphViewHashMap.put(sensorType, lineGraphView);
                graphLayout.findViewById(R.id.auto_zoom).setVisibility(View.GONE);
            }
        }
        // Hides any graphs beyond the allowed maximum right after they are all created.
        updateGraphs();
    }

    @Override
    protected void updateGraphs(){
        // Hides visible channels numbered nMaxVisibleChannels+1 through nCurrentChn. For example,
        // with a maximum of 4 and 6 visible, the pre-increment makes iDiffChn take 5 then 6.
        int nCurrentChn = getNumberOfVisibleChannels();
        if(nCurrentChn > nMaxVisibleChannels ){
            int iDiffChn = nMaxVisibleChannels;
            while(++iDiffChn <= nCurrentChn){
                SensorType sensorType = getTypeOfSensor(iDiffChn);
                if(lineGraphViewHashMap.get(sensorType) != null){
                    lineGraphViewHashMap.get(sensorType).hideGraph();
                }
            }
        }
    }

    /**
     * Returns the sensor type of the nChn-th visible channel, counted from 1 over entries equal to
     * 1. nChn must lie between 1 and the number of such entries. Example: visibleChannels
     * {1,0,1,1} with nChn 2 stops with channelIndex 3 and returns the sensor at index 2.
     */
    private SensorType getTypeOfSensor(int nChn) {
        int counter = 0, channelIndex = 0;

        while (counter != nChn) {
            if (visibleChannels[channelIndex] == 1) {
                counter++;
            }
            channelIndex++;
        }

        // channelIndex was incremented once more after the match, hence the -1.
        return ((AndroidDevice) viewModel.getSelectedDevice()).getAvailableSensors().get(channelIndex - 1);
    }

    @Override
    public boolean canShowGraph() {
        // Counts the graphs currently visible, then adds one for the graph about to be shown. With
        // a maximum of 4, three visible gives 4 ≤ 4, so true; four visible gives false.
        int counter = 0;
       for(Map.Entry<SensorType, LineGraphView> sensorLineGraphViewEntry : lineGraphViewHashMap.entrySet()) {
           if(sensorLineGraphViewEntry.getValue().isVisible())
               counter++;
        }
        return ++counter <= nMaxVisibleChannels;
    }

    @Override
    public void onDataAvailable(AcquisitionDevice acquisitionDevice, Parcelable dataFrame) {
        // The base class handles the frame first. Anything that is not a SensorDataFrame with data
        // stops there.
        super.onDataAvailable(acquisitionDevice, dataFrame);
        if(!(dataFrame instanceof  SensorDataFrame)){
            return;
        }
        SensorDataFrame sensorDataFrame = (SensorDataFrame) dataFrame;
        if(sensorDataFrame.getData() == null){
            return;
        }

        if (lineGraphViewHashMap.get(sensorDataFrame.getSensorType()) != null) {
            lineGraphViewHashMap.get(sensorDataFrame.getSensorType()).addEntriesToLineChart(sensorDataFrame.getData());
        }
    }

    @Override
    public void onComplete(Task task) {
        // getResult throws ApiException when the location settings are not satisfied; a successful
        // response is not used further.
        try {
            LocationSettingsResponse response = (LocationSettingsResponse)task.getResult(ApiException.class);
        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                // Starts the system dialog that lets the user turn location on, with request code
                // 53, so the answer goes to the activity. If the dialog cannot be started, or the
                // exception is not resolvable, nothing is shown.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        resolvable.startResolutionForResult(requireActivity(), 53);
                    } catch (IntentSender.SendIntentException sendEx) {
                    } catch (ClassCastException classCastException) {
                    }

                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // The settings cannot be changed from here, so the user is only told that GPS
                    // is disabled; other status codes are ignored.
                    Toast.makeText(getContext(), getString(R.string.android_acquisition_GPS_disabled), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Throwable e) {
            // Any other failure while reading the result is only printed.
            e.printStackTrace();
        }
    }
}
