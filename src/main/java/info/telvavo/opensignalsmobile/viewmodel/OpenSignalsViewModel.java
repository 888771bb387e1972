/*
 * Holds shared values through plain getters and setters, with no observers, so readers see only
 * what was last set. As a ViewModel it outlives activity recreation on configuration changes.
 * selectedDevice, selectedDevices and faq are null until set, and visualization starts enabled.
 */
package info.telvavo.opensignalsmobile.viewmodel;

import androidx.lifecycle.ViewModel;

import info.telvavo.opensignalsmobile.enums.HelpOptions;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.FAQObject;

import java.util.List;
import java.util.Map;

/**
 * State the fragments of one activity share: the device being configured or acquired, the
 * data-logger devices, whether graphs are shown, and the help questions.
 */
public class OpenSignalsViewModel extends ViewModel {

    private Device selectedDevice;
    private List<Device> selectedDevices;
    /**
     * Starts true, the same default ConfigChannelsActivity uses when the intent has no
     * visualization extra.
     */
    private boolean visualizationEnabled = true;
    /**
     * Same type that FAQObject.load returns. Stays null until setFAQ.
     */
    private Map<HelpOptions, List<FAQObject>> faq;

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public List<Device> getSelectedDevices() {
        return selectedDevices;
    }

    public void setSelectedDevices(List<Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
    }

    public boolean isVisualizationEnabled() {
        return visualizationEnabled;
    }

    public void setVisualizationEnabled(boolean visualizationEnabled) {
        this.visualizationEnabled = visualizationEnabled;
    }

    public Map<HelpOptions, List<FAQObject>> getFAQ() {
        return faq;
    }

    public void setFAQ(Map<HelpOptions, List<FAQObject>> faq) {
        this.faq = faq;
    }
}
