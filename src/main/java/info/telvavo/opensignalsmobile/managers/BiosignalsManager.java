/*
 * Runs acquisition for one biosignals device through a bioplux communication object: it connects,
 * starts, stops and sends each incoming frame to saving and display. When the device needs
 * parameters, starting becomes a relay. checkParametersToSet builds the list of active digital
 * sensors and sends the first LED-current command. Each CommandReplyString that onReceive gets
 * then sends the next command, and streaming starts once the iterator runs out. Frames from the
 * callbacks or broadcasts go to the save thread's handler when saving is ready. They also go to
 * the UI handler or the client evaluator, thinned by envelopeLength when mean calculation is on.
 */
package info.telvavo.opensignalsmobile.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXDevice;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.BiopluxCommunication;
import info.telvavo.api.bioplux.BiopluxCommunicationFactory;
import info.telvavo.api.bioplux.OnBiopluxError;
import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.CommandReplyString;
import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.bioplux.utils.EventData;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.utils.SetParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BiosignalsManager extends DeviceManager implements OnDataAvailable, OnBiopluxError {

	/**
	 * Created lazily in connectDevice and null until then; every other method that uses it returns
	 * early while it is null.
	 */
	private BiopluxCommunication bioplux;
    /**
     * True while LED parameter commands are still outstanding; only then does a command reply in
     * onReceive advance the sequence.
     */
    private boolean settingParameters = false;
    /**
     * Filled anew by checkParametersToSet and walked one element per command reply, so the list
     * must not change while that iterator is in use.
     */
    private final List<DigitalSensor> activeDigitalSensors = new ArrayList<>();
    private Iterator<DigitalSensor> activeDigitalSensorsIterator;

    /**
     * Last digital input sent to the UI; starting at 0 means a first input of 0 produces no
     * message.
     */
    private int latestDigitalInput = 0;

	public BiosignalsManager(Context activityContext, AcquisitionDevice acquisitionDevice,
                             Device device, boolean isVisualizationEnabled, long timeStamp, int numberOfFrames) {
		super(activityContext, acquisitionDevice, device, isVisualizationEnabled, timeStamp, numberOfFrames);
	}

	/**
	 * Builds the communication only on the first call and reuses it afterwards; if the factory
	 * throws, the method returns without connecting.
	 */
	@Override
	public void connectDevice() {
		super.connectDevice();
		if (bioplux == null) {
			try {
				BiopluxCommunicationFactory factory = new BiopluxCommunicationFactory();
				bioplux = factory.getCommunication(device.getCommunication(), activityContext, this, this);
			} catch (PLUXException e) {
				e.printStackTrace();
				// no communication for this type: nothing to connect
				return;
			}
		}

        // Both flags are set again on every connect, before connect is called.
        bioplux.setBiopluxFrameEnabled(false);
        bioplux.setDataStreamControllerEnabled(false);

		try {
            // Connect errors are only printed, so the caller gets no signal that the connection
            // failed.
            bioplux.connect(device.getAddress());
		} catch (PLUXException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnectDevice() {
		// Receivers are unregistered even when disconnect threw, and the base class is told to
		// disconnect in every case.
		if (bioplux != null) {
			try {
                bioplux.disconnect();
			} catch (PLUXException e) {
				e.printStackTrace();
			}
            bioplux.unregisterReceivers();
		}
		super.disconnectDevice();
	}

    public void unregisterReceivers() {
        if (bioplux != null) {
            bioplux.unregisterReceivers();
        }
    }

    /**
     * The sensor list does not come back from this call; it arrives later as a
     * DeviceSensorsProperties command reply handled in onReceive.
     */
    public void getBiosignalsSensors(){
        if (bioplux == null) {
            return;
        }
        try {
            bioplux.getSensors();
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void startAcquisition() {
		if (bioplux == null) {
			return;
		}

        // With parameters to set, streaming is deferred until the last parameter reply; otherwise
        // it starts at once.
        if(device.needsSetParameters()) {
            settingParameters = true;
            checkParametersToSet();
        } else {
            try {
                bioplux.start(device.getSamplingRate(), ((BiosignalsDevice)device).getSources());
            } catch (PLUXException e) {
    			Logger.e(TAG, "Start - BiopluxException: " + e.getMessage());
    		}
        }

        // Sets how often frames reach the view and relies on at least one source being configured.
        // With a frequency divisor other than 1, every frame is shown. Otherwise, a sampling rate
        // of 1000 with numberOfFrames 100 gives envelopeLength round(10.0) = 10, so one frame in
        // ten is shown. If the rate is not above numberOfFrames, both fields keep their earlier
        // values.
        if(((BiosignalsDevice)device).getSources().get(0).getFreqDivisor() != 1) {
            isMeanCalculationNeeded = false;
            envelopeLength = 1;
        } else if (device.getSamplingRate() > numberOfFrames) {
            isMeanCalculationNeeded = true;
            envelopeLength = Math.round((device.getSamplingRate() * 1.0f) / numberOfFrames);
        }
    }

    /**
     * Clearing first stops sensors from an earlier run from piling up, and a fresh iterator is
     * taken after the refill.
     */
    private void checkParametersToSet(){
        // a later start (reconnect, repeated properties reply) builds the list anew
        activeDigitalSensors.clear();
        // Only these three board types take LED parameters; any other type clears the flag and
        // starts streaming directly.
        if (!(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS) || device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO))){
            Logger.e(TAG, "Device type not valid");
            settingParameters = false;
            try {
                bioplux.start(device.getSamplingRate(), ((BiosignalsDevice)device).getSources());
            } catch (PLUXException e) {
                Logger.e(TAG, "Start - BiopluxException: " + e.getMessage());
            }
            return;
        }

        if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
            // The fNIRS board only uses the digital sensor stored under key 9
            activeDigitalSensors.add(device.getDigitalSensors().get(9));
        } else {
            // List of all active digital sensors
            for(DigitalSensor digitalSensor : device.getDigitalSensors().values()) {
                // Ports are 1-based, so port 3 is looked up at channels[2]; a value of 1 marks
                // that channel as enabled.
                if (device.getChannels()[digitalSensor.getPort() - 1] == 1)
                    activeDigitalSensors.add(digitalSensor);
            }
        }

        // Iterator over active digital sensors to set parameters
        activeDigitalSensorsIterator = activeDigitalSensors.iterator();
        // Only the first command is sent here; each following one is sent from onReceive when the
        // previous command's reply arrives.
        if(activeDigitalSensorsIterator.hasNext()) {
            setParameter(activeDigitalSensorsIterator.next());
        } else { /* No active digital sensors, so just start bioplux communication */
            settingParameters = false;
            try {
                bioplux.start(device.getSamplingRate(), ((BiosignalsDevice)device).getSources());
            } catch (PLUXException e) {
                Logger.e(TAG, "Start - BiopluxException: " + e.getMessage());
            }
        }
    }

    /**
     * Sends one sensor's infrared and red LED currents to its port. A current of -1 means unset
     * and takes the sensor type's default pair, index 0 for infrared and index 1 for red. The cast
     * to byte keeps the low 8 bits.
     */
    private void setParameter(DigitalSensor digitalSensor)
    {
        int port = digitalSensor.getPort();
        byte infraRedCurrent = (byte) (digitalSensor.getInfraRedCurrent() == -1 ? SensorType.getDefaultLEDcurrent(digitalSensor.getSensorType())[0] : digitalSensor.getInfraRedCurrent());
        byte redCurrent = (byte) (digitalSensor.getRedCurrent() == -1 ? SensorType.getDefaultLEDcurrent(digitalSensor.getSensorType())[1] : digitalSensor.getRedCurrent());
        try {
            SetParameters parameters = new SetParameters(port, 3, new byte[]{infraRedCurrent, redCurrent});
            bioplux.setParameter(parameters.getPort(), parameters.getParamAdd(), parameters.getParamArray());
        } catch (PLUXException e){
            e.printStackTrace();
        }
    }

	@Override
	public void stopAcquisition() {
		// Stop errors are printed and not rethrown.
		if (bioplux == null) {
			return;
		}
  		try {
            bioplux.stop();
		} catch (PLUXException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		if (bioplux == null) {
			return;
		}
		bioplux.finish();
	}

	@Override
	public void testDigitalInput(int[] digitalInputs) {

		// Only the first element is read; a message goes to the UI only when the value differs
		// from the last one, so a steady input sends nothing.
		final int digitalInput = digitalInputs[0];

		if (latestDigitalInput != digitalInput) {
			latestDigitalInput = digitalInput;

			// Update view in UIThread
			Message message = handler.obtainMessage();
			message.what = ON_DIGITAL_INPUT_CHANGED;
			Bundle bundle = new Bundle();
			bundle.putInt(DIGITAL_INPUT, digitalInput);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Every frame goes to saving when the save handler exists and saving is ready, whether or not
	 * visualization is on. With visualization off, only the digital input is checked; the cast
	 * assumes the frame is a BiopluxFrame.
	 */
	@Override
	public void onDataAvailable(Parcelable frame) {
		if (mHandlerThreadHandler != null && isReadyToSaveData) {
			// Send data to be saved
			mHandlerThreadHandler.obtainMessage(BIOPLUX_DATA_AVAILABLE, frame).sendToTarget();
		}
		if (!isVisualizationEnabled) {
			testDigitalInput(new int[]{((BiopluxFrame) frame).getDigitalInput()});
		} else {
			if (isMeanCalculationNeeded) {
				valueCounter++;
                // valueCounter goes back to 0 on each hit, so with envelopeLength 10 the 10th,
                // 20th, 30th frames are posted and the rest are skipped.
                if (valueCounter % envelopeLength == 0) {
					valueCounter = 0;
					// Update view in UIThread
					Message message = handler.obtainMessage();
					message.what = ON_DATA_AVAILABLE;
					Bundle bundle = new Bundle();
					bundle.putParcelable(FRAME_PARCELABLE, frame);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} else {
				// Update view in UIThread
				Message message = handler.obtainMessage();
				message.what = ON_DATA_AVAILABLE;
				Bundle bundle = new Bundle();
				bundle.putParcelable(FRAME_PARCELABLE, frame);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Same routing as the Parcelable variant, but for raw sample arrays. Sequence and digital
	 * input travel as the message's two int arguments, and the array travels as its object.
	 */
	@Override
	public void onDataAvailable(String identifier, int sequence, int[] frame, int digitalInput) {
		if (mHandlerThreadHandler != null && isReadyToSaveData) {
			// Send data to be saved
			mHandlerThreadHandler.obtainMessage(BIOPLUX_DATA_AVAILABLE, sequence, digitalInput, frame).sendToTarget();
		}
		if (!isVisualizationEnabled){
			testDigitalInput(new int[]{digitalInput});
		} else {
			// Shares valueCounter with the other data paths, so frames arriving by different
			// routes count toward the same envelope.
			if (isMeanCalculationNeeded) {
				valueCounter++;
				if (valueCounter % envelopeLength == 0) {
					valueCounter = 0;
					// Update view in UIThread
					Message message = handler.obtainMessage();
					message.what = ON_DATA_AVAILABLE;
					Bundle bundle = new Bundle();
					bundle.putIntArray(FRAME, frame);
					bundle.putInt(DIGITAL_INPUT, digitalInput);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} else {
				// Update view in UIThread
				Message message = handler.obtainMessage();
				message.what = ON_DATA_AVAILABLE;
				Bundle bundle = new Bundle();
				bundle.putIntArray(FRAME, frame);
				bundle.putInt(DIGITAL_INPUT, digitalInput);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	@Override
	public void onDataLost(String identifier, int nLostFrames) {
		// A report of zero lost frames is ignored; any other count is only logged.
		if (nLostFrames == 0) {
			return;
		}
		Logger.e(TAG, String.format("Lost %d frames", nLostFrames));
	}

	@Override
	public void onBiopluxError(CommandError commandError) {
        // Only a channel-mask error reaches the UI; every error, including a null one, is logged
        // with the device address.
        if(commandError != null && commandError.equals(CommandError.EBAD_CHMASK)){
            Message message = handler.obtainMessage();
            message.what = ON_EBAD_CHMASK; // to warn about channels mask error
            Bundle bundle = new Bundle();
            message.setData(bundle);
            handler.sendMessage(message);
        }

        Logger.e(TAG, "On bioplux error: " + device.getAddress() + " - " + commandError);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts reach every manager, so both the data and command-reply branches drop
        // anything whose identifier differs from this device's address.
        String action = intent.getAction();
        switch (action) {
            case "info.telvavo.api.ACTION_DATA_AVAILABLE":
                if (!intent.hasExtra("info.telvavo.api.EXTRA_DATA")) {
                    return;
                }
                Parcelable frame = intent.getParcelableExtra("info.telvavo.api.EXTRA_DATA");
                // An exact class match, so a subclass of BiopluxFrame is ignored.
                if (frame.getClass().equals(BiopluxFrame.class)) {
                    // Deal with the received frame
                    BiopluxFrame biopluxFrame = (BiopluxFrame) frame;
                    if (!biopluxFrame.getIdentifier().equals(device.getAddress())) {
                        return;
                    }
                    // Without a client evaluator the frame is dropped entirely, including from
                    // saving.
                    if (clientEvaluator == null) {
                        return;
                    }
                    if (mHandlerThreadHandler != null && isReadyToSaveData) {
                        // Send data to be saved
                        mHandlerThreadHandler.obtainMessage(BIOPLUX_DATA_AVAILABLE, frame).sendToTarget();
                    }
                    if (!isVisualizationEnabled) {
                        testDigitalInput(new int[]{biopluxFrame.getDigitalInput()});
                    } else {
                        if (isMeanCalculationNeeded) {
                            valueCounter++;
                            if (valueCounter % envelopeLength == 0) {
                                valueCounter = 0;
                                // Client can plot the frame
                                clientEvaluator.onDataAvailable(acquisitionDevice, frame);
                            }
                        } else {
                            // Client can plot the frame
                            clientEvaluator.onDataAvailable(acquisitionDevice, frame);
                        }
                    }
                }
                break;
            case "info.telvavo.api.ACTION_COMMAND_REPLY":
                String identifier = intent.getStringExtra("info.telvavo.api.IDENTIFIER");
                if (!identifier.equals(device.getAddress())) {
                    return;
                }
                // A missing or null reply ends handling here, before any class checks.
                if (!intent.hasExtra("info.telvavo.api.EXTRA_COMMAND_REPLY") || intent.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY") == null) {
                    return;
                }
                Parcelable replyParcelable = intent.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
                Logger.d(TAG, "ACTION_COMMAND_REPLY extra instance of: " + replyParcelable.getClass().getSimpleName());
                // Device and event replies are consumed here and not forwarded to the base class.
                if (replyParcelable.getClass().equals(PLUXDevice.class)) {
                    return;
                } else if (replyParcelable.getClass().equals(EventData.class)) {
                    return;
                } else if (replyParcelable.getClass().equals(CommandReplyString.class)) {
                    Logger.d(TAG, "Command reply: " + ((CommandReplyString) replyParcelable).getCommandReply());
                    // Any text reply advances the parameter sequence; after the last sensor's
                    // reply the flag is cleared and streaming starts.
                    if (settingParameters) {
                        if (!activeDigitalSensorsIterator.hasNext()) {
                            settingParameters = false;
                            try {
                                bioplux.start(device.getSamplingRate(), ((BiosignalsDevice) device).getSources());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            setParameter(activeDigitalSensorsIterator.next());
                        }
                    }
                    return;
                } else if (replyParcelable instanceof DeviceProperties) {
                    String id = intent.getStringExtra("info.telvavo.api.IDENTIFIER");
                    DeviceProperties deviceInformation = (DeviceProperties) replyParcelable;
                    if (!id.equals(device.getAddress())) {
                        return;
                    }
                    device.setFirmwareVersion(deviceInformation.getFwVersion());
                    if (biosignalspluxConfiguration != null) {
                        biosignalspluxConfiguration.onBiosignalsDevicePropertiesAvailable(deviceInformation);
                    } else {
                        startAcquisition();
                    }
                } else if (replyParcelable instanceof DeviceSensorsProperties){
                    DeviceSensorsProperties deviceSensorsProperties = (DeviceSensorsProperties) replyParcelable;
                    if (biosignalspluxConfiguration != null) {
                        biosignalspluxConfiguration.onBiosignalsSensorsAvailable(deviceSensorsProperties);
                    }
                } else {
                    // Reply types not handled above, and all other actions below, go to the base
                    // class.
                    super.onReceive(context, intent);
                }
                break;
            default:
                super.onReceive(context, intent);
                break;
        }
    }
}
