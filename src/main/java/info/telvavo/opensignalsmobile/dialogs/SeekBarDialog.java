/*
 * Builds a dialog for choosing a device's sampling rate, visualization rate or frequency divisor
 * with a SeekBar, plus a label showing the resulting value. Tapping the label opens a second
 * dialog for typing a number, which is rounded or clamped and written back into the seek bar. The
 * seek bar listener, the typed-value dialog and the positive button share state through two
 * one-element arrays holding the current progress and value. The positive button reports that
 * value to the callback, and the returned dialog still has to be shown by the caller.
 */
package info.telvavo.opensignalsmobile.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;

/**
 * Class that defines an {@link AlertDialog} with a {@link SeekBar} and an editable {@link EditText}.
 */
public class SeekBarDialog {

    /**
     * Available config options.
     */
    public enum SeekBarOption {
        /**
         * The option picks the seek bar range, the label format and the dialog texts. Anything
         * that is neither SAMPLING_RATE nor FREQUENCY_DIVISOR is handled as the visualization
         * rate.
         */
        SAMPLING_RATE,
        VISUALIZATION_RATE,
        FREQUENCY_DIVISOR
    }

    /**
     * Callback to be called when changes in the {@link SeekBar} are done.
     */
    public interface OnSeekBarValueChanged {
        /**
         * Seek bar changes callback.
         *
         * @param seekBarOption {@link SeekBarOption}.
         * @param value         New value to be set.
         */
        void onSeekBarValueChanged(SeekBarOption seekBarOption, int value);
    }

    /**
     * Save the Bitalino frequency options to match them with the {@link SeekBar} progress.
     */
    private static final int[] bitalinoFrequencyOptions = new int[]{
            1, 10, 100, 1000
    };

    /**
     * Progress and value differ only for Bitalino sampling rates, where progress is an index into
     * bitalinoFrequencyOptions. For every other case, progress equals the value, except that
     * progress 0 stands for value 1.
     */
    public static AlertDialog createSeekBarDialog(Activity activity, SeekBarOption seekBarOption, Device device, final OnSeekBarValueChanged onSeekBarValueChanged) {

        // One-element arrays let the anonymous listeners below change values captured from this
        // method, which plain local variables would not allow.
        final int[] currentProgress = new int[]{0};
        final int[] currentValue = new int[]{0};
        // The default of 100 stays for Android sampling rates, and for visualization rates when
        // the sampling rate is at least 100.
        int maxValue = 100;

        // Calculate max possible value for each option.
        if (seekBarOption.equals(SeekBarOption.SAMPLING_RATE)) {
            if (device instanceof BitalinoDevice) {
                // These are index maxima: BLE allows the indices for 1, 10 and 100 Hz, while other
                // links also allow 1000 Hz.
                maxValue = device.getCommunication().equals(TypeOfCommunication.BLE) ? 2 : 3;

                if (device.getCommunication().equals(TypeOfCommunication.BLE)) {
                    // Any rate other than 1 or 10 maps to index 2 on BLE. For example, 1000
                    // becomes index 2, which is 100 Hz.
                    currentProgress[0] = device.getSamplingRate() == 1 ? 0 : device.getSamplingRate() == 10 ? 1 : 2;
                } else {
                    // Any rate other than 1, 10 or 100 maps to index 3, which is 1000 Hz.
                    currentProgress[0] = device.getSamplingRate() == 1 ? 0 : device.getSamplingRate() == 10 ? 1 : device.getSamplingRate() == 100 ? 2 : 3;
                }

            } else if (device instanceof AndroidDevice) {
                currentProgress[0] = device.getSamplingRate();
            } else {
                // Other devices take their upper limit from DeviceProperties for their PLUX device
                // type.
                maxValue = DeviceProperties.getByPLUXDevice(device.getPluxDevice()).getMaxSampleRate();
                currentProgress[0] = device.getSamplingRate();
            }
            // The value is the raw rate in Hz even for Bitalino, where the progress is an index.
            currentValue[0] = device.getSamplingRate();
        } else if (seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR)) {
            // The divisor can go up to the sampling rate. The casts below need the device to be a
            // BiosignalsDevice, or a ClassCastException is thrown.
            maxValue = device.getSamplingRate();
            currentProgress[0] = ((BiosignalsDevice) device).getFrequencyDivisor();
            currentValue[0] = ((BiosignalsDevice) device).getFrequencyDivisor();
        } else {
            // The visualization rate is capped by a sampling rate below 100. For example, a rate
            // of 50 gives a maximum of 50, while a rate of 1000 keeps the maximum at 100.
            if (device.getSamplingRate() < 100) {
                maxValue = device.getSamplingRate();
            }
            currentProgress[0] = device.getVisualizationRate();
            currentValue[0] = device.getVisualizationRate();
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final SeekBar seek = new SeekBar(activity);
        seek.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        // The maximum is set before the progress so the starting progress is not clipped to the
        // SeekBar's default maximum.
        seek.setMax(maxValue);
        seek.setProgress(currentProgress[0]);
        seek.setKeyProgressIncrement(1);

        final TextView seekBarProgress = new TextView(activity);
        seekBarProgress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        seekBarProgress.setGravity(Gravity.CENTER);
        // The divisor is shown as a plain number, and the rates are shown through the frequency
        // format string.
        seekBarProgress.setText(seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR) ? String.valueOf(currentValue[0]) : activity.getString(R.string.set_device_preferences_frequency, currentValue[0]));

