/*
 * Drives a BITalino device. Connecting obtains a communication object from the factory for the
 * configured communication type, and acquisition starts with the device's sampling rate and analog
 * channels. Frames arrive either through the onDataAvailable callback or as broadcasts in
 * onReceive, and both paths follow the same order: queue the frame for saving when ready, handle
 * digital-only mode, then forward every frame or every envelopeLength-th. A command reply carrying
 * DeviceProperties stores the firmware version, notifies the client and starts acquisition.
 * startAcquisition, stopAcquisition, trigger and pwm return without acting until connectDevice has
 * created the communication object.
 */
package info.telvavo.opensignalsmobile.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bitalino.BITalinoCommunication;
import info.telvavo.api.bitalino.BITalinoCommunicationFactory;
import info.telvavo.api.bitalino.BITalinoFrame;
import info.telvavo.api.bitalino.bth.BTHCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.Arrays;

public class BITalinoManager extends DeviceManager implements OnDataAvailable {

    /**
     * An instance of the inside communication API.
     */
    private BITalinoCommunication bitalino;

    /**
     * Keeps record of the lastest digitalChannels that are set inside the bitalino firmware.
     */
    private int[] latestDigitalChannels;

    /**
     * Keeps record of the first sample received.
     */
    private boolean receivedFirstSample = false;

    public BITalinoManager(Context activityContext, AcquisitionDevice acquisitionDevice, Device device, boolean isVisualizationEnabled, long timeStamp, int numOfFrames) {
        super(activityContext, acquisitionDevice, device, isVisualizationEnabled, timeStamp, numOfFrames);
        // Seeds the last known digital channels from the configuration, so testDigitalInput
        // reports only a change away from the configured state.
        this.latestDigitalChannels = ((BitalinoDevice) device).getDigitalChannels();
    }

