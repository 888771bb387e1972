/*
 * Supplies the title, image and text resource ids for each on-boarding page from four parallel
 * arrays indexed by page position. The image array is chosen on each call from the default
 * locale's language: Portuguese gets the localized drawables and any other language gets the
 * English ones, while titles and texts are shared. getNumPages takes the page count from the
 * titles array, so callers should ask only for positions below that count.
 */
package info.telvavo.opensignalsmobile.activities.base.help;

import info.telvavo.opensignalsmobile.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class containing the content text and image for each on boarding page
 */
public class OnBoardingContentFactory {

    /**
     * Keys of the map returned by getOnBoardingContent; each one maps to an Android resource id.
     */
    public static final String ON_BOARDING_TITLE = "onboarding title";
    public static final String ON_BOARDING_IMAGE = "onboarding image";
    public static final String ON_BOARDING_TEXT = "onboarding text";

    private static final String PORTUGUESE = "pt";

    /**
     * Parallel arrays: entry i of the titles, both image arrays and the texts describes page i, so
     * all four must keep the same length (seven) and order. Pages 2 and 3 share a title and differ
     * only by image and text.
     */
    private static final int[] ON_BOARDING_TITLES = new int[]{
            R.string.title_getting_started,
            R.string.title_needed_permissions,
            R.string.title_record_data_from,
            R.string.title_record_data_from,
            R.string.title_multiple_devices,
            R.string.title_device_configuration,
            R.string.title_start
    };

    private static final int[] ON_BOARDING_IMAGES_ENG = new int[]{
            R.drawable.ic_onboarding_welcome,
            R.drawable.onboarding_permissions,
            R.drawable.onboarding_plux,
            R.drawable.onboarding_android,
            R.drawable.onboarding_data_logger,
            R.drawable.onboarding_configuration,
            R.drawable.onboarding_record
    };

    private static final int[] ON_BOARDING_IMAGES_PT = new int[]{
            R.drawable.ic_onboarding_welcome,
            R.drawable.onboarding_permissions_pt,
            R.drawable.onboarding_plux_pt,
            R.drawable.onboarding_android_pt,
            R.drawable.onboarding_data_logger_pt,
            R.drawable.onboarding_configuration_pt,
            R.drawable.onboarding_record_pt
    };

    private static final int[] ON_BOARDING_TEXTS = new int[]{
            R.string.text_getting_started,
            R.string.text_needed_permissions,
            R.string.text_plux_devices,
            R.string.text_android_devices,
            R.string.text_multiple_devices,
            R.string.text_device_configuration,
            R.string.text_start
    };

    /**
     * Method that builds the on boarding content for a given page position.
     *
     * @param position On boarding page position.
     * @return {@link HashMap} containing the title, image and text for the on boarding.
     */
    public static HashMap<String, Integer> getOnBoardingContent(int position) {
        // A position outside 0..6 throws ArrayIndexOutOfBoundsException at the first put, in
        // either branch.
        final HashMap<String, Integer> onBoardingContent = new HashMap<>();
        // The language is read on every call, so a locale change shows up on the next page built.
        // Only the bare language code is compared, so every Portuguese region variant matches.
        if (Locale.getDefault().getLanguage().equals(PORTUGUESE)) {
            onBoardingContent.put(ON_BOARDING_TITLE, ON_BOARDING_TITLES[position]);
            onBoardingContent.put(ON_BOARDING_IMAGE, ON_BOARDING_IMAGES_PT[position]);
            onBoardingContent.put(ON_BOARDING_TEXT, ON_BOARDING_TEXTS[position]);
        } else {
            onBoardingContent.put(ON_BOARDING_TITLE, ON_BOARDING_TITLES[position]);
            onBoardingContent.put(ON_BOARDING_IMAGE, ON_BOARDING_IMAGES_ENG[position]);
            onBoardingContent.put(ON_BOARDING_TEXT, ON_BOARDING_TEXTS[position]);
        }
        return onBoardingContent;
    }

    /**
     * Method to get the number of on boarding pages.
     *
     * @return Number of on boarding pages.
     */
    public static int getNumPages() {
        // The titles length stands in for all four arrays, which relies on them having the same
        // size.
        return ON_BOARDING_TITLES.length;
    }
}
