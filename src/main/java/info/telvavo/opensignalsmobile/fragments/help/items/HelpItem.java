package info.telvavo.opensignalsmobile.fragments.help.items;

import androidx.fragment.app.Fragment;

import info.telvavo.opensignalsmobile.enums.HelpOptions;
import info.telvavo.opensignalsmobile.fragments.help.HelpFragmentElementBase;

/**
 * A help entry with its name and the {@link Fragment} showing its content.
 */
public class HelpItem {

    /**
     * The option of the HelpItem.
     */
    protected final HelpOptions option;

    /**
     * The name of the HelpItem.
     */
    protected String name;

    /**
     * The content of the HelpItem.
     */
    protected Fragment fragment;

    /**
     * The name is resolved once here. The fragment gets no arguments, so it shows GENERAL unless
     * HELP_OPTION is set on it before display.
     */
    public HelpItem(HelpOptions option) {
        this.option = option;
        this.name = HelpItemContentFactory.getItemName(option);
        this.fragment = new HelpFragmentElementBase();
    }

    public HelpOptions getOption() {
        return option;
    }

    public String getName() {
        return name;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
