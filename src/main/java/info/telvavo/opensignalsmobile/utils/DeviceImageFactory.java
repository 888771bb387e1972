package info.telvavo.opensignalsmobile.utils;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;

/**
 * Class that contains the methods that determine the correspondence between a given device and an image.
 *
 */
public class DeviceImageFactory {

    /**
     * Obtains the image resource identifier corresponding to a given PLUXDevice using schemes for dark background.
     *
     * @param pluxDevice    PLUXDevices type object.
     *
     * @return image resource identifier.
     */
    public static int getDeviceImageResId(PLUXDevices pluxDevice) {
        // Any device not matched below, and any added to the enum later, falls back to this image.
        int imageResourceId = R.drawable.ic_biosignalsplux_dark_background;
        // Switching on a null enum value throws NullPointerException.
        switch (pluxDevice) {
            // Both BITALINO generations share one image.
            case BITALINO:
            case BITALINO2:
                imageResourceId = R.drawable.ic_bitalino_dark_background;
                break;
            case MUSCLEBAN:
                imageResourceId = R.drawable.ic_muscleban_dark_background;
                break;
            case GESTUREPLUX:
                imageResourceId = R.drawable.ic_gestureplux_dark_background;
                break;
            case BIOSIGNALSPLUXSOLO:
                imageResourceId = R.drawable.ic_biosignalsplux_solo_dark_background;
                break;
            case BIOSIGNALSPLUXFNIRS:
                imageResourceId = R.drawable.ic_biosignalsplux_fnirs_dark_background;
                break;
            case ANDROID:
                imageResourceId = R.drawable.ic_android_dark_background;
                break;
            case BIOSIGNALSPLUXPRO:
                imageResourceId = R.drawable.ic_biosignalsplux_pro_dark_background;
                break;
        }

        return imageResourceId;
    }

    /**
     * Obtains the image resource identifier corresponding to a given PLUXDevice using schemes for light background.
     *
     * @param pluxDevice    PLUXDevices type object.
     *
     * @return image resource identifier.
     */
    public static int getDeviceImageResIdLightBackground(PLUXDevices pluxDevice) {
        // Keep these cases in step with the dark-background method so each device has an image in
        // both schemes.
        int imageResourceId = R.drawable.ic_biosignalsplux;
        // A null pluxDevice throws NullPointerException, as in the dark variant.
        switch (pluxDevice) {
            case BITALINO:
            case BITALINO2:
                imageResourceId = R.drawable.ic_bitalino;
                break;
            case MUSCLEBAN:
                imageResourceId = R.drawable.ic_muscleban;
                break;
            case GESTUREPLUX:
                imageResourceId = R.drawable.ic_gestureplux;
                break;
            case BIOSIGNALSPLUXSOLO:
                imageResourceId = R.drawable.ic_biosignalsplux_solo;
                break;
            case BIOSIGNALSPLUXFNIRS:
                imageResourceId = R.drawable.ic_biosignalsplux_fnirs;
                break;
            case ANDROID:
                imageResourceId = R.drawable.ic_android;
                break;
            case BIOSIGNALSPLUXPRO:
                imageResourceId = R.drawable.ic_biosignalsplux_pro;
                break;
        }

        return imageResourceId;
    }
}
