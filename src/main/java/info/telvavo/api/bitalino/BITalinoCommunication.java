package info.telvavo.api.bitalino;

import android.content.Context;

import info.telvavo.api.DeviceCommunication;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.interfaces.OnDataAvailable;

import java.util.List;

/**
 * Base of the BITalino transports. A BITalino starts with a sampling rate and its analog
 * channels (0 to 5 for A1 to A6); its digital outputs and PWM output can be set while acquiring.
 */
public abstract class BITalinoCommunication extends DeviceCommunication {

    protected final OnDataAvailable callback;

    public BITalinoCommunication(Context context, OnDataAvailable callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * BITalino devices start with a sampling rate and analog channels; see start(int, int[]).
     */
    @Override
    public void start(float frequency, List<Source> sources) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
    }

    /**
     * Sets the digital outputs, one value (0 or 1) per output.
     */
    public abstract void trigger(int[] digitalOutputs) throws PLUXException;

    /**
     * Sets the PWM output, 0 to 255.
     */
    public abstract void pwm(int value) throws PLUXException;
}
