/*
 * Chooses the DeviceCommunication implementation: INTERNAL gets MobileDeviceCommunication, and
 * every other CommunicationType gets SmartwatchCommunication.
 */
package info.telvavo.internal.sensors.api;

import android.content.Context;

import info.telvavo.internal.sensors.api.enums.CommunicationType;
import info.telvavo.internal.sensors.api.interfaces.OnDataAvailable;

public class DeviceCommunicationFactory {

    public static DeviceCommunication getDeviceCommunicationByType(CommunicationType type, Context context, OnDataAvailable onDataAvailable){
        // type.equals is called on the argument, so a null type throws NullPointerException.
        if(type.equals(CommunicationType.INTERNAL))
            return new MobileDeviceCommunication(context, onDataAvailable);
        else
            return new SmartwatchCommunication(context, onDataAvailable);
    }
}
