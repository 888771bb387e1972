/*
 * Checks how SetBiosignalsDeviceFragment shows the frequency divisor and visualization rate of a
 * BLE device picked from a scan. The visualization rate is the sampling rate divided by the
 * divisor, and the divisor can be no larger than the sampling rate. Values are changed either by
 * calling onSeekBarValueChanged on the fragment directly or by typing a number through the divisor
 * dialog.
 */
package info.telvavo.opensignalsmobile.fragments;

import static info.telvavo.opensignalsmobile.UiFlow.chooseScannedDevice;
import static info.telvavo.opensignalsmobile.UiFlow.find;
import static info.telvavo.opensignalsmobile.UiFlow.idle;
import static info.telvavo.opensignalsmobile.UiFlow.screen;
import static info.telvavo.opensignalsmobile.UiFlow.select;
import static info.telvavo.opensignalsmobile.UiFlow.startMain;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.dialogs.SeekBarDialog.SeekBarOption;
import info.telvavo.standins.BiosignalspluxBleStandIn;
import info.telvavo.standins.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A muscleBAN's visualization rate is its sampling rate divided by its frequency divisor, at most
 * 100 Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class MuscleBanSettingsTest {

    /**
     * The installed device answers to this address, and chooseScannedDevice picks it by the same
     * address.
     */
    private static final String MAC = "00:07:80:0F:30:C4";

    @Test
    public void visualizationRateFollowsTheNewSamplingRateAndStaysCapped() throws Exception {
        StandIns.install(new BiosignalspluxBleStandIn(MAC, "muscleBAN BE Plux"));
        MainActivity main = startMain();
        chooseScannedDevice(main, MAC);
        SetBiosignalsDeviceFragment settings = (SetBiosignalsDeviceFragment) screen(main);
        assertEquals("100", text(main, R.id.frequency_divisor_text_view));
        // 10 Hz follows from a sampling rate of 1000 Hz divided by the divisor of 100.
        assertEquals("10 Hz", text(main, R.id.visualization_rate_text_view));

        main.findViewById(R.id.frequency_divisor_linear_layout).performClick();
        assertEquals(main.getString(R.string.set_device_seek_bar_dialog_frequency_divisor_message), dialogMessage());
        // Each dialog is dismissed, so the next one opened becomes the latest dialog that
        // dialogMessage reads.
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.visualization_rate_linear_layout).performClick();
        assertEquals(main.getString(R.string.set_device_seek_bar_dialog_visualization_rate_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // A sampling rate of 50 pulls the divisor of 100 down to 50, and 50 / 50 gives 1 Hz.
        settings.onSeekBarValueChanged(SeekBarOption.SAMPLING_RATE, 50);
        assertEquals("50", text(main, R.id.frequency_divisor_text_view));
        assertEquals("1 Hz", text(main, R.id.visualization_rate_text_view));

        settings.onSeekBarValueChanged(SeekBarOption.FREQUENCY_DIVISOR, 1);
        settings.onSeekBarValueChanged(SeekBarOption.SAMPLING_RATE, 1000);
        // 1000 / 1 is 1000 Hz, held at the 100 Hz cap.
        assertEquals("100 Hz", text(main, R.id.visualization_rate_text_view));

        // started with these settings, which are kept, and back to them
        select(main, R.id.action_start);
        // Going back after start shows the settings screen again, still holding divisor 1 and 100
        // Hz.
        main.onBackPressed();
        idle();
        assertEquals("1", text(main, R.id.frequency_divisor_text_view));
        assertEquals("100 Hz", text(main, R.id.visualization_rate_text_view));
    }

    @Test
    public void aTypedDivisorTooLongForANumberTakesTheHighest() throws Exception {
        StandIns.install(new BiosignalspluxBleStandIn(MAC, "muscleBAN BE Plux"));
        MainActivity main = startMain();
        chooseScannedDevice(main, MAC);
        main.findViewById(R.id.frequency_divisor_linear_layout).performClick();
        Dialog divisor = ShadowDialog.getLatestDialog();
        SeekBar seekBar = find(divisor.getWindow().getDecorView(), SeekBar.class);
        ((LinearLayout) seekBar.getParent()).getChildAt(1).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        // Twelve digits are more than an int holds.
        find(typed.getWindow().getDecorView(), EditText.class).setText("123456789012");
        // button1 is the positive button. It confirms the typed value and then, below, the divisor
        // dialog itself.
        typed.findViewById(android.R.id.button1).performClick();
        idle();
        divisor.findViewById(android.R.id.button1).performClick();
        idle();

        // the divisor can be no larger than the sampling rate of 1000 Hz
        assertEquals("1000", text(main, R.id.frequency_divisor_text_view));
        // 1000 / 1000 gives 1 Hz.
        assertEquals("1 Hz", text(main, R.id.visualization_rate_text_view));
    }


    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
