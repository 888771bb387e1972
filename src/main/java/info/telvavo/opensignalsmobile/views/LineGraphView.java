/*
 * Binds one chart panel and its collapsed placeholder row to a LineGraph, which is fed either
 * device samples converted through a sensor type or arrays of raw values. Construction looks up
 * the child views, registers this object as click listener on the hide and show controls, builds
 * the LineGraph and fills the channel labels. Hiding or showing swaps the visibility of the two
 * layouts, and showing first asks the callback whether another graph may be shown. showGraph and
 * hideGraph reuse that same path by simulating clicks.
 */
package info.telvavo.opensignalsmobile.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.opensignalsmobile.OpenSignalsMobileApp;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.interfaces.OnGraphStateChanged;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;

public class LineGraphView implements View.OnClickListener{

    private final String TAG = getClass().getSimpleName();


    private LineGraph lineGraph;


    private final Device device;
    private final int position;
    private final String subPosition;
    private final int resolution;
    private final info.telvavo.opensignalsmobile.enums.SensorType sensorType;
    private SensorType androidSensor;

    /**
     * Only the Android-sensor constructor sets this, so device-channel views keep a single line.
     */
    private int nLines = 1;


    private TextView channelNumberTextView;
    private TextView conversionTypeTextView;
    private TextView channelNameTextView;
    private TextView channelNumberHiddenElementTextView;



    private LineChart lineChart;
    private LinearLayout graphLinearLayout;


    private LinearLayout showGraphView;

    private LinearLayout hideGraphView;

    private LinearLayout hideElementLinearLayout;

    private final OnGraphStateChanged callback;
    private int lineColor;

    /**
     * Constructor for an Android sensor: resolution becomes -1 and subPosition and sensorType stay
     * null, so labels come from androidSensor and data should arrive through
     * addEntriesToLineChart, since addEntryToLineChart converts through sensorType.
     */
    public LineGraphView(LinearLayout graphLinearLayout,
                         LinearLayout hideElementLinearLayout,
                         Device device,
                         int position,
                         SensorType androidSensor,
                         OnGraphStateChanged callback,
                         int lineColor,
                         int nLines) {
        this.graphLinearLayout = graphLinearLayout;
        this.hideElementLinearLayout = hideElementLinearLayout;
        this.device = device;
        this.position = position;

        this.callback = callback;
        this.lineColor = lineColor;

        this.androidSensor = androidSensor;

        this.nLines = nLines;

        // Final fields must be assigned before initView runs, because initView and setElements
        // read them.
        this.resolution = -1;
        this.subPosition = null;
        this.sensorType = null;

        initView();
    }

    public LineGraphView(LinearLayout graphLinearLayout, LinearLayout hideElementLinearLayout, Device device, int position, String subPosition, info.telvavo.opensignalsmobile.enums.SensorType sensorType, int resolution, OnGraphStateChanged callback, int lineColor) {
        this.graphLinearLayout = graphLinearLayout;
        this.hideElementLinearLayout = hideElementLinearLayout;
        this.device = device;
        this.position = position;
        this.subPosition = subPosition;
        // On a MUSCLEBAN whose frequency divisor is not 1, an EMG channel is shown as
        // EMG_ENVELOPE; with divisor 1, or any other sensor type, the given type is kept. The cast
        // to BiosignalsDevice runs only after the MUSCLEBAN check has passed.
        this.sensorType = (device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN) && ((BiosignalsDevice) device).getFrequencyDivisor() != 1
                && sensorType.equals(info.telvavo.opensignalsmobile.enums.SensorType.EMG)) ?
                info.telvavo.opensignalsmobile.enums.SensorType.EMG_ENVELOPE : sensorType;
        this.resolution = resolution;
        this.callback = callback;
        this.lineColor = lineColor;

        initView();
    }


    private void initView() {

        this.lineChart = graphLinearLayout.findViewById(R.id.line_chart);
        this.channelNumberTextView = graphLinearLayout.findViewById(R.id.channel_number_text_view);
        this.conversionTypeTextView = graphLinearLayout.findViewById(R.id.conversion_text_view);

        this.channelNameTextView = graphLinearLayout.findViewById(R.id.channel_name_text_view);


        //hide the graph
        this.hideGraphView = graphLinearLayout.findViewById(R.id.hide_graph_view);
        hideGraphView.setOnClickListener(this);

        // The collapsed row has its own channel_number_text_view, looked up in
        // hideElementLinearLayout, so the channel number appears whether the graph is shown or
        // hidden.
        this.channelNumberHiddenElementTextView = hideElementLinearLayout.findViewById(R.id.channel_number_text_view);
        this.showGraphView = hideElementLinearLayout.findViewById(R.id.show_graph_view);
        showGraphView.setOnClickListener(this);


        // Line labels are passed only for Android sensors; device channels get null.
        this.lineGraph = new LineGraph(lineChart, device, position, resolution, lineColor, nLines, androidSensor != null ? androidSensor.getLabels() : null);

        setElements();
    }

    private void setElements() {
        // The channel label joins the position and subPosition as strings, so position 2 with
        // subPosition "A" gives "2A"; without a subPosition it is just the position.
        if (subPosition != null) {
            String number = position + subPosition;

            channelNumberTextView.setText(number);

            channelNumberHiddenElementTextView.setText(number);
        } else {
            channelNumberTextView.setText(String.valueOf(position));

            channelNumberHiddenElementTextView.setText(String.valueOf(position));
        }

        // With no device sensor type, the label falls back to the Android sensor, so one of the
        // two must be non-null.
        conversionTypeTextView.setText(sensorType != null ? sensorType.getTxtFileName(device.getPluxDevice()) : androidSensor.getSensorLabel());
    }


    public void addEntryToLineChart(final int sample) {
        // The raw sample is converted using the device model and resolution before it reaches the
        // chart.
        float value = sensorType.getConvertedValue(device.getPluxDevice(), resolution, sample);
        lineGraph.addEntryToChart(value);
    }

    public void addEntriesToLineChart(final float[] sample) {
        lineGraph.addMultipleEntriesToChart(sample);
    }

    public void setLineColors() {
        lineGraph.setColors();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.hide_graph_view) {
            graphLinearLayout.setVisibility(View.GONE);
            hideElementLinearLayout.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.show_graph_view) {

            // A null callback puts no limit on how many graphs may be shown; otherwise a refusal
            // leaves both layouts unchanged and shows a toast.
            if (callback != null && !callback.canShowGraph()) {
                Toast.makeText(OpenSignalsMobileApp.getContext(), R.string.device_acquisition_exceeded_n_graphs, Toast.LENGTH_SHORT).show();
                return;
            }
            graphLinearLayout.setVisibility(View.VISIBLE);
            hideElementLinearLayout.setVisibility(View.GONE);
        } else {
            Logger.e(TAG, "unknown view");
        }
    }

    public void changeAutoZoomSettings() {
        lineGraph.changeAutoZoomSettings();
    }

    /**
     * performClick routes through onClick, so showing programmatically is still subject to the
     * callback limit.
     */
    public void showGraph() {
        if (showGraphView == null) return;
        showGraphView.performClick();
    }

    public void hideGraph() {
        if (hideGraphView == null) return;
        hideGraphView.performClick();
    }

    public boolean isVisible() {
        if (graphLinearLayout == null) return false;
        return graphLinearLayout.getVisibility() == View.VISIBLE;
    }
}
