package info.telvavo.api.bitalino;

import android.content.Context;

import info.telvavo.api.PLUXException;
import info.telvavo.api.bitalino.ble.BLECommunication;
import info.telvavo.api.bitalino.bth.BTHCommunication;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;

/**
 * Gives the BITalino transport for a type of communication; dual-mode devices use classic
 * Bluetooth. Both deliver their frames through the data callback.
 */
public class BITalinoCommunicationFactory {

    public BITalinoCommunication getCommunication(TypeOfCommunication typeOfCommunication, Context context, OnDataAvailable onDataAvailable) throws PLUXException {
        switch (typeOfCommunication) {
            case BTH:
            case DUAL:
                return new BTHCommunication(context, onDataAvailable);
            case BLE:
                return new BLECommunication(context, onDataAvailable);
            default:
                throw new PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE);
        }
    }
}
