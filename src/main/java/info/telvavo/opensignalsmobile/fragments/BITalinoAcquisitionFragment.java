/*
 * Shows live BITalino acquisition with one line graph per visible analog channel, and lets the
 * user drive the two digital outputs and the PWM output. Selecting a device fills
 * visibleChannelsForData, which fixes how many graphs setDisplay builds and which frame values
 * each graph takes. Output changes are written into the selected BitalinoDevice and then sent with
 * trigger or pwm. When acquisition reports ACQUISITION_OK, a chain of half-second alarms, received
 * through alarmReceiver, resends the digital outputs and, on a BITALINO2, then the PWM value.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import info.telvavo.api.bitalino.BITalinoFrame;
import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment;
import info.telvavo.opensignalsmobile.interfaces.IClientEvaluator;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.views.LineGraphView;

import java.util.Calendar;

public class BITalinoAcquisitionFragment extends AcquisitionFragment implements IClientEvaluator {

    private static final int WAIT_TIME_HALF_OF_SECOND = 500;
    private static final int WAIT_TIME_1SECONDS = 1000;
    private static final int DIGITAL_CHANNELS_ALARM = 0;
    private static final int DEFAULT_PWM_ALARM = 1;

    private TextView pwmVTextView;
    private TextView pwmRawTextView;
    private SeekBar pwmSeekBar;

    private TextView minPwmTextView;
    private TextView maxPwmTextView;

    private RadioButton digitalInput1RadioButton;
    private RadioButton digitalInput2RadioButton;
    private RadioButton digitalOutput1RadioButton;
    private RadioButton digitalOutput2RadioButton;

    /**
     * Held as 0 or 1, the same values as the device's digital channel array, so they can be copied
     * into it directly.
     */
    private int isDigitalOutput1Enabled = 0;
    private int isDigitalOutput2Enabled = 0;

    private static final int PWM_VOLTS_OPTION = 0;
    private static final int PWM_RAW_OPTION = 1;

    /**
     * Broadcast action shared by setAlarm, cancelAlarm and the receiver's IntentFilter; ID is the
     * extra key that tells the receiver which alarm fired.
     */
    private static final String ALARM = "info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment.Alarm";
    private static final String ID = "info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment.id";

    /**
     * Lets onDestroy unregister only when onResume actually registered, because unregistering a
     * receiver that was never registered throws.
     */
    private boolean isAlarmReceiverRegistered = false;

    @Override
    public void onResume() {
        super.onResume();
        // The alarm receiver is registered only when the fragment resumes while no device is
        // connected.
        if(state.equals(States.NO_CONNECTION)){
            getActivity().registerReceiver(alarmReceiver, new IntentFilter(ALARM));
            isAlarmReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isAlarmReceiverRegistered){
            getActivity().unregisterReceiver(alarmReceiver);
            isAlarmReceiverRegistered = false;
        }
    }

    @Override
    protected void initFragment(View view) {
        super.initFragment(view);
        if(viewModel.getSelectedDevice() == null) return;
        // Visible channel indices are rebuilt only while disconnected. For example,
        // visibleChannels {1,0,1,1} puts 0, 2 and 3 into auxArray, with n = 3, so
        // visibleChannelsForData becomes {0,2,3}.
        if(state.equals(States.NO_CONNECTION)) {
            visibleChannels = viewModel.getSelectedDevice().getVisibleChannels();
            int[] auxArray = new int[visibleChannels.length];
            int i = 0, n = 0;
            for (int visible : visibleChannels) {
                if(visible == 1){
                    auxArray[n] = i;
                    n++;
                }
                i++;
            }
            visibleChannelsForData = new int[n];
            System.arraycopy(auxArray, 0, visibleChannelsForData, 0, n);
        }

        LinearLayout optionsLayout = (LinearLayout) inflater.inflate(R.layout.bitalino_acquisition_options,
                null, false);
        optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.device_acquisition_fragment_bottom_container_elements_height)));
        optionsContainerLinearLayout.addView(optionsLayout);

        digitalInput1RadioButton = view.findViewById(R.id.digital_input_1_radio_button);
        digitalInput2RadioButton = view.findViewById(R.id.digital_input_2_radio_button);
        digitalOutput1RadioButton = view.findViewById(R.id.digital_output_1_radio_button);
        digitalOutput2RadioButton = view.findViewById(R.id.digital_output_2_radio_button);

        pwmVTextView = view.findViewById(R.id.pwm_v_text_view);
        pwmRawTextView = view.findViewById(R.id.pwm_raw_text_view);

        pwmSeekBar = view.findViewById(R.id.pwm_seek_bar);

        minPwmTextView = view.findViewById(R.id.pwm_min_text_view);
        maxPwmTextView = view.findViewById(R.id.pwm_max_text_view);

        setDisplay();
    }

    @Override
    protected void setDisplay() {
        super.setDisplay();
        // Graphs are added in the order of visibleChannelsForData, and both onDataAvailable
        // methods rely on lineGraphViews keeping that same order.
        for (int channel : visibleChannelsForData) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.open_signals_graph, null, false);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            graphContainerLinearLayout.addView(layout);

            LinearLayout hiddenLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_hidden_graph_element,
                    null, false);
            hiddenLayout.setVisibility(View.GONE);
            hiddenGraphsElementsLinearLayout.addView(hiddenLayout);

            // channel + 1 turns the zero-based index into a one-based channel number, and the
            // sensor for the graph is looked up with the zero-based index.
            LineGraphView lineGraphView = new LineGraphView(layout, hiddenLayout,
                    viewModel.getSelectedDevice(), channel + 1, null,
                    viewModel.getSelectedDevice().getSensors()[channel], 10, this, R.color.graph_light_blue);

            lineGraphViews.add(lineGraphView);
            setAutoZoom((ToggleButton) layout.findViewById(R.id.auto_zoom), lineGraphView, false);
        }
        updateGraphs();
    }

    @Override
    public void finishAcquisition() {
        // Both outputs are cleared and sent while the device is still acquiring, before the base
        // class ends the acquisition.
        isDigitalOutput1Enabled = 0;
        isDigitalOutput2Enabled = 0;
        digitalOutputsChanged();
        super.finishAcquisition();
    }

    @Override
    protected void setUIElements(Device selectedDevice) {

        // The stored digital channel state seeds both the flags and the radio buttons, so the UI
        // starts out matching the device configuration.
        int[] digitalChannels = ((BitalinoDevice) selectedDevice).getDigitalChannels();

        isDigitalOutput1Enabled = digitalChannels[0];
        isDigitalOutput2Enabled = digitalChannels[1];

        digitalOutput1RadioButton.setChecked(digitalChannels[0] == 1);
        digitalOutput2RadioButton.setChecked(digitalChannels[1] == 1);
        // Clicking a checked RadioButton does not uncheck it, so each listener flips its flag,
        // sets the checked state itself, and then pushes the new outputs.
        digitalOutput1RadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDigitalOutput1Enabled==1) {
                    digitalOutput1RadioButton.setChecked(false);
                    isDigitalOutput1Enabled = 0;
                }
                else {
                    digitalOutput1RadioButton.setChecked(true);
                    isDigitalOutput1Enabled = 1;
                }
                digitalOutputsChanged();
            }
        });
        digitalOutput2RadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isDigitalOutput2Enabled==1) {
                    digitalOutput2RadioButton.setChecked(false);
                    isDigitalOutput2Enabled = 0;
                }
                else {
                    digitalOutput2RadioButton.setChecked(true);
                    isDigitalOutput2Enabled = 1;
                }
                digitalOutputsChanged();
            }
        });

        // Tapping the V or raw label only changes the range labels and colours; the seek bar and
        // the value sent are left unchanged.
        pwmVTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwmOptionChanged(PWM_VOLTS_OPTION);
            }
        });
        pwmRawTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwmOptionChanged(PWM_RAW_OPTION);
            }
        });

        pwmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // PWM is sent once, when the drag ends, using the final progress, rather than on every
            // progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((BitalinoDevice) viewModel.getSelectedDevice()).setPwmOutput(seekBar.getProgress());
                pwm(AcquisitionDevice.DEVICE1);
            }
        });

    }

    /**
     * Merges the two output flags into the device's digital channel array and sends it with
     * trigger, so every output change goes through the stored configuration first.
     */
    private void digitalOutputsChanged() {
        // A copy, so the outputs past O2 (O3 and O4 of a BITalino) keep their setting.
        int[] digitalChannels = ((BitalinoDevice) viewModel.getSelectedDevice()).getDigitalChannels().clone();
        digitalChannels[0] = isDigitalOutput1Enabled;
        digitalChannels[1] = isDigitalOutput2Enabled;
        ((BitalinoDevice) viewModel.getSelectedDevice()).setDigitalChannels(digitalChannels);
        trigger(AcquisitionDevice.DEVICE1);
    }

    private void pwmOptionChanged(int pwmOption) {
        // Volts shows the range as 0 to 3.3, and any other option shows the raw range 0 to 255.
        if(pwmOption == PWM_VOLTS_OPTION) {
            pwmVTextView.setTextColor(getResources().getColor(R.color.primaryBlue));
            pwmRawTextView.setTextColor(getResources().getColor(R.color.textGrey));
            minPwmTextView.setText("0");
            maxPwmTextView.setText("3.3");
        } else {
            pwmVTextView.setTextColor(getResources().getColor(R.color.textGrey));
            pwmRawTextView.setTextColor(getResources().getColor(R.color.primaryBlue));
            minPwmTextView.setText(String.valueOf(0));
            maxPwmTextView.setText(String.valueOf(255));
        }
    }

    @Override
    public void onDeviceStateChanged(AcquisitionDevice device, States state) {
        super.onDeviceStateChanged(device, state);
        // Outputs are sent right away, then DIGITAL_CHANNELS_ALARM resends them 500 ms later. On a
        // BITALINO2 that alarm schedules the PWM alarm, so PWM goes out about 1000 ms after
        // ACQUISITION_OK.
        if(state.equals(States.ACQUISITION_OK)) {
            trigger(device);
            setAlarm(DIGITAL_CHANNELS_ALARM, WAIT_TIME_HALF_OF_SECOND);
        }
    }

    @Override
    public void onDataAvailable(AcquisitionDevice device, Parcelable dataParcel) {
        // Parcels that are not BITalinoFrame are ignored.
        if (!(dataParcel instanceof BITalinoFrame)) { return; }

        BITalinoFrame frame = (BITalinoFrame) dataParcel;
        // Each input radio is checked when its digital value is anything other than 1.
        digitalInput1RadioButton.setChecked(!(frame.getDigital(0) == 1));
        digitalInput2RadioButton.setChecked(!(frame.getDigital(1) == 1));

        int n = 0;
        for (LineGraphView lineGraphView : lineGraphViews) {
            // Graph n shows analog value visibleChannelsForData[n]; with {0,2,3}, the third graph
            // reads frame.getAnalog()[3].
            lineGraphView.addEntryToLineChart(frame.getAnalog()[visibleChannelsForData[n]]);
            n++;
        }
    }

    @Override
    public void onDataAvailable(AcquisitionDevice device, int[] dataToBeShown, int digitalInput) {
        // In this array, indices 0 and 1 are read as the two digital inputs, and analog channel c
        // is read at index c + 4, so channel 2 is taken from dataToBeShown[6].
        digitalInput1RadioButton.setChecked(!(dataToBeShown[0] == 1));
        digitalInput2RadioButton.setChecked(!(dataToBeShown[1] == 1));
        int i = 0;
        for (int channel : visibleChannelsForData) {
            lineGraphViews.get(i).addEntryToLineChart(dataToBeShown[channel + 4]);
            i++;
        }
    }

    @Override
    public void onDeviceConfigChanged(AcquisitionDevice device, Device deviceConfig) {
        super.onDeviceConfigChanged(device, deviceConfig);
        // PWM controls are disabled and dimmed to 25% alpha for any device that is not a
        // BITALINO2.
        if(!isBITalino2()) {
            pwmVTextView.setEnabled(false);
            pwmRawTextView.setEnabled(false);
            pwmSeekBar.setEnabled(false);
            pwmSeekBar.setAlpha(0.25f);
            minPwmTextView.setEnabled(false);
            minPwmTextView.setAlpha(0.25f);
            maxPwmTextView.setEnabled(false);
            maxPwmTextView.setAlpha(0.25f);
        }
    }

    private boolean isBITalino2() {
        // Used both to lock the PWM controls and to decide whether the alarm chain goes on to send
        // PWM.
        return viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BITALINO2);
    }

    private final BroadcastReceiver alarmReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra falls back to 0, which is DIGITAL_CHANNELS_ALARM.
            int id = intent.getIntExtra(ID, 0);
            switch (id) {
                case DIGITAL_CHANNELS_ALARM:
                    digitalOutputsChanged();
                    if(isBITalino2()) setAlarm(DEFAULT_PWM_ALARM, WAIT_TIME_HALF_OF_SECOND);
                    break;
                case DEFAULT_PWM_ALARM:
                    ((BitalinoDevice) viewModel.getSelectedDevice()).setPwmOutput(pwmSeekBar.getProgress());
                    pwm(AcquisitionDevice.DEVICE1);
                    break;
                default:
                    Logger.e(TAG, "Unknown Alarm id: " + id);
                    break;
            }
        }
    };

    private void setAlarm(int id, int waitTime) {
        Intent intent = new Intent(ALARM);
        intent.putExtra(ID, id);
        // Using the alarm id as the request code keeps the two alarms' PendingIntents separate, so
        // scheduling one does not replace the other. FLAG_ONE_SHOT allows each PendingIntent to be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time, so the alarm fires at the current time in milliseconds
        // plus waitTime, for example now + 500.
        alarmManager.set(AlarmManager.RTC_WAKEUP, (Calendar.getInstance().getTimeInMillis()+ waitTime), pendingIntent);
    }

    private void cancelAlarm(int id) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM);
        // Builds the PendingIntent with the same request code and action that setAlarm uses;
        // cancel finds alarms by filter equality, and extras are not part of that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(pendingIntent);
    }
}
