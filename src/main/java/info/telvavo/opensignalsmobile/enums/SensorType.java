/*
 * Turns each sensor kind's raw integer sample into a physical reading, and supplies the bounds,
 * display name, number format and file label for that reading. Every constant overrides
 * getConvertedValue, getMin, getMax, getName, getStringFormat and getTxtFileName, and several of
 * these branch on the PLUXDevices value passed in. The conversions call the public static transfer
 * functions at the end of the enum. Many of those functions scale by 2^resolution, and some read
 * vcc from DeviceProperties for the device or clamp the raw input first. Text comes from Android
 * string resources through OpenSignalsMobileApp's context. The static helpers translate between
 * SensorType arrays and int arrays, using the enum ordinal as the id.
 */
package info.telvavo.opensignalsmobile.enums;

import info.telvavo.opensignalsmobile.OpenSignalsMobileApp;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.interfaces.Sensor;

/**
 * This enum contains a set of available PLUX sensors and their corresponding features. These comprise
 * the display name, the file name, the raw to sensor transfer function, the sample string format
 * and the minimum and maximum values.
 * <p>
 * It also provides identifiers for all available sensors as well as methods to retrieve the names,
 * the respective names for the txt file or the minimum to maximum range of each sensor.
 */

public enum SensorType implements Sensor {

	//region Enum constants
	ABAT {
		// The battery conversion returns raw·2·vcc/2^resolution. Raw 0 gives 0, matching getMin.
		// The top raw value 2^resolution − 1 gives just under 2·vcc, the bound getMax returns.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bitalinoBatTransferFunction(value, resolution, pluxDevice);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() * 2;
		}

