/*
 * Turns a HelpOptions value into its localized title through the application context. GENERAL,
 * BIOSIGNALSPLUX, BITALINO and INTERNAL_SENSORS each have their own string resource.
 */
package info.telvavo.opensignalsmobile.fragments.help.items;

import info.telvavo.opensignalsmobile.OpenSignalsMobileApp;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.HelpOptions;

/**
 * Factory class to manage the needed cases for the different HelpItems.
 */
public class HelpItemContentFactory {

    /**
     * Returns the localized title for the given HelpOption.
     */
    public static String getItemName(HelpOptions option) {
        String name;

        // Switching on a null option throws NullPointerException before any case is reached.
        switch (option) {
            case GENERAL:
                name = OpenSignalsMobileApp.getContext().getString(R.string.help_fragment_general_title);
                break;
            case BIOSIGNALSPLUX:
                name = OpenSignalsMobileApp.getContext().getString(R.string.help_fragment_biosignalsplux_title);

                break;
            case BITALINO:
                name = OpenSignalsMobileApp.getContext().getString(R.string.help_fragment_bitalino_title);
                break;
            case INTERNAL_SENSORS:
                name = OpenSignalsMobileApp.getContext().getString(R.string.help_fragment_internal_sensors_title);
                break;
            // Any constant without its own case falls back to the general title, so every option
            // still gets a name.
            default:
                name = OpenSignalsMobileApp.getContext().getString(R.string.help_fragment_general_title);
        }

        return name;
    }

}
