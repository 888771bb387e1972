package info.telvavo.opensignalsmobile.views;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.opensignalsmobile.OpenSignalsMobileApp;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Shows an MPAndroidChart LineChart as a scrolling window of the latest xAxisMax samples, with the
 * y range taken from the sensor type.
 */
public class LineGraph {

    /* ------------- CHART ------------------ */

    private final String TAG = getClass().getSimpleName();

    // sensor related config
    private final String leftAxisValueFormat;
    private int lineColor;

    // chart basic settings
    private LineChart lineChart;
    private LineData lineData;
    private YAxis leftAxis;

    // how many lines show in the graph
    private boolean[] isInitialized;
    private int nLines;
    private int lastDataSetIndex = 0;

    private final float yAxisMin;
    private final float yAxisMax;
    private final int xAxisMax;
    private int visualizationFreq = 100; // default value: 100

    private int entryCount = 0;
    private String[] labels;
    private int[] colors;

    private long timeInMs = 0;

    /**
     * Constructor.
     *
     * @param lineChart          the MpAndroidChart LineChart that is used to show the sensor values.
     * @param device             the device to which the sensor to be drawn belongs to.
     * @param sensorIndex        the index of the sensor in the device.
     * @param resolution         the resolution of the sensor.
     * @param lineColor          color of the line.
     * @param numberOfGraphLines number of lines/graphs to be shown in the chart.
     * @param labels             labels of the lines/graphs.
     */
    public LineGraph(LineChart lineChart, Device device, int sensorIndex, int resolution, int lineColor, int numberOfGraphLines, String[] labels) {
        if (device.getPluxDevice().equals(PLUXDevices.ANDROID)) { // if the device is an Android device
            AndroidDevice androidDevice = (AndroidDevice) device;
            // For Android devices only the label format comes from this list; the y range below
            // still comes from getSensors().
            SensorType androidSensorType = androidDevice.getAvailableSensors().get(sensorIndex - 1); // sensor indices start at 1
            leftAxisValueFormat = androidSensorType.getFormat();
        } else {
            info.telvavo.opensignalsmobile.enums.SensorType biosignalsSensor = device.getSensors()[sensorIndex - 1]; // sensor indices start at 1
            leftAxisValueFormat = biosignalsSensor.getStringFormat();
        }
        this.lineColor = lineColor;
        nLines = numberOfGraphLines;
        this.labels = labels;

        info.telvavo.opensignalsmobile.enums.SensorType sensorType;
        // Short-circuit evaluation means the BiosignalsDevice cast runs only after the MUSCLEBAN
        // check passes.
        if (device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN) // if the device is the MuscleBan
                && ((BiosignalsDevice) device).getFrequencyDivisor() != 1
                && device.getSensors()[sensorIndex - 1].equals(info.telvavo.opensignalsmobile.enums.SensorType.EMG)) { // with a frequency divisor other than 1 and the sensor being used is the EMG
            sensorType = info.telvavo.opensignalsmobile.enums.SensorType.EMG_ENVELOPE; // use the EMG envelope range
        } else {
            sensorType = device.getSensors()[sensorIndex - 1];
        }
        yAxisMin = sensorType.getMin(device.getPluxDevice(), resolution);
        yAxisMax = sensorType.getMax(device.getPluxDevice(), resolution);

        visualizationFreq = device.getVisualizationRate();
        // Window width in entries is 300 below 100 Hz, otherwise three times the rate. For
        // example, 200 Hz gives 600.
        if(visualizationFreq < 100) {
            xAxisMax = 300;
        } else {
            xAxisMax = visualizationFreq * 3;
        }

        this.lineChart = lineChart;

        isInitialized = new boolean[nLines];
        Arrays.fill(isInitialized, false); // "clean" data for a new drawing.

        // Samples are buffered in groups of length (10) before drawing; at rates of 50 or less
        // each sample is drawn at once.
        length = device.getVisualizationRate() > 50?length:1;
        data = new float[length];