        // This copy exists because maxValue is reassigned and so cannot be captured by the
        // listener below.
        final int finalMaxValue = maxValue;
        seekBarProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                final EditText editText = new EditText(activity);
                editText.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                editText.setGravity(Gravity.CENTER);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Bitalino sampling rate progress is an index, which is turned back into Hz for
                // the prefilled text. The index never exceeds 3, so it stays inside the four-entry
                // array.
                if (device instanceof BitalinoDevice && seekBarOption.equals(SeekBarOption.SAMPLING_RATE)) {
                    // Set Bitalino frequency, converting the progress index to a frequency.
                    editText.setText(String.valueOf(bitalinoFrequencyOptions[seek.getProgress()]));
                } else {
                    editText.setText(String.valueOf(seek.getProgress()));
                }

                alertDialogBuilder.setMessage(seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR) ? R.string.set_device_seek_bar_dialog_text_message_divisor : R.string.set_device_seek_bar_dialog_text_message_rate);
                alertDialogBuilder.setView(editText);

                alertDialogBuilder.setPositiveButton(R.string.set_device_seek_bar_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        // Empty input changes nothing, but the keyboard is still hidden and the
                        // dialog is still closed.
                        if (!editText.getText().toString().isEmpty()) {
                            int newProgress;
                            int newValue;
                            try {
                                newValue = Integer.parseInt(editText.getText().toString());
                            } catch (NumberFormatException exception) {
                                // Only digits can be typed, so a number too long for an int is
                                // above every maximum and is clamped below.
                                newValue = Integer.MAX_VALUE;
                            }

                            // Set the editable value.
                            if (newValue > 1) {
                                // Only values above 1 reach this branch. 0 and 1 go to the else
                                // branch at the end.
                                if (device instanceof BitalinoDevice && seekBarOption.equals(SeekBarOption.SAMPLING_RATE)) {
                                    // Calculate the seek bar progress using the Bitalino frequency options, rounding up to the next option.
                                    if (newValue <= 10) {
                                        newValue = 10;
                                        newProgress = 1;
                                    } else if (newValue <= 100 || device.getCommunication().equals(TypeOfCommunication.BLE)) {
                                        newValue = 100;
                                        newProgress = 2;
                                    } else {
                                        newValue = 1000;
                                        newProgress = 3;
                                    }
                                } else {
                                    // Progress equals the value, capped at the seek bar maximum.
                                    // For example, 5000 with a maximum of 100 becomes 100 for
                                    // both.
                                    newProgress = newValue;
                                    if (newValue > finalMaxValue) {
                                        newProgress = finalMaxValue;
                                        newValue = finalMaxValue;
                                    }
                                }
                            } else {
                                // 0 and 1 both become value 1 at progress 0, which matches how the
                                // seek bar listener maps progress 0.
                                newValue = 1;
                                newProgress = 0;
                            }

                            // The shared state is updated here so that the positive button of the
                            // outer dialog reports the typed value.
                            currentProgress[0] = newProgress;
                            currentValue[0] = newValue;

                            // If this changes the progress, onProgressChanged runs and derives the
                            // same value from it, so the shared state stays consistent.
                            seek.setProgress(newProgress);
                            seekBarProgress.setText(seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR) ? String.valueOf(newValue) : activity.getString(R.string.set_device_preferences_frequency, newValue));
                        }

                        // Hide the soft keyboard.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                        dialog.dismiss();
                    }
                });
                // The typed-value dialog can only be closed with its positive button.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }
        });

        // The seek bar is placed above the clickable value label.
        linearLayout.addView(seek);
        linearLayout.addView(seekBarProgress);

        if (seekBarOption.equals(SeekBarOption.SAMPLING_RATE)) {
            alertDialogBuilder.setTitle(R.string.set_device_preferences_sampling_rate);
            alertDialogBuilder.setMessage(R.string.set_device_seek_bar_dialog_sampling_rate_message);
        } else if (seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR)) {
            alertDialogBuilder.setTitle(R.string.set_device_preferences_frequency_divisor);
            alertDialogBuilder.setMessage(R.string.set_device_seek_bar_dialog_frequency_divisor_message);
        } else {
            alertDialogBuilder.setTitle(R.string.set_device_preferences_visualization_rate);
            alertDialogBuilder.setMessage(R.string.set_device_seek_bar_dialog_visualization_rate_message);
        }

        alertDialogBuilder.setView(linearLayout);

        // Each progress change, by the user or by code, recomputes the value and updates the
        // label.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                int value;
                // Just change the view and save the seek bar progress to a variable.
                if (device instanceof BitalinoDevice && seekBarOption.equals(SeekBarOption.SAMPLING_RATE)) {
                    // Calculate Bitalino frequency, converting the progress index to a frequency.
                    value = bitalinoFrequencyOptions[progress];
                } else {
                    // Prevent 0 value frequency or visualization rate.
                    value = progress == 0 ? 1 : progress;
                }

                // Both shared values are stored so the positive button reports what the label
                // shows.
                currentProgress[0] = progress;
                currentValue[0] = value;

                seekBarProgress.setText(seekBarOption.equals(SeekBarOption.FREQUENCY_DIVISOR) ? String.valueOf(value) :
                        activity.getString(R.string.set_device_preferences_frequency, value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        // The value is reported only if a callback was given. The dialog is closed in either case.
        alertDialogBuilder.setPositiveButton(R.string.set_device_seek_bar_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                if (onSeekBarValueChanged != null) {
                    onSeekBarValueChanged.onSeekBarValueChanged(seekBarOption, currentValue[0]);
                }
                dialog.dismiss();
                dialog.cancel();
            }
        });
        // Back presses and outside touches do not close the dialog, and there is no negative
        // button, so this positive button is the only way out.
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }
}
