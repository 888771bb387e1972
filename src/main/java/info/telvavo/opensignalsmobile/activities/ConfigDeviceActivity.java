/*
 * Hosts the device configuration screen. It takes the Device passed in the launching Intent under
 * ARGUMENT_DEVICE, stores it in the shared OpenSignalsViewModel with visualization turned off, and
 * shows the set-device fragment in the view_pager container. Fragments are swapped through
 * resumeFragment, which records the fragment id and rebuilds the options menu, so the
 * default-config action appears only for the set-device fragment of non-Android devices. Back and
 * the up arrow return RESULT_CANCELED. The update action returns RESULT_OK with the view model's
 * current device under the same extra key, so fragment edits must reach the view model to be
 * returned.
 */
package info.telvavo.opensignalsmobile.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.OpenSignalsBaseActivity;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.viewmodel.OpenSignalsViewModel;
import info.telvavo.opensignalsmobile.viewmodel.OpenSignalsViewModelFactory;

/**
 * Activity used as a navigator
 */
public class ConfigDeviceActivity extends OpenSignalsBaseActivity {


    /**
     * Extra key used both for the device read from the launching Intent and for the device put
     * into the result Intent.
     */
    public static final String ARGUMENT_DEVICE = "info.telvavo.opensignalsmobile.activities.ConfigDeviceActivity.ARGUMENT_DEVICE";
    /**
     * Id of the fragment last passed to resumeFragment; the menu reads it when it is rebuilt to
     * decide which actions are visible.
     */
    private int lastFragmentId = 0;
    /**
     * Shared view model holding the selected device that fragments edit and that the update action
     * returns.
     */
    private OpenSignalsViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the launching Intent carries no device extra.
        Device selectedDevice = null;
        if (getIntent().hasExtra(ARGUMENT_DEVICE)) {
            selectedDevice = getIntent().getParcelableExtra(ARGUMENT_DEVICE);
        }
        Logger.d(TAG, "selectedDevice: " + new Gson().toJson(selectedDevice));

        // Tablets are locked to landscape and phones to portrait, chosen by the isTablet boolean
        // resource.
        setRequestedOrientation(getResources().getBoolean(R.bool.isTablet)
                ?   ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                :   ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Assigned before the menu is ever created, because updateMenuAfterFragmentResumes reads
        // the selected device from it.
        viewModel = ViewModelProviders.of(this, new OpenSignalsViewModelFactory()).get(OpenSignalsViewModel.class);
        viewModel.setSelectedDevice(selectedDevice);
        // Disable visualization in the shared viewModel.
        viewModel.setVisualizationEnabled(false);

        setContentView(R.layout.activity_config_device);

        // Keep screen on while in Config Device Activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // With the home-as-up arrow shown, taps on it reach onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize variables used to show feedback messages.
        progressLinearLayout = findViewById(R.id.progress_linear_layout);
        // These feedback views are fields inherited from the base activity.
        progressMessage = findViewById(R.id.progress_bar_message);

        // Display fragment.
        resumeFragment(FragmentFactory.SET_DEVICE_FRAGMENT, selectedDevice);
    }

    @Override
    public void onBackPressed() {
        // Leaving with back returns no data, so any edit to the device is dropped for the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_device, menu);
        // Because resumeFragment calls invalidateOptionsMenu, this runs again after each fragment
        // swap with the new lastFragmentId.
        updateMenuAfterFragmentResumes(menu, lastFragmentId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {

            case android.R.id.home:
                // If back button is pressed return result canceled to parent activity.
                setResult(RESULT_CANCELED);
                finish();
                // Uses break rather than return, so after finishing the home case still goes on to
                // the base implementation.
                break;

            case R.id.action_default_config:
                // The default-config action only acts when the fragment now in view_pager is a
                // SetDeviceFragment; otherwise it just logs an error, yet the event is still
                // consumed.
                if (getSupportFragmentManager().findFragmentById(R.id.view_pager) instanceof SetDeviceFragment) {
                    // Set Device Default settings.
                    SetDeviceFragment setDeviceFragment = (SetDeviceFragment) getSupportFragmentManager().findFragmentById(R.id.view_pager);
                    setDeviceFragment.setDefaultConfig();
                } else {
                    Logger.e(TAG, "not allowed");
                }
                return true;

            case R.id.action_update_device:
                Intent data = new Intent();
                // Returns whatever device the view model holds now, including changes made by the
                // fragments.
                data.putExtra(ARGUMENT_DEVICE, viewModel.getSelectedDevice());
                setResult(RESULT_OK, data);
                finish();
                return true;

            default:
                // Unknown items are logged and then handed to the base implementation.
                Logger.e(TAG, "Unknown button");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method used to pass to the next fragment.
     *
     * @param nextFragment   Id of the next fragment.
     * @param selectedDevice Device to send to the next fragment.
     */
    public void resumeFragment(int nextFragment, Device selectedDevice) {
        // Recorded before the menu is invalidated so the rebuilt menu sees the new fragment id.
        lastFragmentId = nextFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new FragmentFactory().getFragment(nextFragment, selectedDevice);
        // replace drops any fragment already in view_pager, so only one fragment is shown at a
        // time.
        fragmentTransaction.replace(R.id.view_pager, fragment);
        fragmentTransaction.commit();
        // Forces onCreateOptionsMenu to run again so action visibility follows the new fragment.
        invalidateOptionsMenu();
    }

    private void updateMenuAfterFragmentResumes(Menu menu, int fragmentId) {
        // For example, a BITALINO device on SET_DEVICE_FRAGMENT shows the default-config action,
        // while an ANDROID device on the same fragment hides it; any other fragment id hides it
        // too.
        boolean isAndroidDevice = viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.ANDROID);
        boolean isVisibleDefaultConfigButton = fragmentId == FragmentFactory.SET_DEVICE_FRAGMENT && !isAndroidDevice;
        menu.findItem(R.id.action_default_config).setVisible(isVisibleDefaultConfigButton);
    }

}
