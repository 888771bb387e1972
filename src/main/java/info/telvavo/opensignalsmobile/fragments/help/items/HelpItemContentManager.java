package info.telvavo.opensignalsmobile.fragments.help.items;

import info.telvavo.opensignalsmobile.enums.HelpOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a HelpItem for each of the Help options.
 */
public class HelpItemContentManager {

    /**
     * A private list of HelpItems.
     */
    private static List<HelpItem> ITEMS = new ArrayList<>();

    /**
     * A HashMap of HelpItems, referenced by the HelpOption.
     */
    public static Map<HelpOptions, HelpItem> ITEM_MAP = new HashMap<>();

    private static void addItem(HelpItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getOption(), item);
    }

    private static HelpItem createItem(HelpOptions option) {
        return new HelpItem(option);
    }

    /**
     * Rebuilds the HelpItems for all HelpOptions and returns them.
     *
     * @return the HelpItems, one per HelpOption
     */
    public static List<HelpItem> getItems() {
        // Both collections are replaced on each call, so repeated calls never duplicate items.
        // Callers holding the previous ITEM_MAP keep the old map and fragments.
        ITEMS = new ArrayList<>();
        ITEM_MAP = new HashMap<>();
        // Items follow enum declaration order, one per option.
        for (HelpOptions option : HelpOptions.values()) {
            addItem(createItem(option));
        }

        return ITEMS;
    }

}
