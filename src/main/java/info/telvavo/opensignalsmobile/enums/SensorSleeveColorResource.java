package info.telvavo.opensignalsmobile.enums;

import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.opensignalsmobile.R;

/**
 * Enumerator responsible for establishing a link between the sleeve color reference and
 * its color resource.
 */
public enum SensorSleeveColorResource {
    UNKNOWN(R.color.graph_light_blue),
    BLACK(R.color.graph_black),
    GRAY(R.color.graph_grey),
    WHITE(R.color.graph_light_blue),
    DARK_BLUE(R.color.graph_dark_blue),
    LIGHT_BLUE(R.color.graph_light_blue),
    RED(R.color.graph_red),
    GREEN(R.color.graph_dark_green),
    YELLOW(R.color.graph_yellow),
    ORANGE(R.color.graph_orange),
    LIGHT_GREEN(R.color.graph_light_green),
    BROWN(R.color.graph_brown);

    private final int sleeveColor;

    SensorSleeveColorResource(int sleeveColor) {
        this.sleeveColor = sleeveColor;
    }

    /**
     * Assigns a color ID to the corresponding sleeve color.
     */
    public static int getSensorSleeveColorResource(SensorSleeveColor sensorColor) {
        for (SensorSleeveColorResource sensorColorRes : SensorSleeveColorResource.values()) {
            if (sensorColorRes.name().equals(sensorColor.name())) return sensorColorRes.sleeveColor;
        }
        return UNKNOWN.sleeveColor;
    }


    /**
     * Method that returns the name of the sleeve color matching the given color resource.
     *
     * @param sleeveColor the color of a sensor's sleeve
     * @return The sensor's sleeve name or the unknown value
     */
    public static String getSensorSleeveColorString(int sleeveColor) {
        for (SensorSleeveColorResource sensorColorRes : SensorSleeveColorResource.values()) {
            if (sensorColorRes.sleeveColor == sleeveColor) return sensorColorRes.name();
        }
        return UNKNOWN.name();
    }
}
