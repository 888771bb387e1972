/*
 * Adds BITalino digital-channel configuration to the shared device-setup screen. initFragment
 * appends a digital-channels section, draws its buttons with the base class's helpers and checks
 * them from the device's digital flags. A tap on that section opens ConfigDigitalChannels for a
 * result, and onDigitalChannelsChanged stores the returned flags and redraws. setDefaultConfig
 * redraws the section after the base defaults run. startAcquisition converts the analog flags to
 * channel indices and zeroes the battery threshold and PWM output before the base acquisition
 * starts.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigDigitalChannels;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link Fragment} subclass is used to create a Fragment that contains the
 * respective layout file that is associated with BITalino device.
 */

public class SetBITalinoDeviceFragment extends SetDeviceFragment {

    private LinearLayout digitalChannelsLinearLayout;
    private LinearLayout digitalChannelsContainer;

    public SetBITalinoDeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initFragment runs on the inflated view before it is returned, so the digital section
        // exists as soon as the view does.
        View view = inflater.inflate(R.layout.fragment_set_device, container, false);
        initFragment(view);
        return view;
    }

    @Override
    public void initFragment(View view) {
        super.initFragment(view);
        // Without a selected device the digital section is not added.
        if (viewModel.getSelectedDevice() == null) {
            return;
        }
        LinearLayout setDeviceViewPager = view.findViewById(R.id.set_device_view_pager);
        View digitalChannelsView = inflater.inflate(R.layout.digital_channels_layout, null);
        setDeviceViewPager.addView(digitalChannelsView);

        digitalChannelsLinearLayout = view.findViewById(R.id.digital_channels_linear_layout);
        digitalChannelsContainer = view.findViewById(R.id.digital_channels_container);
        // The tag is read back in onClick and sent to the configuration screen as the channel
        // option.
        digitalChannelsContainer.setTag(ConfigChannelsActivity.ChannelsOption.DIGITAL_CHANNELS);
        digitalChannelsContainer.setOnClickListener(this);

        createChannelsContainerView(digitalChannelsContainer, ConfigChannelsActivity.ChannelsOption.DIGITAL_CHANNELS);
        updateChannelsContainerView(digitalChannelsContainer, ((BitalinoDevice) viewModel.getSelectedDevice()).getDigitalChannels());
        setAllElementsClickable(digitalChannelsLinearLayout, ConfigChannelsActivity.ChannelsOption.DIGITAL_CHANNELS);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.digital_channels_container) {
            // Ignores further taps while a channel configuration request is already in progress.
            if (ongoingChannelsConfigRequest)
                return;

            ongoingChannelsConfigRequest = true;
            Intent channelsConfigIntent= new Intent(getActivity(),ConfigDigitalChannels.class);
            channelsConfigIntent.putExtra(ARGUMENT_CHANNEL_OPTION,
                    (ConfigChannelsActivity.ChannelsOption) view.getTag());
            channelsConfigIntent.putExtra(ARGUMENT_DEVICE,
                    viewModel.getSelectedDevice());
            isConfig = true;
            // The result comes back under CHANNELS_CONFIG_REQUEST.
            startActivityForResult(channelsConfigIntent, CHANNELS_CONFIG_REQUEST);
        }
        else
            super.onClick(view);
    }

    /**
     * Processes the digital channels selected.
     *
     * @param digitalChannels - integer array representing the selection status of digital channels (0 - not selected; 1 - selected).
     */
    public void onDigitalChannelsChanged(int[] digitalChannels) {
        // Calls made while the selected device is not a BITalino are ignored.
        if (!(viewModel.getSelectedDevice() instanceof BitalinoDevice))
            return;

        BitalinoDevice bitalinoDevice = ((BitalinoDevice) viewModel.getSelectedDevice());
        bitalinoDevice.setDigitalChannels(digitalChannels);
        updateChannelsContainerView(digitalChannelsContainer, digitalChannels);
    }

    @Override
    public void setDefaultConfig() {
        super.setDefaultConfig();
        // Redraws the digital buttons from the device's current flags after the base defaults are
        // applied.
        updateChannelsContainerView(digitalChannelsContainer, ((BitalinoDevice) viewModel.getSelectedDevice()).getDigitalChannels());
    }

    @Override
    public void startAcquisition() {
        ((BitalinoDevice) viewModel.getSelectedDevice()).setAnalogChannels(getAnalogChannels(viewModel.getSelectedDevice().getChannels()));
        ((BitalinoDevice) viewModel.getSelectedDevice()).setBatteryThreshold(0);
        ((BitalinoDevice) viewModel.getSelectedDevice()).setPwmOutput(0);
        // The analog channels, battery threshold and PWM output are set on the device before the
        // base acquisition reads it.
        super.startAcquisition();
    }

    /**
     * Turns selection flags into the indices of the selected channels; {1,0,1,1} gives {0,2,3},
     * and an all-zero array gives an empty one.
     */
    private int[] getAnalogChannels(int[] channels) {
        List<Integer> analogChannelsList = new ArrayList<>();
        for (int i = 0; i < channels.length; i++)
            if (channels[i] == 1)
                analogChannelsList.add(i);
        return AuxiliaryMethods.toArray(analogChannelsList);
    }
}
