/*
 * Maps integer screen ids to new fragment instances so navigation code can ask for a screen by
 * number. The one-argument form covers screens that need no device; the two-argument form picks
 * the setup or acquisition fragment by the runtime type of the given Device. Every call returns a
 * fresh instance, and an id a method does not handle falls back to the welcome screen.
 */
package info.telvavo.opensignalsmobile.fragments.base;

import info.telvavo.opensignalsmobile.fragments.AboutFragment;
import info.telvavo.opensignalsmobile.fragments.AndroidSensorsAcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.BITalinoAcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.BiosignalsAcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.DataLoggerAcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.DataLoggerConfigFragment;
import info.telvavo.opensignalsmobile.fragments.HelpFragment;
import info.telvavo.opensignalsmobile.fragments.ScanFragment;
import info.telvavo.opensignalsmobile.fragments.SetAndroidSensorsFragment;
import info.telvavo.opensignalsmobile.fragments.SetBITalinoDeviceFragment;
import info.telvavo.opensignalsmobile.fragments.SetBiosignalsDeviceFragment;
import info.telvavo.opensignalsmobile.fragments.WelcomeFragment;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;

public class FragmentFactory {

    /**
     * Both getFragment forms share these ids, but SET_DEVICE_FRAGMENT and ACQUISITION_FRAGMENT
     * only resolve in the form that takes a Device.
     */
    public static final int WELCOME_FRAGMENT = 0;
    public static final int SCAN_FRAGMENT = 1;
    public static final int SET_DEVICE_FRAGMENT = 2;
    public static final int ACQUISITION_FRAGMENT = 3;
    public static final int HELP_FRAGMENT = 4;
    public static final int ABOUT_FRAGMENT = 5;
    public static final int DATA_LOGGER_CONFIG_FRAGMENT = 6;
    public static final int DATA_LOGGER_ACQUISITION_FRAGMENT = 7;
    private final String TAG = this.getClass().getSimpleName();

    public FragmentBase getFragment(int fragmentId) {

        switch (fragmentId) {

            case WELCOME_FRAGMENT:
                return new WelcomeFragment();
            case SCAN_FRAGMENT:
                return new ScanFragment();
            case HELP_FRAGMENT:
                return new HelpFragment();
            case ABOUT_FRAGMENT:
                return new AboutFragment();
            case DATA_LOGGER_CONFIG_FRAGMENT:
                return new DataLoggerConfigFragment();
            case DATA_LOGGER_ACQUISITION_FRAGMENT:
                return new DataLoggerAcquisitionFragment();
            // Ids this form does not handle, including SET_DEVICE_FRAGMENT and
            // ACQUISITION_FRAGMENT, are logged as unknown and give the welcome screen rather than
            // null.
            default:Logger.e(TAG, "unknown fragment");
                return new WelcomeFragment();
        }
    }

    public FragmentBase getFragment(int fragmentId, Device device) {
        switch (fragmentId) {

            case SET_DEVICE_FRAGMENT:
                // Type checks run in order; a Device that is neither BitalinoDevice nor
                // AndroidDevice, null included since instanceof fails on null, gets
                // SetBiosignalsDeviceFragment.
                if (device instanceof BitalinoDevice) {
                    return new SetBITalinoDeviceFragment();
                } else if (device instanceof AndroidDevice) {
                    return new SetAndroidSensorsFragment();
                } else {
                    return new SetBiosignalsDeviceFragment();
                }
            case ACQUISITION_FRAGMENT:
                if (device instanceof BitalinoDevice) {
                    return new BITalinoAcquisitionFragment();
                } else if (device instanceof AndroidDevice) {
                    return new AndroidSensorsAcquisitionFragment();
                }
                // Same fallback as the setup case: any other device type, or null, gets
                // BiosignalsAcquisitionFragment.
                return new BiosignalsAcquisitionFragment();

            // Device-free ids passed to this form land here and give the welcome screen without
            // logging.
            default:
                return new WelcomeFragment();
        }
    }
}
