/*
 * Shows one screen fragment at a time in R.id.view_pager and builds the toolbar menu from which
 * screen is shown and what that screen reports. Fragments call enableScan or the setShow...
 * setters. Each setter stores one flag and invalidates the menu, so onCreateOptionsMenu recomputes
 * every item's visibility. onOptionsItemSelected casts the current fragment to the type its item
 * is visible for and calls it. onBackPressed maps currentFragmentId to the screen one level up.
 * The view model holds the FAQ and the selected device for the fragments. On creation, an app
 * version check starts, and its result comes back through onVersionChecked or
 * onVersionCheckFailed.
 */
package info.telvavo.opensignalsmobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.OpenSignalsBaseActivity;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.fragments.DataLoggerAcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.DataLoggerConfigFragment;
import info.telvavo.opensignalsmobile.fragments.ScanFragment;
import info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.FAQObject;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.utils.version.AppUpdater;
import info.telvavo.opensignalsmobile.utils.version.OnAppUpdaterFinished;
import info.telvavo.opensignalsmobile.viewmodel.OpenSignalsViewModel;
import info.telvavo.opensignalsmobile.viewmodel.OpenSignalsViewModelFactory;

import java.io.IOException;

import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.ACQUISITION_FRAGMENT;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.DATA_LOGGER_ACQUISITION_FRAGMENT;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.DATA_LOGGER_CONFIG_FRAGMENT;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.SCAN_FRAGMENT;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.SET_DEVICE_FRAGMENT;
import static info.telvavo.opensignalsmobile.fragments.base.FragmentFactory.WELCOME_FRAGMENT;

/**
 * The launcher: hosts each FragmentFactory screen in R.id.view_pager and leads to every job from
 * its toolbar menu. The screens' own actions (scan, start, stop...) show on the screens that have
 * them, as the fragments report their state through enableScan and the setShow... methods.
 */
public class MainActivity extends OpenSignalsBaseActivity implements OnAppUpdaterFinished {

    /**
     * The view model is scoped to this activity, so the fragments obtain the same instance, and it
     * outlives a configuration change.
     */
    private OpenSignalsViewModel viewModel;
    /**
     * The menu and the back navigation both read this value, so it must always match the fragment
     * placed by showFragment.
     */
    private int currentFragmentId = WELCOME_FRAGMENT;

