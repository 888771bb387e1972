/*
 * Turns a raw sensor-description byte record read from a device port into a typed BaseSensor.
 * getSensor first decodes the fields that the typed sensors share (address, flags, sample rate,
 * channel mask, type flags, timestamp and sleeve colour) at fixed offsets. It then switches on the
 * caller-supplied SensorClass to build the matching subtype. Bytes 24–31 go to a class-specific
 * private decoder, and for ECG, EMG and XYZ bytes 32–47 go with them. Each decoder reads
 * little-endian 16-bit fields, scales some of them by a fixed divisor and passes them to the
 * sensor's setter, casting the BaseSensor back to the subtype that the switch created.
 */
package info.telvavo.api.bioplux.utils;

import info.telvavo.api.bioplux.enums.sensors.EmgSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.ForceSensorUnit;
import info.telvavo.api.bioplux.enums.sensors.ForceSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.RespSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.enums.sensors.SpO2SensorVariant;
import info.telvavo.api.bioplux.utils.sensors.AccSensor;
import info.telvavo.api.bioplux.utils.sensors.DefaultSensor;
import info.telvavo.api.bioplux.utils.sensors.EcgSensor;
import info.telvavo.api.bioplux.utils.sensors.EdaBvpSensor;
import info.telvavo.api.bioplux.utils.sensors.EegGoniRespSensor;
import info.telvavo.api.bioplux.utils.sensors.EmgSensor;
import info.telvavo.api.bioplux.utils.sensors.ForceSensor;
import info.telvavo.api.bioplux.utils.sensors.LightSensor;
import info.telvavo.api.bioplux.utils.sensors.RespSensor;
import info.telvavo.api.bioplux.utils.sensors.SpO2Sensor;
import info.telvavo.api.bioplux.utils.sensors.UnknownSensor;
import info.telvavo.api.bioplux.utils.sensors.base.BaseSensor;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SensorFactory {

    /**
     * The direct reads need result to reach at least index 20. Arrays.copyOfRange pads with zeros
     * past the end of a shorter array, but it throws if its start index exceeds the length. Bytes
     * 0, 7, 9, 15 and 21–23 are not read. The port is stored on every sensor built, UNKNOWN
     * included.
     */
    public BaseSensor getSensor(SensorClass sensorClass, byte[] result, int port) {

        // Six address bytes, indices 1 through 6.
        byte[] sensorAddress = Arrays.copyOfRange(result, 1, 7);

        int sensorFlags = result[8] & 0xFF;
        // 24-bit little-endian value: byte 10 is the low byte, 11 the middle and 12 the high. For
        // example, bytes 0xE8, 0x03, 0x00 give 1000.
        int sampleRate = ((((result[11] & 0xFF) << 8)) | ((result[10] & 0xFF)) | ((result[12] & 0xFF) << 16));

        byte activeChannelMask = result[13];
        SensorSleeveColor sensorSleeveColor = SensorSleeveColor.getSensorSleeveColor(result[20]);
        SensorType sensorType = new SensorType(result[14]);
        // Bytes 16–19 hold a 32-bit little-endian value. Reversing them into the low half of a
        // big-endian 8-byte buffer (ByteBuffer's default order) yields that value as an unsigned
        // long, which is then multiplied by 1000. For example, bytes 0x10, 0x00, 0x00, 0x00 give
        // 16 and then a timestamp of 16000.
        byte[] timestampBytes = { 0, 0, 0, 0, result[19], result[18], result[17], result[16] };
        long timestamp = ByteBuffer.wrap(timestampBytes).getLong() * 1000;

        // Class-specific block: every decoder gets bytes 24–31, while bytes 32–47 go only to the
        // ECG/EMG and accelerometer decoders.
        byte[] sensorCharacteristics = Arrays.copyOfRange(result, 24, 32);
        byte[] extraCalibrationInfo = Arrays.copyOfRange(result, 32, 48);

        // UNKNOWN keeps only the address and port. EDA/BVP and EEG/GONI share a subtype each.
        // Any other class becomes a DefaultSensor with no characteristics parsed.
        switch (sensorClass) {
            case UNKNOWN: {
                return new UnknownSensor(sensorAddress, port);
            }
            case ECG: {
                EcgSensor ecg = new EcgSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setEcgEmgSensorCharacteristics(ecg, sensorCharacteristics, extraCalibrationInfo);
                return ecg;
            }
            case EMG: {
                EmgSensor emg = new EmgSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setEcgEmgSensorCharacteristics(emg, sensorCharacteristics, extraCalibrationInfo);
                return emg;
            }
            case XYZ: {
                AccSensor acc = new AccSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setAccSensorCharacteristics(acc, sensorCharacteristics, extraCalibrationInfo);
                return acc;
            }
            // EDA and BVP share one subtype and one decoder; only the low-pass divisor inside that
            // decoder depends on which of the two classes was passed.
            case EDA:
            case BVP: {
                EdaBvpSensor edaBvp = new EdaBvpSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setEdaBvpSensorCharacteristics(edaBvp, sensorCharacteristics);
                return edaBvp;
            }
            case EEG:
            case GONI: {
                EegGoniRespSensor eegGoni = new EegGoniRespSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setEegGoniSensorCharacteristics(eegGoni, sensorCharacteristics);
                return eegGoni;
            }
            case RESP: {
                RespSensor resp = new RespSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setRespSensorCharacteristics(resp, sensorCharacteristics);
                return resp;
            }

            case SpO2: {
                SpO2Sensor spO2Sensor = new SpO2Sensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setSpO2SensorCharacteristics(spO2Sensor, sensorCharacteristics);
                return spO2Sensor;
            }
            case FORCE: {
                ForceSensor force = new ForceSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setForceSensorCharacteristics(force, sensorCharacteristics);
                return force;
            }
            case LIGHT: {
                LightSensor light = new LightSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
                setLightSensorCharacteristics(light, sensorCharacteristics);
                return light;
            }
            default:
                return new DefaultSensor(sensorAddress, sensorFlags, sensorClass, sampleRate, activeChannelMask, sensorType, timestamp, sensorSleeveColor, port);
        }
    }

    private void setSpO2SensorCharacteristics(BaseSensor spO2, byte[] sensorCharacteristics) {
        // Two bytes are combined as little-endian 16-bit values. The high byte is masked with
        // 0xFFFF after the shift because a negative byte sign-extends. For example, bytes 0x32,
        // 0x00 give 50, and 0x00, 0x80 give 32768 rather than a negative number.
        int powerFrequency = sensorCharacteristics[0] & 0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF);
        int sensorId = sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF);

        // The red and infrared defaults are single unsigned bytes in the range 0–255.
        int redDefaultValue = sensorCharacteristics[4] & 0xFF;
        int irDefaultValue = sensorCharacteristics[5] & 0xFF;

        SpO2SensorVariant variant = SpO2SensorVariant.getSpO2SensorVariant((byte) (sensorCharacteristics[6] & 0xFF));

        ((SpO2Sensor)spO2).setSpO2SensorCaracteristics(powerFrequency, sensorId, redDefaultValue, irDefaultValue, variant);
    }

    private void setLightSensorCharacteristics(BaseSensor light, byte[] sensorCharacteristics) {
        int powerFrequency = sensorCharacteristics[0] & 0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF);
        // The gain is one unsigned byte in tenths: a raw 25 becomes 2.5.
        double adcGain = (sensorCharacteristics[2] & 0xFF) / 10.0d;

        ((LightSensor)light).setLightSensorCharacteristics(powerFrequency, adcGain);
    }

    private void setForceSensorCharacteristics(BaseSensor force, byte[] sensorCharacteristics) {
        ForceSensorVariant forceVariant = ForceSensorVariant.getForceSensorVariant((byte) (sensorCharacteristics[0] & 0xFF));
        // The low seven bits of byte 1 pick the unit. The top bit is a separate flag that marks
        // both calibration factors as negative.
        ForceSensorUnit unit = ForceSensorUnit.getForceSensorUnit((byte) (sensorCharacteristics[1] & 0x7F));
        boolean negativeFactors = (sensorCharacteristics[1] & 0x80) == 0x80;
        int samplingFrequency = sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF);
        // When the flag is set, bit 15 is forced on in the 16-bit value, but the result stays a
        // positive int with no sign extension. For example, 0x0064 becomes 0x8064, which is 32868.
        int FCalibrationFactor = negativeFactors ? ((sensorCharacteristics[4] & 0xFF) | ((sensorCharacteristics[5] << 8) & 0xFFFF) | 0x8000) :
                ((sensorCharacteristics[4] & 0xFF) | ((sensorCharacteristics[5] << 8) & 0xFFFF));
        int FOffSetUncalibrated = negativeFactors ? ((sensorCharacteristics[6] & 0xFF) | ((sensorCharacteristics[7] << 8) & 0xFFFF) | 0x8000) :
                ((sensorCharacteristics[6] & 0xFF) | ((sensorCharacteristics[7] << 8) & 0xFFFF));

        ((ForceSensor)force).setForceSensorCaracteristics(unit, samplingFrequency, FCalibrationFactor, FOffSetUncalibrated, forceVariant);
    }

    private void setRespSensorCharacteristics(BaseSensor resp, byte[] sensorCharacteristics) {
        // The scales differ per field: high-pass is in tenths, low-pass in thousandths and buffer
        // size in tenths. For example, a raw 500 gives 50.0 for high-pass but 0.5 for low-pass.
        double freqHighPass        = (sensorCharacteristics[0] & 0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF)) / 10.0d;
        double freqLowPass         = (sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF)) / 1000.0d;
        double respBufferSize      = (sensorCharacteristics[4] & 0xFF | ((sensorCharacteristics[5] << 8) & 0xFFFF)) / 10.0d;
        RespSensorVariant variant  = RespSensorVariant.getRespSensorVariant((byte) (sensorCharacteristics[6] & 0xFF));

        ((RespSensor)resp).setRespSensorCharacteristics(freqHighPass, freqLowPass, respBufferSize, variant);
    }

    private void setEegGoniSensorCharacteristics(BaseSensor eegGoni, byte[] sensorCharacteristics) {

        // Gain and power-line frequency are in tenths, while the sampling frequency is taken
        // unscaled.
        double gain                   = (sensorCharacteristics[0] &  0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF)) / 10.0d;
        double powerLineFilterFreq    = (sensorCharacteristics[2] &  0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF)) / 10.0d;
        int samplingFrequency = (sensorCharacteristics[4] &  0xFF | ((sensorCharacteristics[5] << 8) & 0xFFFF));

        ((EegGoniRespSensor)eegGoni).setEegGoniRespSensorCharacteristics(gain, powerLineFilterFreq, samplingFrequency);
    }

    private void setAccSensorCharacteristics(BaseSensor acc, byte[] sensorCharacteristics, byte[] extraCalibrationInfo) {
        // Byte 0 becomes a one-character name by decoding that single byte as UTF-8; values above
        // 0x7F are not valid on their own and decode to the replacement character.
        String name = new String(new byte[]{(byte) (sensorCharacteristics[0] & 0xFF)}, StandardCharsets.UTF_8);
        int channelState = sensorCharacteristics[1] & 0xFF;
        int samplingFrequency = sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF);

        // The axis calibrations are 16-bit values in tenths; only X and Y are read, from bytes
        // 4–7.
        double accXCal = ((sensorCharacteristics[4] & 0xFF) | ((sensorCharacteristics[5] << 8) & 0xFFFF)) / 10.0d;
        double accYCal = ((sensorCharacteristics[6] & 0xFF) | ((sensorCharacteristics[7] << 8) & 0xFFFF)) / 10.0d;

        // The gains come from the extra calibration block and are shifted left by 4, which
        // multiplies them by 16: a raw 100 becomes 1600.
        int gainAccX = (((extraCalibrationInfo[0] & 0xFF) | ((extraCalibrationInfo[1] << 8) & 0xFFFF)) << 4);
        int gainAccY = (((extraCalibrationInfo[2] & 0xFF) | ((extraCalibrationInfo[3] << 8) & 0xFFFF)) << 4);

        ((AccSensor)acc).setAccSensorCharacteristics(name, channelState, samplingFrequency, accXCal, accYCal, gainAccX, gainAccY);
    }

    private void setEdaBvpSensorCharacteristics(BaseSensor edaBvp, byte[] sensorCharacteristics) {
        double freqHighPass  = (sensorCharacteristics[0] & 0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF)) / 10.0d;
        // The low-pass divisor depends on the class stored by the constructor: BVP uses hundredths
        // and EDA tenths. A raw 150 therefore gives 1.5 for BVP and 15.0 for EDA.
        double freqLowPass   = (sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF)) / (((SensorProperties) edaBvp).getSensorClass().equals(SensorClass.BVP) ? 100.0d : 10.0d);
        // Power frequency and the ADC gain factor are both in hundredths.
        double powerFrequency = (sensorCharacteristics[4] & 0xFF | ((sensorCharacteristics[5] << 8) & 0xFFFF)) / 100.0d;
        double adcGainFactor = (sensorCharacteristics[6] & 0xFF | ((sensorCharacteristics[7] << 8) & 0xFFFF)) / 100.0d;

        ((EdaBvpSensor)edaBvp).setEdaBvpSensorCharacteristics(freqHighPass, freqLowPass, powerFrequency, adcGainFactor);
    }

    private void setEcgEmgSensorCharacteristics(BaseSensor ecgEmg, byte[] sensorCharacteristics, byte[] extraCalibrationInfo) {
        double freqHighPass = (sensorCharacteristics[0] & 0xFF | ((sensorCharacteristics[1] << 8) & 0xFFFF)) / 10.0d;
        double freqLowPass = (sensorCharacteristics[2] & 0xFF | ((sensorCharacteristics[3] << 8) & 0xFFFF)) / 10.0d;
        // The filter type is kept as a raw 16-bit code and is not scaled.
        int powerLineFilterType = sensorCharacteristics[4] & 0xFF | ((sensorCharacteristics[5] << 8) & 0xFFFF);

        // The supply voltage and five per-channel gain constants come from bytes 0–11 of the extra
        // block as 16-bit values in hundredths. For example, bytes 0x4A, 0x01 (330) give 3.30.
        double vcc = (extraCalibrationInfo[0] & 0xFF | ((extraCalibrationInfo[1] << 8) & 0xFFFF)) / 100.0d;
        double gainAccuracyConstCh1 = (extraCalibrationInfo[2] & 0xFF | ((extraCalibrationInfo[3] << 8) & 0xFFFF)) / 100.0d;
        double gainAccuracyConstCh2 = (extraCalibrationInfo[4] & 0xFF | ((extraCalibrationInfo[5] << 8) & 0xFFFF)) / 100.0d;
        double gainAccuracyConstCh3 = (extraCalibrationInfo[6] & 0xFF | ((extraCalibrationInfo[7] << 8) & 0xFFFF)) / 100.0d;
        double gainAccuracyConstCh4 = (extraCalibrationInfo[8] & 0xFF | ((extraCalibrationInfo[9] << 8) & 0xFFFF)) / 100.0d;
        double gainAccuracyConstCh5 = (extraCalibrationInfo[10] & 0xFF | ((extraCalibrationInfo[11] << 8) & 0xFFFF)) / 100.0d;

        // Only ECG takes the first branch. Any other class that reaches here (EMG, from getSensor)
        // also reads an EMG variant from byte 6.
        if (((SensorProperties) ecgEmg).getSensorClass().equals(SensorClass.ECG)) {
            ((EcgSensor) ecgEmg).setEcgSensorCharacteristics(freqHighPass, freqLowPass, powerLineFilterType, vcc, gainAccuracyConstCh1, gainAccuracyConstCh2,
                    gainAccuracyConstCh3, gainAccuracyConstCh4, gainAccuracyConstCh5);
        } else {
            EmgSensorVariant emgVariant = EmgSensorVariant.getEmgSensorVariant((byte) (sensorCharacteristics[6] & 0xFF));
            ((EmgSensor) ecgEmg).setEmgSensorCharacteristics(freqHighPass, freqLowPass, powerLineFilterType, emgVariant, vcc, gainAccuracyConstCh1, gainAccuracyConstCh2,
                    gainAccuracyConstCh3, gainAccuracyConstCh4, gainAccuracyConstCh5);
        }
    }
}