        setLineGraph();
    }

    // line chart initialization
    private void setLineGraph() {
        // settings to remove description and disable zoom or scale the chart
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);

        lineChart.setNoDataText("You need to provide data for the chart.");
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setBackgroundColor(Color.TRANSPARENT);

        // lines
        lineData = new LineData();
        lineChart.setData(lineData); // set the data and list of lines into chart

        // legend
        lineChart.getLegend().setEnabled(false);

        // axis
        Typeface tf = Typeface.createFromAsset(OpenSignalsMobileApp.getContext().getAssets(), "fonts/PTSans_Regular.ttf");

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setGridColor(OpenSignalsMobileApp.getContext().getResources().getColor(R.color.level1DarkGrey));
        xAxis.setTextColor(OpenSignalsMobileApp.getContext().getResources().getColor(R.color.level1DarkGrey));
        xAxis.setDrawGridLines(true); // enable vertical grid lines
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // X values are entry counts, so dividing by the rate gives seconds. For example,
                // 250 at 100 gives 2500 ms, shown as 00:02.500.
                long valueInMs = (long) ((value * (1f / visualizationFreq)) * 1000);
                return getTimeString(valueInMs);
            }
        });

        leftAxis = lineChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGridColor(OpenSignalsMobileApp.getContext().getResources().getColor(R.color.level1DarkGrey));
        leftAxis.setTextColor(OpenSignalsMobileApp.getContext().getResources().getColor(R.color.level1DarkGrey));

        // A sensor without a defined range (NaN bounds) falls back to autoscaling.
        if(!Float.isNaN(yAxisMin) && !Float.isNaN(yAxisMax)) {
            leftAxis.setAxisMinimum(yAxisMin);
            leftAxis.setAxisMaximum(yAxisMax);
        } else {
            lineChart.setAutoScaleMinMaxEnabled(true);
        }
        leftAxis.setEnabled(true);
        leftAxis.setLabelCount(5, true); // force 5 labels
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(leftAxisValueFormat, value);
            }
        });
        leftAxis.setMinWidth(50);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        // fill the chart with zero values
        for (int i = 0; i < xAxisMax; i++) {
            addEntryToChart(0);
        }

        // the number of entries visible when the data set is bigger than that.
        lineChart.setVisibleXRangeMaximum(xAxisMax);

        // Set only after the zero prefill, so the prefill builds the window and every later value
        // replaces the oldest one.
        isInitialized[0] = true;
    }

    int count = 0;
    int length = 10;
    float[] data = new float[length];

    /**
     * Method to add a new entry to be shown in the graph. The entry will be added only when
     * the data array is full.
     *
     * @param value the y-value to be added to the graph.
     */
    public void addEntryToChart(float value) {
        // count is the next free slot. When it reaches length, the whole array is drawn and a new
        // one replaces it, since addEntriesToChart receives the array itself.
        data[count] = value;
        count++;

        if(count == length) { // only draw the chart once the buffer is full
            addEntriesToChart(data);

            data = new float[length];
            count = 0;
        }
    }

    /**
     * Method to add entries to be shown in the graph.
     *
     * @param newEntriesY the y-values to be shown in the graph.
     */
    public void addEntriesToChart(float[] newEntriesY) {
        LineData data = lineChart.getLineData();
        if (data != null) {
            final int INITIAL_INDEX = 0;
            // Always appends to the last data set, which is created on first use during the
            // constructor's prefill.
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(data.getDataSetCount() - 1);

            // line initialization
            if (set == null) {
                set = new LineDataSet(null, "lineChartSet");
                set.setAxisDependency(YAxis.AxisDependency.LEFT);
                set.setColor(OpenSignalsMobileApp.getContext().getResources().getColor(lineColor));
                set.setDrawCircles(false);
                set.setMode(LineDataSet.Mode.LINEAR);
                set.setCubicIntensity(0.05f);
                set.setLineWidth(1.5f);
                set.setDrawValues(false);

                data.addDataSet(set);
            }

            // allows to show graph data as it becomes available
            for (float newEntryY : newEntriesY) {
                // once initialized, remove the oldest entry
                if (isInitialized[lastDataSetIndex]) {
                    // Dropping the oldest entry before each add keeps the entry count constant, so
                    // the visible time span stays fixed.
                    Entry entry = data.getDataSetByIndex(lastDataSetIndex).getEntryForIndex(INITIAL_INDEX);
                    data.removeEntry(entry, lastDataSetIndex);
                }

                // add a new value to one of the entries
                data.addEntry(new Entry(entryCount, newEntryY), lastDataSetIndex);
                // entryCount is the x value and only grows, so x keeps increasing across removals.
                entryCount++;
            }

            lineChart.notifyDataSetChanged();
            lineChart.moveViewToX(entryCount); // maintain the same number of visible data
        }
    }

    /**
     * Returns, in order, the indices whose state is exactly 1. For example, {1,0,1,1} gives
     * {0,2,3}.
     */
    private int[] getBITalinoChannelsPosition(int[] bitalinoChannelsEnableState) {
        int activeChannels = getBITalinoActiveChannels(bitalinoChannelsEnableState);
        int channelsPosition[] = new int[activeChannels];
        int pos = 0;

        for (int i = 0; i < bitalinoChannelsEnableState.length; i++) {
            if (bitalinoChannelsEnableState[i] == 1) {
                channelsPosition[pos] = i;
                pos++;
            }
        }

        return channelsPosition;
    }

    /**
     * Method to add entries to be shown in the graph.
     *
     * @param newEntries the y-values to be shown in the graph.
     */
    public void addMultipleEntriesToChart(float[] newEntries) {
        // Requires setColors() first, and labels and newEntries must hold at least nLines items.
        // colors has four entries, so nLines above 4 throws.
        LineData data = lineChart.getLineData();
        if (data != null) {
            for(int i = 0; i < nLines; i++) {
                LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
                if (set == null) {
                    set = new LineDataSet(null, labels[i]);
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set.setColor(OpenSignalsMobileApp.getContext().getResources().getColor(colors[i]));
                    set.setDrawCircles(false);
                    set.setMode(LineDataSet.Mode.LINEAR);
                    set.setCubicIntensity(0.05f);
                    set.setLineWidth(1.5f);
                    set.setDrawValues(false);

                    data.addDataSet(set);

                }


                // allows to show graph data as it becomes available
                // remove the oldest entry once the visible range is full
                if (set.getEntryCount() != 0 && set.getEntryCount() >= xAxisMax) {
                    // Each line is capped at xAxisMax entries by removing its oldest point before
                    // adding.
                    Entry entry = set.getEntryForIndex(0);
                    data.removeEntry(entry, i);
                }

                // add a new value to one of the entries
                set.addEntry(new Entry(entryCount, newEntries[i]));
            }
            // Incremented once per sample after all lines are updated, so every line shares the
            // same x value for that sample.
            entryCount++;

            lineChart.notifyDataSetChanged();
            lineChart.moveViewToX(entryCount); // maintain the same number of visible data

        }
    }

    /**
     * Affects only the time labels; the window width was fixed at construction.
     */
    public void setVisualizationFreq(int visualizationFreq){
        this.visualizationFreq = visualizationFreq;
    }

    private String getTimeString(long mills) {
        // Hours are dropped. For example, 125340 ms gives 02:05.340 and 2005 ms 00:02.005.
        return String.format("%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toMinutes(mills) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mills)),
                TimeUnit.MILLISECONDS.toSeconds(mills) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mills)),
                TimeUnit.MILLISECONDS.toMillis(mills) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(mills)));
    }

    /**
     * Counts entries equal to 1; any other value counts as disabled.
     */
    private int getBITalinoActiveChannels(int[] bitalinoChannelsEnableState) {
        int activeChannels = 0;

        for (int i = 0; i < bitalinoChannelsEnableState.length; i++) {
            if (bitalinoChannelsEnableState[i] == 1) {
                activeChannels++;
            }
        }

        return activeChannels;
    }

    public void setColors(){
        // Resource ids, resolved to colors when each line is created; line i uses colors[i].
        this.colors = new int[]{R.color.graph_dark_blue, R.color.graph_red, R.color.graph_dark_green, R.color.graph_black};
    }

    /**
     * Changes autoscale settings.
     */
    public void changeAutoZoomSettings() {
        // Toggles autoscale. Turning it off restores the sensor's fixed range, and turning it on
        // clears the fixed bounds. A sensor without a defined range has no fixed range to restore,
        // so it stays on autoscale.
        if (Float.isNaN(yAxisMin) || Float.isNaN(yAxisMax))
            return;
        lineChart.setAutoScaleMinMaxEnabled(!lineChart.isAutoScaleMinMaxEnabled());

        if(!lineChart.isAutoScaleMinMaxEnabled()) {
            leftAxis.setAxisMinimum(yAxisMin);
            leftAxis.setAxisMaximum(yAxisMax);
        } else {
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
        }
    }

}