    @Override
    public void connectDevice() {
        super.connectDevice();

        // The communication object is created once and reused on later connects. If the factory
        // throws, bitalino stays null and the method returns early.
        if (bitalino == null) {
            try {
                this.bitalino = new BITalinoCommunicationFactory().getCommunication(device.getCommunication(), activityContext, this);
            } catch (PLUXException e) {
                e.printStackTrace();
                // no communication for this type: nothing to connect
                return;
            }
        }

        // This is applied on every connect call, including when an existing communication object
        // is reused.
        bitalino.setDataStreamControllerEnabled(false);

        try {
            // A failed connect is only logged, and the method returns normally.
            bitalino.connect(device.getAddress());
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectDevice() {
        if (bitalino != null) {
            try {
                bitalino.disconnect();
            } catch (PLUXException e) {
                e.printStackTrace();
            }
            // The class must be exactly BTHCommunication for its receivers to be unregistered.
            // This runs after disconnect even if disconnect threw.
            if (bitalino.getClass().equals(BTHCommunication.class)) {
                ((BTHCommunication) bitalino).unregisterReceivers();
            }
        }
        // The base disconnect runs even when no communication object exists.
        super.disconnectDevice();
    }

    @Override
    public void testDigitalInput(int[] digitalChannels) {
        // Arrays.equals compares element by element and treats two nulls as equal. For example,
        // {0,1} against {0,1} sends nothing, while {0,1} against {1,1} stores the new array
        // reference and sends one ON_DIGITAL_INPUT_CHANGED message.
        if (!Arrays.equals(this.latestDigitalChannels, digitalChannels)) {
            this.latestDigitalChannels = digitalChannels;

            Message msg = handler.obtainMessage();
            msg.what = ON_DIGITAL_INPUT_CHANGED;

            var bundle = new Bundle();
            bundle.putIntArray(DIGITAL_CHANNELS, digitalChannels);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void startAcquisition() {
        if (bitalino == null) {
            return;
        }

        try {
            bitalino.start(device.getSamplingRate(), ((BitalinoDevice) device).getAnalogChannels());
            // These fields are set only after start succeeds. For example, at 1000 Hz with
            // numberOfFrames 100, envelopeLength is round(1000/100) = 10, and at 1000 Hz with 300
            // frames it is round(3.33) = 3. At 100 Hz with 100 frames, no thinning is set.
            if (Math.round(device.getSamplingRate()) > numberOfFrames) {
                isMeanCalculationNeeded = true;
                envelopeLength = Math.round(device.getSamplingRate() * 1f / numberOfFrames);
            }
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopAcquisition() {
        if (bitalino == null) {
            return;
        }

        try {
            bitalino.stop();
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // This does nothing when no communication object was ever created.
        if(bitalino != null) {
            bitalino.finish();
        }
    }

    public void trigger() {
        if (bitalino == null) {
            return;
        }

        try {
            // The trigger uses the configured digital channels, not latestDigitalChannels.
            bitalino.trigger(((BitalinoDevice) device).getDigitalChannels());
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    public void pwm() {
        if (bitalino == null) {
            return;
        }

        try {
            bitalino.pwm(((BitalinoDevice) device).getPwmOutput());
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataAvailable(Parcelable data) {
        // Every frame is queued for saving, before any thinning, but only once the handler thread
        // exists and isReadyToSaveData is set.
        if (mHandlerThreadHandler != null && isReadyToSaveData) {
            mHandlerThreadHandler.obtainMessage(BITALINO_DATA_AVAILABLE, data).sendToTarget();
        }

        // With visualization off, frames feed only the digital-input change check and never reach
        // the UI handler.
        if (!isVisualizationEnabled) {
            testDigitalInput(((BITalinoFrame) data).getDigital());
            return;
        }

        if (isMeanCalculationNeeded) {
            // Counts frames and forwards one per envelope. With envelopeLength 10, the 10th, 20th
            // and later multiples are sent, and resetting the counter to 0 keeps it small.
            valueCounter++;
            if (valueCounter % envelopeLength == 0) {
                valueCounter = 0;
                Message msg = handler.obtainMessage();
                msg.what = ON_DATA_AVAILABLE;
                var bundle = new Bundle();
                bundle.putParcelable(FRAME_PARCELABLE, data);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        } else {
            // Without thinning, every frame goes to the handler.
            Message msg = handler.obtainMessage();
            msg.what = ON_DATA_AVAILABLE;
            var bundle = new Bundle();
            bundle.putParcelable(FRAME_PARCELABLE, data);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "info.telvavo.api.ACTION_DATA_AVAILABLE":
                if (intent.hasExtra("info.telvavo.api.EXTRA_DATA")) {
                    Parcelable dataFrame = intent.getParcelableExtra("info.telvavo.api.EXTRA_DATA");

                    // An exact class comparison, so broadcasts carrying any other Parcelable type
                    // are ignored.
                    if (!dataFrame.getClass().equals(BITalinoFrame.class))
                        return;

                    var bitalinoFrame = (BITalinoFrame) dataFrame;

                    // Frames from other device addresses are ignored. Nothing is forwarded until a
                    // client evaluator is set.
                    if (bitalinoFrame.getIdentifier().equals(device.getAddress())) {
                        if (clientEvaluator == null) {
                            return;
                        } else {
                            // The first matching frame sends one trigger. receivedFirstSample is
                            // only ever set to true in this class, so later frames never trigger
                            // again.
                            if(!receivedFirstSample) {
                                trigger();
                                receivedFirstSample = true;
                            }

                            // Follows the same order as onDataAvailable, except that forwarded
                            // frames go to the client evaluator instead of the handler.
                            if (mHandlerThreadHandler != null && isReadyToSaveData) {
                                mHandlerThreadHandler.obtainMessage(BITALINO_DATA_AVAILABLE, dataFrame).sendToTarget();
                            }

                            if(!isVisualizationEnabled) {
                                testDigitalInput(bitalinoFrame.getDigital());
                                return;
                            }

                            if (isMeanCalculationNeeded) {
                                valueCounter++;
                                if (valueCounter % envelopeLength == 0) {
                                    valueCounter = 0;
                                    clientEvaluator.onDataAvailable(acquisitionDevice, dataFrame);
                                }
                            } else {
                                clientEvaluator.onDataAvailable(acquisitionDevice, dataFrame);
                            }
                        }
                    }
                }
                break;
            case "info.telvavo.api.ACTION_COMMAND_REPLY":
                if (intent.getStringExtra("info.telvavo.api.IDENTIFIER").equals(device.getAddress())) {
                    if (clientEvaluator == null) {
                        return;
                    } else {
                        if (intent.hasExtra("info.telvavo.api.EXTRA_COMMAND_REPLY")) {
                            // A reply whose extra is null is dropped before it is inspected.
                            if (intent.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY") == null) {
                                return;
                            }

                            Parcelable deviceProperties = intent.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
                            Logger.d(TAG, "ACTION_COMMAND_REPLY extra instance of: " + deviceProperties.getClass().getSimpleName());

                            // The order matters: the firmware version is stored first, so the
                            // client receives the updated device, and acquisition starts only
                            // after this reply arrives.
                            if (deviceProperties instanceof DeviceProperties) {
                                var bitalinoProperties = (DeviceProperties) deviceProperties;

                                device.setFirmwareVersion(bitalinoProperties.getFwVersion());
                                clientEvaluator.onDeviceConfigChanged(acquisitionDevice, device);
                                startAcquisition();
                            }

                        }
                    }
                }
                break;
            default:
                // Actions not handled here fall through to the base class.
                super.onReceive(context, intent);
                break;
        }
    }

    @Override
    public void onDataAvailable(String aIdentifier, int aNSeq, int[] aData, int aActive) {
    }

    @Override
    public void onDataLost(String identifier, int nLost) {
    }

}