    private boolean isScanning = false;
    private boolean showAddDeviceOption = false;
    private boolean showStartOption = false;
    private boolean showInternalSensorsOption = false;
    /**
     * Starts as true. Unlike the other flags, showFragment does not reset it, so a value set by
     * one screen carries over to the next.
     */
    private boolean enableInternalSensors = true;
    private boolean showStopOption = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this, new OpenSignalsViewModelFactory()).get(OpenSignalsViewModel.class);
        // The FAQ loads once per view model, and a recreated activity reuses it. On IOException it
        // stays null, and the app goes on without it.
        if (viewModel.getFAQ() == null) {
            try {
                viewModel.setFAQ(FAQObject.load(this));
            } catch (IOException e) {
                Logger.e(TAG, "FAQ not loaded", e);
            }
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These progress views are fields of the base activity, so they must be looked up after
        // setContentView.
        progressLinearLayout = findViewById(R.id.progress_linear_layout);
        progressMessage = findViewById(R.id.progress_bar_message);

        // Only on first creation. After a recreation, the fragment manager restores the fragment
        // that was shown.
        if (savedInstanceState == null) {
            resumeFragment(WELCOME_FRAGMENT);
        }

        // The onboarding opens on every launch for as long as the stored preference stays true.
        if (SharedPreferencesManager.getInstance().getStartOnBoarding()) {
            startActivity(new Intent(this, OnBoardingActivity.class));
        }

        // This activity is the OnAppUpdaterFinished listener, so the result of the check returns
        // to onVersionChecked or to onVersionCheckFailed.
        new AppUpdater(this).checkAppVersion(this, R.xml.remote_config_defaults);
    }

    /**
     * FragmentFactory builds a new instance each time, so a screen keeps nothing from an earlier
     * visit.
     */
    public void resumeFragment(int fragmentId) {
        showFragment(fragmentId, new FragmentFactory().getFragment(fragmentId));
    }

    public void resumeFragment(int fragmentId, Device device) {
        showFragment(fragmentId, new FragmentFactory().getFragment(fragmentId, device));
    }

    private void showFragment(int fragmentId, Fragment fragment) {
        // The fragment ids and the screen's options are kept before the menu is rebuilt.
        currentFragmentId = fragmentId;
        isScanning = false;
        // Every option flag except enableInternalSensors is cleared. A new screen therefore shows
        // only its fixed items until its fragment calls the setters.
        showAddDeviceOption = showStartOption = showInternalSensorsOption = showStopOption = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.view_pager, fragment).commit();
        // Rebuilds the menu through onCreateOptionsMenu with the new screen id and the cleared
        // flags.
        invalidateOptionsMenu();
    }

    public void enableScan(boolean scanning) {
        isScanning = scanning;
        invalidateOptionsMenu();
    }

    public void setShowAddDeviceOption(boolean show) {
        showAddDeviceOption = show;
        invalidateOptionsMenu();
    }

    public void setShowStartOption(boolean show) {
        showStartOption = show;
        invalidateOptionsMenu();
    }

    public void setShowInternalSensorsOption(boolean show) {
        showInternalSensorsOption = show;
        invalidateOptionsMenu();
    }

    public void setEnableInternalSensors(boolean enable) {
        enableInternalSensors = enable;
        invalidateOptionsMenu();
    }

    public void setShowStopOption(boolean show) {
        showStopOption = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Example: on the scan screen with isScanning false, scan shows and stop-scan is hidden.
        // On the data logger configuration screen with showStopOption true, stop-scan shows.
        boolean scanScreen = currentFragmentId == SCAN_FRAGMENT;
        boolean setDeviceScreen = currentFragmentId == SET_DEVICE_FRAGMENT;
        boolean dataLoggerScreen = currentFragmentId == DATA_LOGGER_CONFIG_FRAGMENT;
        Device selectedDevice = viewModel.getSelectedDevice();

        menu.findItem(R.id.action_scan).setVisible(scanScreen && !isScanning);
        // && binds tighter than ||, so each screen's condition stands as its own alternative.
        menu.findItem(R.id.action_stop_scan).setVisible(scanScreen && isScanning || dataLoggerScreen && showStopOption);
        menu.findItem(R.id.action_start).setVisible(setDeviceScreen || dataLoggerScreen && showStartOption);
        // Hidden when no device is selected and when the selected device is the phone's own
        // sensors.
        menu.findItem(R.id.action_default_config).setVisible(setDeviceScreen && selectedDevice != null
                && !selectedDevice.getPluxDevice().equals(PLUXDevices.ANDROID));
        menu.findItem(R.id.action_stop).setVisible(currentFragmentId == ACQUISITION_FRAGMENT
                || currentFragmentId == DATA_LOGGER_ACQUISITION_FRAGMENT);
        menu.findItem(R.id.action_add_device).setVisible(dataLoggerScreen && showAddDeviceOption);
        // The item can be visible but disabled when a fragment sets enableInternalSensors to
        // false.
        menu.findItem(R.id.action_internal_sensors).setVisible(dataLoggerScreen && showInternalSensorsOption)
                .setEnabled(enableInternalSensors);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch casts this fragment to the type its item is visible for in
        // onCreateOptionsMenu. The casts hold only while those visibility rules and the screens
        // stay in step.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.view_pager);
        int id = item.getItemId();

        if (id == R.id.action_scan) {
            ((ScanFragment) fragment).scanDevices(true);
        } else if (id == R.id.action_stop_scan) {
            // Stop-scan shows only on the scan and data logger configuration screens, so anything
            // that is not a ScanFragment is taken as the data logger's.
            if (fragment instanceof ScanFragment) {
                ((ScanFragment) fragment).stopBthScan();
            } else {
                ((DataLoggerConfigFragment) fragment).stopBthScan();
            }
        } else if (id == R.id.action_start) {
            // Start shows only on the device configuration and data logger configuration screens.
            if (fragment instanceof SetDeviceFragment) {
                ((SetDeviceFragment) fragment).startAcquisition();
            } else {
                ((DataLoggerConfigFragment) fragment).startAcquisition();
            }
        } else if (id == R.id.action_default_config) {
            ((SetDeviceFragment) fragment).setDefaultConfig();
        } else if (id == R.id.action_stop) {
            // Stop shows only on the two acquisition screens.
            stopAcquisition(fragment);
        } else if (id == R.id.action_add_device) {
            ((DataLoggerConfigFragment) fragment).startAddDeviceWorkflow();
        } else if (id == R.id.action_internal_sensors) {
            ((DataLoggerConfigFragment) fragment).addInternalSensors(createInternalSensorsDevice());
        } else if (id == R.id.action_go_scan) {
            resumeFragment(SCAN_FRAGMENT);
        } else if (id == R.id.action_go_internal_sensors) {
            // The phone's sensors become the selected device before their screen opens, so the
            // back press and the default-config check see them there.
            Device internalSensors = createInternalSensorsDevice();
            viewModel.setSelectedDevice(internalSensors);
            resumeFragment(SET_DEVICE_FRAGMENT, internalSensors);
        } else if (id == R.id.action_go_data_logger) {
            resumeFragment(DATA_LOGGER_CONFIG_FRAGMENT);
        } else if (id == R.id.action_help) {
            resumeFragment(FragmentFactory.HELP_FRAGMENT);
        } else if (id == R.id.action_about) {
            resumeFragment(FragmentFactory.ABOUT_FRAGMENT);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Any other item, such as the home button, goes to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops the acquisition shown (its save dialog stays up) and goes back to its configuration.
     */
    private void stopAcquisition(Fragment fragment) {
        // The two acquisition screens return to different places: a single device's screen returns
        // to its configuration, and the data logger's returns to its list.
        if (fragment instanceof AcquisitionFragment) {
            ((AcquisitionFragment) fragment).finishAcquisition();
            // The selected device in the view model rebuilds the configuration screen that the
            // acquisition came from.
            resumeFragment(SET_DEVICE_FRAGMENT, viewModel.getSelectedDevice());
        } else {
            ((DataLoggerAcquisitionFragment) fragment).finishAcquisition();
            resumeFragment(DATA_LOGGER_CONFIG_FRAGMENT);
        }
    }

    /**
     * The phone's own sensors as a device; its address is the label the data logger keeps it by.
     */
    private Device createInternalSensorsDevice() {
        String internalSensors = getString(R.string.menu_internal_sensors);
        // A new object is built on each call, so the menu's two internal sensors actions never
        // share one instance. TypeOfCommunication.UNKNOWN is given, since no transport from the
        // factory is used.
        return new AndroidDevice(PLUXDevices.ANDROID, internalSensors, internalSensors, TypeOfCommunication.UNKNOWN);
    }

    /**
     * Back goes up one screen level: acquisition to its configuration, a device's configuration to
     * the scan (or the start, for the phone), the data logger's acquisition to its list, every
     * other screen to the start, and the start leaves the app.
     */
    @Override
    public void onBackPressed() {
        // Example: back on SET_DEVICE_FRAGMENT with an AndroidDevice selected goes to
        // WELCOME_FRAGMENT, and with a Bluetooth device selected it goes to SCAN_FRAGMENT.
        switch (currentFragmentId) {
            case WELCOME_FRAGMENT:
                // On the start screen, the default back behaviour runs, which finishes the
                // activity.
                super.onBackPressed();
                break;
            case ACQUISITION_FRAGMENT:
                resumeFragment(SET_DEVICE_FRAGMENT, viewModel.getSelectedDevice());
                break;
            case SET_DEVICE_FRAGMENT:
                resumeFragment(viewModel.getSelectedDevice() instanceof AndroidDevice ? WELCOME_FRAGMENT : SCAN_FRAGMENT);
                break;
            case DATA_LOGGER_ACQUISITION_FRAGMENT:
                resumeFragment(DATA_LOGGER_CONFIG_FRAGMENT);
                break;
            default:
                resumeFragment(WELCOME_FRAGMENT);
        }
    }

    /**
     * Offers the store page when a newer version exists; a forced update cannot be dismissed.
     */
    @Override
    public void onVersionChecked(boolean updateAvailable, boolean forceUpdate) {
        // The result can arrive after the activity has started to finish, and a dialog must not be
        // shown on a closing window.
        if (!updateAvailable || isFinishing()) {
            return;
        }
        // The positive listener is null here, which would dismiss the dialog on click. The real
        // listener is set after show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_dialog_title)
                .setMessage(forceUpdate ? R.string.update_dialog_force_message : R.string.update_dialog_message)
                .setCancelable(!forceUpdate)
                .setPositiveButton(R.string.update_dialog_update_button, null);
        // A forced update has no later button, and setCancelable(false) also blocks back and
        // outside taps.
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.update_dialog_later_button, null);
        }
        AlertDialog dialog = builder.show();
        // getButton returns the button only once the dialog has been shown.
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Set after show, so that the button opens the store without closing a forced dialog.
        update.setOnClickListener(v -> {
            AppUpdater.openGooglePlay(this);
            // A forced dialog stays open, so it is still there when the user comes back from the
            // store.
            if (!forceUpdate) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onVersionCheckFailed(int daysDifference) {
        // A failed check is only logged, and no dialog is shown.
        Logger.d(TAG, "version check failed; last check " + daysDifference + " days ago");
    }
}