		// Every getName and getTxtFileName resolves its resource through the application context
		// at call time, so the text follows the app's current resources. getText(...).toString()
		// yields the plain string, dropping any styling the resource carries.
		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_abat_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_volt_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_abat).toString();
		}
	},
	ACC {
		// BIOSIGNALSPLUXSOLO, MUSCLEBAN, GESTUREPLUX and BIOSIGNALSPLUXFNIRS use the ±4
		// conversion, and all other devices use the bitalino formula. getMin and getMax repeat the
		// same four-device test to return ±4 or ±3, so the three lists must change together for
		// the bounds to keep matching the conversion.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXSOLO) || pluxDevice.equals(PLUXDevices.MUSCLEBAN) || pluxDevice.equals(PLUXDevices.GESTUREPLUX) || pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
				return biosignalspluxSOLOAccTransferFunction(value, resolution);
			} else {
				return bitalinoAccTransferFunction(value, resolution, pluxDevice);
			}
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXSOLO) || pluxDevice.equals(PLUXDevices.MUSCLEBAN) || pluxDevice.equals(PLUXDevices.GESTUREPLUX) || pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
				return -4f;
			} else {
				return -3f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXSOLO) || pluxDevice.equals(PLUXDevices.MUSCLEBAN) || pluxDevice.equals(PLUXDevices.GESTUREPLUX) || pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
				return 4f;
			} else {
				return 3f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_acc_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_acc_value_format);
		}

		// The file-label grouping is not the conversion grouping. BIOSIGNALSPLUXFNIRS shares the
		// ±4 conversion but gets the _acc_ext label, the same resource getName returns, while the
		// other three devices get the gacc label.
		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXSOLO) || pluxDevice.equals(PLUXDevices.MUSCLEBAN) || pluxDevice.equals(PLUXDevices.GESTUREPLUX)) {
				return OpenSignalsMobileApp.getContext().getString(R.string.set_device_preferences_gacc);
			} else if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
				return OpenSignalsMobileApp.getContext().getString(R.string.set_device_preferences_acc_ext);
			} else {
				return OpenSignalsMobileApp.getContext().getString(R.string.set_device_preferences_acc_bit_rev);
			}
		}
	},
	BVP {
		// bvpTransferFunction divides raw by 2^resolution, so results lie in [0, 1) whatever the
		// device; pluxDevice is not read here or in the bounds.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bvpTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 1f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_bvp_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_bvp_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_bvp).toString();
		}
	},
	CO2 {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bitalinoCO2TransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		// 2^10·(1 − 2^−resolution) equals (2^resolution − 1)·2^(10 − resolution), the CO2
		// conversion of the largest raw value. Resolution 10 gives 1023 and resolution 8 gives
		// 1020, the same as TVOC's getMax.
		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) (Math.pow(2, 10) * (1 - Math.pow(2, -resolution)));
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_co2_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_co2_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_co2).toString();
		}
	},
	CUSTOM {
		// With the default divisor of 1000 the result is (raw/2^resolution − 0.5)·vcc. Raw 0 gives
		// −vcc/2, as getMin returns, and the top raw value gives one step below vcc/2.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return defaultTransferFunction(value, DeviceProperties.getByPLUXDevice(pluxDevice).getVcc(), resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() * (-1) * 0.5f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() * 0.5f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_custom_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_custom).toString();
		}
	},
	DIA {
		// DIA and SYS share the same conversion, bounds, format and clamping, and differ only in
		// their name and file label.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bloodPressureTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 20f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 255f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_dia_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_blood_pressure_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_dia).toString();
		}
	},
	ECG {
		// BITALINO and BITALINO2 divide by 1100 and every other device by 1019. For example, with
		// vcc 3.3 at resolution 10, raw 512 gives 0, and raw 1023 gives (0.99902 −
		// 0.5)·3.3/1100·1000 ≈ 1.497, close to the ±1.5 bound below.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 1100);
			} else {
				return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 1019);
			}
		}

		// The bounds are fixed constants rather than values derived from vcc, so they do not
		// follow a device whose vcc differs.
		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return -1.5f;
			} else {
				return -1.47f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return 1.5f;
			} else {
				return 1.47f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_ecg_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_ecg_bit).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_ecg).toString();
			}
		}
	},
	EDA {
		// Three paths: BITALINO uses the reciprocal formula, and BITALINO2 and all other devices
		// use the linear formula with divisors 0.132 and 0.12. For example, BITALINO2 at
		// resolution 10 with vcc 3.3 and raw 1023 gives 3.2968/0.132 ≈ 24.98, near the 25 upper
		// bound.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			if (pluxDevice.equals(PLUXDevices.BITALINO)) {
				return bitalinoEDATransferFunction(value, resolution);
			} else if (pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return edaTransferFunction(value, resolution, deviceProperties.getVcc(), 0.132f);
			} else {
				return edaTransferFunction(value, resolution, deviceProperties.getVcc(), 0.12f);
			}
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO)) {
				return 1f;
			} else {
				return 0f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO)) {
				// For BITALINO the conversion 1/(1 − raw/2^resolution) reaches 2^resolution at raw
				// 2^resolution − 1, so this bound is that endpoint. Raw 0 gives the minimum of 1,
				// and raw 512 at resolution 10 gives 2.
				return (float) Math.pow(2, resolution);
			} else {
				return 25f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eda_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_eda_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			// Both BITALINO variants share the bit_rev label even though their conversions differ.
			if (pluxDevice.equals(PLUXDevices.BITALINO2) || pluxDevice.equals(PLUXDevices.BITALINO)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eda_bit_rev).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eda).toString();
			}
		}
	},
	EDA_ARM {
		// The conversion is vcc·raw/2^resolution − 0.07703, so raw 0 converts to −0.07703 and the
		// result grows linearly from there.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			return biosignalspluxEDAArmTransferFunction(value, resolution, deviceProperties.getVcc());
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 2.92f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eda_arm_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eda_arm).toString();
		}
	},
	EEG {
		// The extra 10^3 on top of the ×1000 inside defaultTransferFunction makes the half-span
		// 0.5·vcc/40000·10^6. With vcc 3.3 that is 41.25 and with vcc 3.0 it is 37.5, the two
		// fixed bounds returned below.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 40000f) * (float) Math.pow(10, 3);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return -41.25f;
			} else {
				return -37.5f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return 41.25f;
			} else {
				return 37.5f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eeg_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_eeg_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO2) || pluxDevice.equals(PLUXDevices.BITALINO)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eeg_bit_rev).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_eeg).toString();
			}
		}
	},
	EMG {
		// The branch order sets the result: BITALINO2 divides by 1009, MUSCLEBAN and GESTUREPLUX
		// use their own functions, BITALINO divides by 1000, and everything else divides by 1008.
		// Only the two named-function branches skip the ×1000 scaling of defaultTransferFunction.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			if (pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 1009f);
			} else if (pluxDevice.equals(PLUXDevices.MUSCLEBAN)) {
				return musclebanEMGTransferFunction(value, resolution, deviceProperties.getVcc());
			} else if (pluxDevice.equals(PLUXDevices.GESTUREPLUX)) {
				return gesturepluxEMGTransferFunction(value, resolution, deviceProperties.getVcc());
			} else if (pluxDevice.equals(PLUXDevices.BITALINO)) {
				return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 1000f);
			} else {
				return defaultTransferFunction(value, deviceProperties.getVcc(), resolution, 1008f);
			}
		}

		// Only MUSCLEBAN has fixed bounds of ±1.14. Every other device uses ±vcc/2 read from
		// DeviceProperties, so the plot range scales with the device supply.
		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.MUSCLEBAN)) {
				return -1.14f;
			} else {
				return -DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() * 0.5f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.MUSCLEBAN)) {
				return 1.14f;
			} else {
				return DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() * 0.5f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_emg_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		// The three label groups are the BITALINO variants, MUSCLEBAN with GESTUREPLUX, and all
		// remaining devices.
		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO2) || pluxDevice.equals(PLUXDevices.BITALINO)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_emg_bit_rev).toString();
			} else if (pluxDevice.equals(PLUXDevices.MUSCLEBAN) || pluxDevice.equals(PLUXDevices.GESTUREPLUX)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_g_emg).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_emg).toString();
			}
		}
	},
	EMG_ENVELOPE {
		// The envelope divides by 2^resolution − 1 and has no 0.5 offset. Raw 0 gives 0, and the
		// top raw value gives exactly vcc/1100·1000, with the 1100 divisor fixed here.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			return emgEnvelopeTransferFunction(value, resolution, deviceProperties.getVcc(), 1100f);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 2.28f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_emg_envelope_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		// This reuses the set_device_preferences_emg label that EMG returns for devices outside
		// its two named groups.
		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_emg).toString();
		}
	},
	FNIRS {
		// The conversion depends only on resolution: 16-bit samples scale to at most 0.15, and
		// 24-bit samples are scaled up and clamped to ±1.2.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxFNIRSTransferFunction(value, resolution);
		}

		// NaN as a bound makes every ordered comparison against it false in Java, so code using
		// this value must test Float.isNaN. FNIRS, SPO2_ARM, SPO2_FINGER and ANDROID return NaN
		// here.
		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return Float.NaN;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 0.15f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fnirs_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_spo2_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fnirs).toString();
		}
	},
	FSR_I {
		// At resolution 16, raw 65535 gives 2.39537954e-6·65535² + 0.156207696·65535 ≈ 20524.7,
		// which times 10^-3 is 20.52, the bound getMax returns.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxFSRITransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 20.52f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_I_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_hand_grip_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_I).toString();
		}
	},
	FSR_II {
		// FSR_II, FSR_III and FSR_IV all call the same function with the same 0..9.35 bounds. They
		// differ only in their name and file label.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxFSRIITransferFunction(pluxDevice, value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 9.35f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_II_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_hand_grip_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_II).toString();
		}
	},
	FSR_III {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxFSRIITransferFunction(pluxDevice, value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 9.35f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_III_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_hand_grip_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_III).toString();
		}
	},
	FSR_IV {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxFSRIITransferFunction(pluxDevice, value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 9.35f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_IV_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_hand_grip_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_fsr_IV).toString();
		}
	},
	GLUC {
		// The glucometer function clamps raw from below and above before the linear map. Its
		// bounds of 20 and 255.2 − 2^(10−resolution)·0.25 are the same expressions HR uses for its
		// upper bound.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return glucometerTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 20f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			// At resolution 10 this is 255.2 − 0.25 = 254.95, and at resolution 8 it is 255.2 − 1
			// = 254.2.
			return (float) (255.2f - Math.pow(2, (10 - resolution)) * 0.25);
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_gluc_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_glucometer_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_gluc).toString();
		}
	},
	GONIO {
		// The goniometer function clamps raw so the output stays near ±150 degrees-scale units,
		// the bounds returned below.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return gonioTransferFunction(value, resolution, DeviceProperties.getByPLUXDevice(pluxDevice).getVcc());
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -150;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 150;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_gonio_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_gonio_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_gonio).toString();
		}
	},
	HANDGR {
		// With divisor 15.3259 the ×1000 inside defaultTransferFunction leaves (raw/2^resolution −
		// 0.5)·vcc/0.0153259. getMin is the raw-0 value −vcc/0.0306518, and getMax is the raw
		// 2^resolution − 1 value.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return defaultTransferFunction(value, DeviceProperties.getByPLUXDevice(pluxDevice).getVcc(), resolution, 15.3259f);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -DeviceProperties.getByPLUXDevice(pluxDevice).getVcc() / 0.0306518f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			float vcc = DeviceProperties.getByPLUXDevice(pluxDevice).getVcc();
			// 0.0153259f = 15.3259f / 1000f
			return (float) (((vcc / 2) - (vcc / Math.pow(2, resolution))) / 0.0153259f);
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_handgr_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_handgr).toString();
		}
	},
	HR {
		// This uses the same formula as bitalinoOximeterTransferFunction: raw 0 gives −0.8, as
		// getMin returns, and at resolution 10 raw 1023 gives 254.95.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return heartRateTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -0.8f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) (255.2f - Math.pow(2, (10 - resolution)) * 0.25);
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_hr_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_heart_rate_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_hr).toString();
		}
	},
	LOAD_CELL {
		// Samples pass through unchanged, so the range is the raw span 0..2^resolution − 1.
		// PLATFORM and RAW return the same values.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return value;
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) Math.pow(2, resolution) - 1f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_load_cell_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_hand_grip_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_load_cell).toString();
		}
	},
	LUX {
		// raw/2^resolution·100 puts results in [0, 100), matching the 0..100 bounds.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return luxTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 100f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_lux_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_resp_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_lux).toString();
		}
	},
	MAG {
		// The magnetometer function itself clamps to ±100, so converted values never leave these
		// bounds.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return muscleBanMagnetometerTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -100f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 100;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_mag_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_magnetometer_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_mag).toString();
		}
	},
	MICRO {
		// The result is the fraction raw/2^resolution, in [0, 1).
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return relativeRawTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 1f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_micro_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_raw_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_micro).toString();
		}
	},
	OXI {
		// BITALINO and BITALINO2 use the bitalino formula and the −0.8..254.95 style bounds. All
		// other devices use the 0..253 scale. getMin, getMax and getTxtFileName repeat the same
		// two-device test.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return bitalinoOximeterTransferFunction(value, resolution);
			} else {
				return biosignalspluxOximeterTransferFunction(value, resolution);
			}
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return -0.8f;
			} else {
				return 0f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				// At resolution 10 this is 254.95, the bitalino conversion of raw 1023.
				return (float) (255.2 - (Math.pow(2, (10 - resolution)) * 0.25));
			} else {
				// 253 is the biosignalsplux conversion at the top raw value: (2^resolution −
				// 1)·2.53/(2^resolution − 1)·100.
				return 253f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_oxi_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_oximeter_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_oxi_bit).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_oxi).toString();
			}
		}
	},
	PLATFORM {
		// Samples pass through unchanged, and the bounds are the raw span.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return value;
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) (Math.pow(2, resolution) - 1);
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_platform_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_platform_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_platform).toString();
		}
	},
	PULSE_OXI {
		// Unlike OXI, this applies the bitalino formula for every device, so its bounds also match
		// that formula at every device.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bitalinoOximeterTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -0.8f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) (255.2 - Math.pow(2, (10 - resolution)) * 0.25);
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_pulse_oxi_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_oximeter_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_pulse_oxi).toString();
		}
	},
	RAW {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return value;
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return (float) Math.pow(2, resolution) - 1f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_raw_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_raw_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_raw).toString();
		}
	},
	RESP {
		// BITALINO variants pass the raw sample through with bounds 0..2^resolution − 1. Other
		// devices get vcc·raw/2^resolution with bounds 0..vcc.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return value;
			} else {
				return respTransferFunction(value, resolution, deviceProperties.getVcc());
			}
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return (float) Math.pow(2, resolution) - 1f;
			} else {
				return DeviceProperties.getByPLUXDevice(pluxDevice).getVcc();
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_resp_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_default_volt_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_resp_bit).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_resp).toString();
			}
		}
	},
	SPO2_ARM {
		// biosignalspluxArmSpO2TransferFunction and biosignalspluxSpO2TransferFunction compute the
		// same raw·1.2/2^resolution. SPO2_ARM and SPO2_FINGER therefore convert identically, with
		// only their LED defaults and labels differing.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxArmSpO2TransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return Float.NaN;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 1.2f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_spo2_arm_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_spo2_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_spo2_arm).toString();
		}
	},
	SPO2_FINGER {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxSpO2TransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return Float.NaN;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 1.2f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_spo2_fing_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_spo2_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_spo2_fing).toString();
		}
	},
	SYS {
		// This repeats DIA's conversion and bounds.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bloodPressureTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 20f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 255f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_sys_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_blood_pressure_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_sys).toString();
		}
	},
	TEMP {
		// BITALINO variants use the linear formula, with bounds −50 (raw 0) up to its value at raw
		// 2^resolution − 1. Other devices use the clamped thermistor formula, with bounds 0..50.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return bitalinoTempTransferFunction(value, resolution, deviceProperties.getVcc());
			} else {
				return tempTransferFunction(value, resolution, deviceProperties.getVcc());
			}
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return -50f;
			} else {
				return 0f;
			}
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);
				// This is bitalinoTempTransferFunction evaluated at raw 2^resolution − 1: (vcc −
				// vcc/2^resolution − 0.5)·100.
				return (float) ((deviceProperties.getVcc() - (deviceProperties.getVcc() / Math.pow(2, resolution)) - 0.5) * 100);
			} else {
				return 50f;
			}
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_temp_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_temp_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_temp_bit).toString();
			} else {
				return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_temp).toString();
			}
		}
	},
	TEMPw {
		// The thermistor formula applies for every device here, unlike TEMP, which switches to the
		// linear formula on BITALINO variants.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return tempTransferFunction(value, resolution, DeviceProperties.getByPLUXDevice(pluxDevice).getVcc());
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 50f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_temp_w_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_temp_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_temp_w).toString();
		}
	},
	TVOC {
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return bitalinoTVOCTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return 0f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			// This is the TVOC conversion of raw 2^resolution − 1; at resolution 8 it is 255·4 =
			// 1020.
			return (float) ((Math.pow(2, resolution) - 1) * Math.pow(2, 10 - resolution));
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_tvoc_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_tvoc_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_tvoc).toString();
		}
	},
	XYZ {
		// The conversion ignores pluxDevice and maps the full raw span to about ±3.6; see
		// biosignalspluxAccTransferFunction for the trace.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return biosignalspluxAccTransferFunction(value, resolution);
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return -3.6f;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return 3.6f;
		}

		@Override
		public String getName() {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_xyz_ext).toString();
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_acc_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_xyz).toString();
		}
	},
	ANDROID {
		// Samples pass through unchanged, and both bounds are NaN, so no fixed range is offered.
		@Override
		public float getConvertedValue(PLUXDevices pluxDevice, int resolution, int value) {
			return value;
		}

		@Override
		public float getMin(PLUXDevices pluxDevice, int resolution) {
			return Float.NaN;
		}

		@Override
		public float getMax(PLUXDevices pluxDevice, int resolution) {
			return Float.NaN;
		}

		@Override
		public String getName() {
			// This returns the four-character string "null", not a null reference, so a caller's
			// null check does not catch it.
			return "null";
		}

		@Override
		public String getStringFormat() {
			return OpenSignalsMobileApp.getContext().getString(R.string.device_acquisition_acc_value_format);
		}

		@Override
		public String getTxtFileName(PLUXDevices pluxDevice) {
			// ANDROID shares XYZ's file label and the acc number format.
			return OpenSignalsMobileApp.getContext().getText(R.string.set_device_preferences_xyz).toString();
		}
	};
	//endregion

	//region Public Static Methods
	/**
	 * Retrieves the {@link SensorType} enum element by its identifier.
	 *
	 * @param id The ordinal of the enum element.
	 * @return The found enum element, or null if no element has this ordinal.
	 */
	public static SensorType getSensorTypeById(final int id) {
		// The scan returns the constant whose ordinal equals id, the same as values()[id] for
		// 0..37 and null otherwise, including the −1 that toIntArray writes. Because ids are
		// ordinals, inserting or reordering constants changes what any stored id means.
		for (SensorType sensorType : SensorType.values()) {
			if (id == sensorType.ordinal()) {
				return sensorType;
			}
		}
		return null;
	}

	/**
	 * Converts an array with {@link SensorType} elements into a corresponding integer array via {@link #ordinal()}.
	 * Null elements are converted to -1.
	 *
	 * @param sensors The list of sensors to be converted.
	 * @return A corresponding int array with the id's of the corresponding {@link SensorType}s.
	 */
	public static int[] toIntArray(final SensorType[] sensors) {
		// The result is never null: null or empty input gives a length-0 array. For example, {ECG,
		// null, RAW} becomes {6, −1, 28}.
		int[] intChannelArray = new int[0];
		if (sensors != null && sensors.length != 0) {
			intChannelArray = new int[sensors.length];
			int i = 0;
			for (SensorType sensorType : sensors) {
				if (sensorType == null) {
					intChannelArray[i] = -1;
				} else {
					intChannelArray[i] = sensorType.ordinal();
				}
				i++;
			}
		}
		return intChannelArray;
	}

	/**
	 * Creates a corresponding array of {@link SensorType}s from an array of ids via {@link SensorType#getSensorTypeById(int)}.
	 *
	 * @param intChannelArray The input array of {@link SensorType} ids.
	 * @return The corresponding {@link SensorType} array.
	 */
	public static SensorType[] toSensorTypeArray(final int[] intChannelArray) {
		// Ids that match no ordinal, such as −1, become null entries, so toIntArray followed by
		// this method restores the original array, nulls included.
		SensorType[] sensorArray = new SensorType[0];
		if (intChannelArray != null && intChannelArray.length != 0) {
			sensorArray = new SensorType[intChannelArray.length];
			int i = 0;
			for (int sensorIdentifier : intChannelArray) {
				sensorArray[i] = SensorType.getSensorTypeById(sensorIdentifier);
				i++;
			}
		}
		return sensorArray;
	}

	/**
	 * Returns the default LED currents for the given sensor type.
	 *
	 * @return Default current values, or {-1, -1} for sensors without LEDs.
	 */
	public static int[] getDefaultLEDcurrent(SensorType sensor) {
		// A switch on a null enum throws NullPointerException, so sensor must not be null. Each
		// call returns a new array, so the caller may change it. The defaults stay within the
		// maxima returned by getMaxLEDcurrent.
		switch (sensor) {
			case FNIRS:
				return new int[]{40, 80};
			case SPO2_FINGER:
				return new int[]{3, 3};
			case SPO2_ARM:
				return new int[]{5, 4};
			default:
				return new int[]{-1, -1};
		}
	}

	/**
	 * Returns the maximum LED current for the given sensor type.
	 *
	 * @return Maximum current value, or -1 for sensors without LEDs.
	 */
	public static int getMaxLEDcurrent(SensorType sensor) {
		// SPO2_FINGER and SPO2_ARM fall through to the same limit of 5. A null sensor throws
		// NullPointerException, as in getDefaultLEDcurrent.
		switch (sensor) {
			case FNIRS:
				return 100;
			case SPO2_FINGER:
			case SPO2_ARM:
				return 5;
			default:
				return -1;
		}
	}

	public static float defaultTransferFunction(int raw, float vcc, int resolution) {
		// This is the four-argument form with a divisor of 1000. Those thousands cancel, so the
		// result is just (raw/2^resolution − 0.5)·vcc.
		return defaultTransferFunction(raw, vcc, resolution, 1000f);
	}

	public static float defaultTransferFunction(int raw, float vcc, int resolution, float gain) {
		// The raw fraction is centred on 0 by subtracting 0.5, scaled by vcc, divided by gain and
		// multiplied by 1000. For example, raw 1023 at resolution 10 with vcc 3.3 and gain 1000
		// gives 0.49902·3.3 ≈ 1.647, and raw 512 gives exactly 0.
		return (float) ((((raw * 1f) / Math.pow(2, resolution) - 0.5) * vcc / gain) * 1000);
	}

	public static float bvpTransferFunction(int raw, int resolution) {
		// The float cast on the power keeps the division in float, and the result lies in [0, 1)
		// for raw in 0..2^resolution − 1.
		return ((raw * 1f) / (float) Math.pow(2, resolution));
	}

	public static float bloodPressureTransferFunction(int raw, int resolution) {
		// Both bounds are computed in the raw domain so the clamp happens before the linear map.
		// At resolution 10 the step is 0.25, the lower bound (int)83.2 = 83 and the upper bound
		// (int)1023.2 = 1023, so raw 83 → 19.95 and raw 1023 → 254.95. At resolution 8 the step is
		// 1, the bounds are 20 and 255, and the outputs are 19.2 and 254.2.
		int lower_bound = (int) (20.8 / (0.25 * Math.pow(2, (10 - resolution))));
		raw = raw < lower_bound ? lower_bound : raw;
		int upper_bound = (int) (255.8 / (0.25 * Math.pow(2, (10 - resolution))));
		raw = raw > upper_bound ? upper_bound : raw;
		return (float) Math.pow(2, (10 - resolution)) * 0.25f * raw - 0.8f;
	}

	public static float glucometerTransferFunction(int raw, int resolution) {
		// This is the same map as bloodPressureTransferFunction, but the upper raw bound comes
		// from 600.8. At resolution 10 that bound is 2403, above the largest 10-bit raw value of
		// 1023, so there only the lower clamp of 83 can change a value.
		int lower_bound = (int) (20.8 / (0.25 * Math.pow(2, (10 - resolution))));
		raw = raw < lower_bound ? lower_bound : raw;
		int upper_bound = (int) (600.8 / (0.25 * Math.pow(2, (10 - resolution))));
		raw = raw > upper_bound ? upper_bound : raw;
		return (float) Math.pow(2, (10 - resolution)) * 0.25f * raw - 0.8f;
	}

	public static float edaTransferFunction(int raw, int resolution, float vcc, float divider) {
		// The result is raw·vcc/2^resolution divided by divider. With vcc 3.3, resolution 10, raw
		// 1023 and divider 0.132 it gives about 24.98.
		return (float) (((raw * vcc * 1f) / Math.pow(2, resolution ) * 1 / divider));

	}

	public static float bitalinoEDATransferFunction(int raw, int resolution) {
		// The result is 1/(1 − raw/2^resolution): raw 0 → 1, raw 512 at resolution 10 → 2, and raw
		// 1023 → 1024. It grows quickly as raw nears 2^resolution.
		return (float) (1 / (1 - raw / Math.pow(2, resolution)));
	}

	public static float biosignalspluxEDAArmTransferFunction(int raw, int resolution, float vcc) {
		// The linear map vcc·raw/2^resolution is shifted down by a fixed 0.07703.
		return (float) ((vcc * raw) / Math.pow(2, resolution) - 0.07703);
	}

	public static float emgEnvelopeTransferFunction(int raw, int resolution, float vcc, float gain) {
		// The divisor 2^resolution − 1 makes the top raw value reach exactly vcc/gain·1000, and
		// raw 0 gives 0.
		return (float) (((raw * 1f) / (Math.pow(2, resolution) - 1) * vcc / gain) * 1000);
	}

	public static float respTransferFunction(int raw, int resolution, float vcc) {
		// The result is the fraction of vcc that raw represents, from 0 up to one step below vcc.
		return (float) ((vcc * raw * 1f) / Math.pow(2, resolution));
	}

	public static float tempTransferFunction(int raw, int resolution, float vcc) {

		// The raw value is clamped to a window defined at 16 bits and rescaled to the given
		// resolution. At resolution 10 the window is (int)271.27 = 271 to (int)783.77 = 783. This
		// keeps raw away from both 0 and 2^resolution, so the logarithm and the division below
		// stay finite.
		int min_raw = (int) (17361 * Math.pow(2, (resolution - 16)));
		raw = raw < min_raw ? min_raw : raw;
		int max_raw = (int) (50161 * Math.pow(2, (resolution - 16)));
		raw = raw > max_raw ? max_raw : raw;

		float voltage = (float) ((vcc * raw * 1f) / Math.pow(2, resolution));
		// The resistance comes from a divider with 10^4 as the fixed resistor. vcc cancels out, so
		// resistance = 10^4·raw/(2^resolution − raw).
		float resistance = (float) ((Math.pow(10, 4) * voltage) / (vcc - voltage));

		// The temperature is the reciprocal of a cubic in ln(resistance), shifted by 273.15. For
		// example, raw 512 at resolution 10 gives resistance 10000 and ln 9.2103. The sum is
		// 1.12765e-3 + 2.15782e-3 + 6.855e-5 ≈ 3.35401e-3, whose reciprocal 298.15 becomes 25.0.
		return (float) (1 / (1.12764514E-3 + 2.34282709E-4 * Math.log(resistance) + 8.77303013E-8 * Math.pow(Math.log(resistance), 3))) - 273.15f;
	}

	public static float bitalinoTempTransferFunction(int raw, int resolution, float vcc) {
		// The result is linear in raw: raw 0 gives −50, and raw 512 at resolution 10 with vcc 3.3
		// gives (1.65 − 0.5)·100 = 115.
		return (float) (raw / Math.pow(2, resolution) * vcc - 0.5) * 100f;
	}

	public static float gonioTransferFunction(int raw, int resolution, float vcc) {

		// vcc cancels, leaving bounds of (2^resolution − 1)·(0.5 ∓ 150·0.5·0.00606). At resolution
		// 10 they are (int)46.55 = 46 and (int)976.45 = 976.
		int min_raw = (int) ((-150 * vcc * 0.5f * 0.00606 + vcc * 0.5f) / (vcc / (Math.pow(2, resolution) - 1)));
		raw = raw < min_raw ? min_raw : raw;
		int max_raw = (int) ((150 * vcc * 0.5f * 0.00606 + vcc * 0.5f) / (vcc / (Math.pow(2, resolution) - 1)));
		raw = raw > max_raw ? max_raw : raw;

		double voltage = vcc * 1f / (Math.pow(2, resolution) - 1) * raw;

		// The result simplifies to (raw/(2^resolution − 1) − 0.5)/0.00303. At resolution 10, raw
		// 976 gives about 149.85 and raw 46 about −150.18, because truncating the bounds to int
		// shifts the ends slightly.
		return (float) ((((voltage - (0.5f * vcc)) * 1) / (0.00606 * (0.5f * vcc))));
	}

	public static float biosignalspluxSOLOAccTransferFunction(int raw, int resolution) {
		// The sample is centred at half scale and 8/2^resolution is applied per count. At
		// resolution 16, raw 32768 → 0, raw 0 → −4 and raw 65535 → 3.99988.
		return (float) ((raw - Math.pow(2, resolution) * 0.5) * (8f / Math.pow(2, resolution)));
	}

	public static float bitalinoAccTransferFunction(int raw, int resolution, PLUXDevices pluxDevice) {
		// The points one third and two thirds of the raw span map to −1 and +1. At resolution 10
		// these are 341 and 682, so raw 0 gives −3 and raw 1023 gives 3. pluxDevice is not read.
		float min = (float) ((Math.pow(2, resolution) - 1) / 3f);
		float max = 2f * min;
		return (float) (((raw - min) / (max - min)) * 2 - 1);
	}

	public static float biosignalspluxAccTransferFunction(int raw, int resolution) {

		// The calibration endpoints are defined on a 16-bit scale and adjusted by a term that
		// depends on resolution. At resolution 16 they are 23651.64 and 41862.36.
		float min = (float) (23652 - Math.pow(2, (17 - resolution)) * 0.18);
		float max = (float) (41863 - Math.pow(2, (17 - resolution)) / 3.131);

		// The raw value is rescaled to the 16-bit domain of min and max. At resolution 16, raw 0
		// then gives about −3.60 and raw 65535 about 3.60.
		double convertedRaw = Math.pow(2, (16 - resolution)) * raw;

		return (float) (((convertedRaw - min) / (max - min)) * 2 - 1);
	}

	public static float luxTransferFunction(int raw, int resolution) {
		// raw/2^resolution·100 gives a percentage-style value in [0, 100).
		return (float) (((raw * 1f) / Math.pow(2, resolution)) * 100);
	}

	public static float musclebanEMGTransferFunction(int raw, int resolution, float vcc) {
		// The sample is centred at half scale using 2^resolution − 1 and scaled by vcc/1.1, so the
		// ends are −vcc/2.2 at raw 0 and +vcc/2.2 at the top raw value.
		return (float) (((raw / (Math.pow(2, resolution) - 1) - 0.5) * vcc / 1.1));
	}

	public static float gesturepluxEMGTransferFunction(int raw, int resolution, float vcc) {
		// This is the same centring as the MUSCLEBAN formula without the 1.1 divisor, so the ends
		// are ±vcc/2.
		return (float) (((raw / (Math.pow(2, resolution) - 1) - 0.5) * vcc));
	}

	public static float biosignalspluxSpO2TransferFunction(int raw, int resolution) {
		// raw·1.2/2^resolution maps the raw span onto [0, 1.2), the upper bound both SPO2
		// constants return.
		return (float) ((raw * 1.2) / Math.pow(2, resolution));
	}

	public static float biosignalspluxArmSpO2TransferFunction(int raw, int resolution) {
		return (float) ((raw * 1.2) / Math.pow(2, resolution));
	}

	public static float biosignalspluxFSRITransferFunction(int raw, int resolution) {
		// The quadratic coefficients are applied to raw rescaled to 16 bits. The constant term is
		// zero, so raw 0 gives 0.
		double[] b = {2.39537954e-06, 1.56207696e-01, 0.00000000e+00};
		float newRaw = (float) (raw * Math.pow(2, (16 - resolution)));
		return (float) ((b[0] * Math.pow(newRaw, 2) + b[1] * newRaw + b[2]) * Math.pow(10, -3));
	}

	public static float biosignalspluxFSRIITransferFunction(PLUXDevices pluxDevice, int raw, int resolution) {

		DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(pluxDevice);

		// Clamp the raw value to [0, 2^resolution - 1], treating values below 0.01 as 0
		float maxRaw = (float) Math.pow(2, resolution) - 1f;
		// An int raw value below 0.01 can only be 0 or negative, so this pair of lines clamps raw
		// into 0..2^resolution − 1.
		float clampedRaw = raw;
		clampedRaw = clampedRaw > maxRaw ? maxRaw : clampedRaw;
		clampedRaw = clampedRaw < 0.01f ? 0f : clampedRaw;

		float value = (float) ((clampedRaw * deviceProperties.getVcc()) / (Math.pow(2, resolution) - 1));
		value = value > 2.905f ? 2.905f : value;
		// Keeping the voltage at or above 0.01 keeps the division below away from zero. The 2.905
		// cap keeps vcc − value positive as long as vcc is above 2.905.
		value = value < 0.01f ? 0.01f : value;

		// The result is (value/((vcc − value)·10))². For example, with vcc 3 and the capped value
		// 2.905 it gives (2.905/0.95)² ≈ 9.35, the FSR getMax, while value 0.01 gives about
		// 1.1e-7.
		return (float) Math.pow(1f / ((deviceProperties.getVcc() - value) * 10f / value), 2);
	}

	public static float muscleBanMagnetometerTransferFunction(int raw, int resolution) {
		// The sample is centred at half scale and multiplied by 0.1, then clamped to ±100. At
		// resolution 16, raw 32768 gives 0 and any raw 1000 or more counts from the centre
		// saturates.
		float value = (float) ((raw - Math.pow(2, resolution) / 2) * 0.1);
		value = value > 100 ? 100 : value;
		value = value < -100 ? -100 : value;
		return value;
	}

	public static float relativeRawTransferFunction(int raw, int resolution) {
		// The result is the raw fraction of full scale, in [0, 1).
		return (float) (raw / Math.pow(2, resolution));
	}

	public static float biosignalspluxForcePlatformTransferFunction(int raw, int resolution) {
		// The full-scale raw value 2^resolution − 1 maps to 406.831, and raw 0 maps to 0.
		return ((raw * 406.831f) / (float) (Math.pow(2, resolution) - 1));
	}

	public static float biosignalspluxOximeterTransferFunction(int raw, int resolution) {
		// The top raw value gives 2.53·100 = 253, and raw 0 gives 0.
		return (float) ((raw * 2.53) / (Math.pow(2, resolution) - 1) * 100);
	}

	public static float bitalinoOximeterTransferFunction(int raw, int resolution) {
		// Raw is rescaled to a 10-bit step of 0.25 and offset by −0.8: raw 0 → −0.8, and raw 1023
		// at resolution 10 → 254.95.
		return (float) (raw * 0.25 * Math.pow(2, (10 - resolution)) - 0.8);
	}

	public static float heartRateTransferFunction(int raw, int resolution) {
		// This is identical to bitalinoOximeterTransferFunction.
		return (float) ((raw) * 0.25 * Math.pow(2, (10 - resolution)) - 0.8);
	}

	public static float bitalinoTVOCTransferFunction(int raw, int resolution) {
		// The result rescales raw to a 10-bit count: raw 255 at resolution 8 gives 1020.
		// bitalinoCO2TransferFunction computes the same value.
		return (float) (((raw) * Math.pow(2, (10 - resolution))));
	}

	public static float bitalinoCO2TransferFunction(int raw, int resolution) {
		return (float) (((raw) * Math.pow(2, (10 - resolution))));
	}

	public static float biosignalspluxFNIRSTransferFunction(int raw, int resolution) {

		// At resolution 24 the scale factor is 0.15·64 = 9.6; every other resolution uses 0.15. At
		// resolution 16, raw 65535 therefore gives just under 0.15.
		float voltage680 = resolution == 24 ? 0.15f * 64f : 0.15f;

		float value = (float) ((raw * voltage680) / Math.pow(2, resolution));

		// Only 24-bit results are clamped to ±1.2. Full-scale 24-bit raw would otherwise reach
		// about 9.6, while 16-bit results stay below 0.15 without a clamp.
		if (resolution == 24) {
			if (value > 1.2) {
				value = 1.2f;
			} else if (value < -1.2) {
				value = -1.2f;
			}
		}

		return value;
	}

	public static float bitalinoBatTransferFunction(int raw, int resolution, PLUXDevices pluxDevice) {
		// The result is raw·2·vcc/2^resolution, which runs from 0 up to one step below 2·vcc.
		return (float) (((raw * 2) * DeviceProperties.getByPLUXDevice(pluxDevice).getVcc()) / Math.pow(2, resolution));
	}
	//endregion

}
