package info.telvavo.api.bioplux;

import android.content.Context;

import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.ble.BLECommunication;
import info.telvavo.api.bioplux.bth.BTHCommunication;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;

/**
 * Gives the bioplux transport for a type of communication; dual-mode devices use classic
 * Bluetooth. Over BLE frames are broadcast, so the data callback is not used there.
 */
public class BiopluxCommunicationFactory {

    public BiopluxCommunication getCommunication(TypeOfCommunication typeOfCommunication, Context context, OnDataAvailable onDataAvailable) throws PLUXException {
        return getCommunication(typeOfCommunication, context, onDataAvailable, null);
    }

    public BiopluxCommunication getCommunication(TypeOfCommunication typeOfCommunication, Context context, OnDataAvailable onDataAvailable, OnBiopluxError onBiopluxError) throws PLUXException {
        switch (typeOfCommunication) {
            case BTH:
            case DUAL:
                return new BTHCommunication(context, onDataAvailable, onBiopluxError);
            case BLE:
                return new BLECommunication(context, onBiopluxError);
            default:
                throw new PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE);
        }
    }
}
