package info.telvavo.opensignalsmobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.base.AcquisitionFragment;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;
import info.telvavo.opensignalsmobile.views.LineGraphView;

/**
 * Class with the necessary functionality for configuring the acquisition of a biosignals device.
 */
public class BiosignalsAcquisitionFragment extends AcquisitionFragment {

	/**
	 * Starting at 0 means a first frame whose digital input is 0 leaves the radio button
	 * untouched; only a change of value updates it.
	 */
	private int lastDigitalInputValue = 0;
	private RadioButton digitalInputRadioButton;

	@Override
	protected void initFragment(View parent) {
		super.initFragment(parent);

		if (viewModel.getSelectedDevice() == null) {
			return;
		}

		//setup the visible channels if the state is NOT already connected
		if (state.equals(States.NO_CONNECTION)) {
			//only visible channels represent also events received from and send to the worker thread
			visibleChannels = viewModel.getSelectedDevice().getVisibleChannels();

			// Sized to visibleChannels.length as an upper bound; the filled part is copied into an
			// exact-sized array afterwards.
			int[] visibleChannelsBuffer = new int[visibleChannels.length];
			int indexVisibleChannels = 0;
			int indexVisibleChannelsBuffer = 0;
			//in this cases, the visible channels CANNOT be used directly because the visible channel variable represent the array of
			//channel settings provided by the user
			if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
				List<Source> sources = ((BiosignalsDevice) viewModel.getSelectedDevice()).getSources();
				for (Source source : sources) {
					// Ports are 1-based, so port - 1 is the key. Without an entry, the source's
					// first channel falls back to slot port - 1 and its second to slot port.
					int[] indexesVisibleGraph = viewModel.getSelectedDevice().getChannelIndexByPort().get(source.getPort() - 1);

					int indexVisibleChannel;
					if (indexesVisibleGraph != null) {
						indexVisibleChannel = indexesVisibleGraph[0];
					} else {
						indexVisibleChannel = source.getPort() - 1;
					}
					//check if the source/graph is visible
					if (visibleChannels[indexVisibleChannel] == 1) {
						// Stores the position of this channel in the data frame, which counts
						// every channel of every source, visible or not. Example: port 1 (mask 1)
						// is hidden and both channels of port 2 (mask 3) are visible, giving {1,
						// 2}.
						visibleChannelsBuffer[indexVisibleChannelsBuffer] = indexVisibleChannels;
						indexVisibleChannelsBuffer++;
					}
					indexVisibleChannels++;
					//In case of two channels being contempled (channel mask 3) there are an additional available graph
					if (source.getChannelMask() == 3) {
						if (indexesVisibleGraph != null) {
							indexVisibleChannel = indexesVisibleGraph[1];
						} else {
							indexVisibleChannel = source.getPort();
						}
						//check if the source/graph is visible
						if (visibleChannels[indexVisibleChannel] == 1) {
							visibleChannelsBuffer[indexVisibleChannelsBuffer] = indexVisibleChannels;
							indexVisibleChannelsBuffer++;
						}
						indexVisibleChannels++;
					}
				}
			} else {
				int[] channels = viewModel.getSelectedDevice().getChannels();

				// Only active channels (value 1) occupy a slot in a data packet. Example: channels
				// {1,0,1,1} and visible {0,0,1,1} give {1, 2}.
				int indexStoredAcquisitionData = 0;//this index represents the index the current inspected channel would have in a packet of data
				for (int i = 0; i < channels.length; i++) {
					if (channels[i] == 1) {
						if (visibleChannels[i] == 1) {
							visibleChannelsBuffer[indexVisibleChannelsBuffer] = indexStoredAcquisitionData;
							//if this index correspond to a visible channel, it must be stored for being available across all data events received
							indexVisibleChannelsBuffer++;
						}
						//update the index related with the current inspected channel
						indexStoredAcquisitionData++;
					}
				}
			}

			// Entry i is the data index for the i-th graph added to lineGraphViews, so graphs must
			// be created in the same order as this loop walks channels.
			visibleChannelsForData = new int[indexVisibleChannelsBuffer];
			System.arraycopy(visibleChannelsBuffer, 0, visibleChannelsForData, 0, indexVisibleChannelsBuffer);
		}

		// When the device has no digital channels the options layout is not added and
		// digitalInputRadioButton stays null.
		int numberOfDigitalInputs = DeviceProperties.getByPLUXDevice(viewModel.getSelectedDevice().getPluxDevice()).getNumberDigitalChannels();
		if (numberOfDigitalInputs != 0) {
			LinearLayout digInputWrapperLinearLayout = (LinearLayout) inflater.inflate(R.layout.biosignals_acquisition_options, null, false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.device_acquisition_fragment_bottom_container_elements_height));
			digInputWrapperLinearLayout.setLayoutParams(layoutParams);
			optionsContainerLinearLayout.addView(digInputWrapperLinearLayout);
			// Looked up in parent, so this only works after the inflated options layout has been
			// added to optionsContainerLinearLayout.
			digitalInputRadioButton = parent.findViewById(R.id.digital_input_radio_button);
		}

		setDisplay();
	}

	@Override
	protected void setDisplay() {
		super.setDisplay();
		if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
			setBiosignalspluxDisplay();
		} else {
			setGeneralDeviceDisplay();
		}

		// Runs after the graphs have been added to lineGraphViews.
		updateGraphs();
	}

	@Override
	protected void setUIElements(Device device) {

	}

	private void setGeneralDeviceDisplay() {

		// One graph per visible channel, in channel order. The port passed is i + 1 with no graph
		// id, and the resolution is fixed at 16.
		for (int i = 0; i < visibleChannels.length; i++) {
			if (visibleChannels[i] != 0) {
				//add graph container to show in the active fragment screen
				LinearLayout graphLinearLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_graph, null, false);
				graphLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
				graphContainerLinearLayout.addView(graphLinearLayout);

				//add graph container to add to the hidden graphs array when some graph is visible
				LinearLayout hiddenGraphLinearLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_hidden_graph_element, null, false);
				hiddenGraphLinearLayout.setVisibility(View.GONE);
				hiddenGraphsElementsLinearLayout.addView(hiddenGraphLinearLayout);

				//addView the new line graph view to the array of visible graph elements
				LineGraphView lineGraphElement = new LineGraphView(graphLinearLayout, hiddenGraphLinearLayout,
						viewModel.getSelectedDevice(), i + 1, null, viewModel.getSelectedDevice().getSensors()[i], 16,
						this, R.color.graph_light_blue);
				lineGraphViews.add(lineGraphElement);

				// Auto zoom starts on only for the fNIRS device.
				boolean shouldSetAutoZoomDefaultToOn = viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS);
				ToggleButton autoZoomToggleButton = graphLinearLayout.findViewById(R.id.auto_zoom);
				setAutoZoom(autoZoomToggleButton, lineGraphElement, false);
				autoZoomToggleButton.setChecked(shouldSetAutoZoomDefaultToOn);
			}
		}
	}


	/**
	 * Set the display of biosignalsplux devices.
	 */
	private void setBiosignalspluxDisplay() {
		SensorType currentSensor;
		int sensorSleeveColor;
		boolean shouldSetAutoZoomDefaultToOn;
		int[] indexesVisibleGraph;
		List<Source> sources = ((BiosignalsDevice) viewModel.getSelectedDevice()).getSources();
		for (Source source : sources) {
			//retrieve and set the sensor sleeve color
			if (((BiosignalsDevice) viewModel.getSelectedDevice()).getSensorSleeveColor() != null) {
				if (((BiosignalsDevice) viewModel.getSelectedDevice()).getSensorSleeveColor()[source.getPort() - 1] != 0) {
					sensorSleeveColor = ((BiosignalsDevice) viewModel.getSelectedDevice()).getSensorSleeveColor()[source.getPort() - 1];
				} else {
					sensorSleeveColor = R.color.graph_light_blue;
				}
			} else {
				sensorSleeveColor = R.color.graph_light_blue;
			}

			currentSensor = viewModel.getSelectedDevice().getSensors()[source.getPort() - 1];

			// SpO2 and fNIRS sensors start with auto zoom on.
			if (currentSensor.equals(SensorType.SPO2_ARM) || currentSensor.equals(SensorType.SPO2_FINGER) || currentSensor.equals(SensorType.FNIRS)) {
				shouldSetAutoZoomDefaultToOn = true;
			} else {
				shouldSetAutoZoomDefaultToOn = false;
			}

			indexesVisibleGraph = viewModel.getSelectedDevice().getChannelIndexByPort().get(source.getPort() - 1);
			// Without an entry, a two-channel source takes slots port - 1 and port, as in the data
			// mapping of onCreateView.
			if (indexesVisibleGraph == null && source.getChannelMask() == 3) {
				indexesVisibleGraph = new int[]{source.getPort() - 1, source.getPort()};
			}

			int indexVisibleChannel;
			//channel mask 1 means a single channel source
			if (source.getChannelMask() == 1) {
				if (indexesVisibleGraph != null) {
					indexVisibleChannel = indexesVisibleGraph[0];
				} else {
					indexVisibleChannel = source.getPort() - 1;
				}
				if (visibleChannels[indexVisibleChannel] == 1) {
					setGraphElement(null, source, sensorSleeveColor, shouldSetAutoZoomDefaultToOn);
				}
			} else if (indexesVisibleGraph != null && indexesVisibleGraph.length == 2) {
				if (visibleChannels[indexesVisibleGraph[0]] == 1) {
					setGraphElement("a", source, sensorSleeveColor, shouldSetAutoZoomDefaultToOn);
				}
				if (visibleChannels[indexesVisibleGraph[1]] == 1) {
					setGraphElement("b", source, sensorSleeveColor, shouldSetAutoZoomDefaultToOn);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * graphId is null for a single-channel source and "a" or "b" for the channels of a two-channel
	 * source. Each call appends one graph, and its position in lineGraphViews selects its entry in
	 * visibleChannelsForData.
	 */
	private void setGraphElement(String graphId, Source source,
								 int sensorSleeveColor, boolean shouldSetAutoZoomDefaultToOn) {

		LineGraphView lineGraphElement;
		//add graph container to show in the active fragment screen
		LinearLayout graphLinearLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_graph, null, false);
		graphLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		graphContainerLinearLayout.addView(graphLinearLayout);

		//add graph container to add to the hidden graphs array when some graph is visible
		LinearLayout hiddenGraphLinearLayout = (LinearLayout) inflater.inflate(R.layout.open_signals_hidden_graph_element, null, false);
		hiddenGraphLinearLayout.setVisibility(View.GONE);
		hiddenGraphsElementsLinearLayout.addView(hiddenGraphLinearLayout);

		//addView the new line graph view to the array of visible graph elements
		lineGraphElement = new LineGraphView(graphLinearLayout, hiddenGraphLinearLayout, viewModel.getSelectedDevice(), source.getPort(), graphId,
				viewModel.getSelectedDevice().getSensors()[source.getPort() - 1], source.getnBits(), this, sensorSleeveColor);
		lineGraphViews.add(lineGraphElement);

		ToggleButton autoZoomToggleButton = graphLinearLayout.findViewById(R.id.auto_zoom);
		setAutoZoom(autoZoomToggleButton, lineGraphElement, false);
		autoZoomToggleButton.setChecked(shouldSetAutoZoomDefaultToOn);
	}

	/**
	 * Called during the acquisition, i.e., periodically, when new data arrives through from event.
	 *
	 * @param callerDevice calling device instance
	 * @param dataFrame New frame of acquired data.
	 */
	@Override
	public void onDataAvailable(AcquisitionDevice callerDevice, Parcelable dataFrame) {

		// Frames of other types and frames without analog data are ignored.
		if (!(dataFrame instanceof BiopluxFrame)) {
			return;
		}
		BiopluxFrame dataFrameBiosignalsplux = (BiopluxFrame) dataFrame;
		if (dataFrameBiosignalsplux.getAnalogData() == null) {
			return;
		}

		// Relies on lineGraphViews and visibleChannelsForData having the same order and a matching
		// length.
		for (int i = 0; i < lineGraphViews.size(); i++) {
			lineGraphViews.get(i).addEntryToLineChart(dataFrameBiosignalsplux.getAnalogData()[visibleChannelsForData[i]]);
		}

		// The radio button is touched only on a change, and it is checked only when the value is
		// exactly 1.
		if (lastDigitalInputValue != dataFrameBiosignalsplux.getDigitalInput()) {
			lastDigitalInputValue = dataFrameBiosignalsplux.getDigitalInput();
			digitalInputRadioButton.setChecked(dataFrameBiosignalsplux.getDigitalInput() == 1);
		}
	}

	@Override
	public void onDataAvailable(AcquisitionDevice callerDevice, int[] dataFrame, int digitalInputValue) {

		// Same mapping as the frame overload, for raw sample arrays.
		if (dataFrame == null) {
			return;
		}

		for (int i = 0; i < lineGraphViews.size(); i++) {
			lineGraphViews.get(i).addEntryToLineChart(dataFrame[visibleChannelsForData[i]]);
		}

		if (lastDigitalInputValue != digitalInputValue) {
			lastDigitalInputValue = digitalInputValue;
			digitalInputRadioButton.setChecked(digitalInputValue == 1);
		}
	}

	@Override
	public void onBadSourcesDefined(AcquisitionDevice callerDevice) {
		super.onBadSourcesDefined(callerDevice);
		FragmentActivity activity;
		// requireActivity throws IllegalStateException when the fragment is not attached; in that
		// case nothing else is done.
		try {
			activity = requireActivity();
		} catch (IllegalStateException exception) {
			Logger.e(TAG, exception.getMessage());
			return;
		}

		// Deleted before the dialog asks the user to check the settings.
		deviceManager.deleteFile();

		((MainActivity) activity).hideProgressBar();
		showCheckSettingsDialog(activity);
	}

	private void showCheckSettingsDialog(Activity activity) {
		hadProblemsStartingAcquisition = true;
		String positiveButton = requireActivity().getString(R.string.connection_warning_dialog_positive_button);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(requireActivity().getString(R.string.bad_sources_warning_dialog_title))
				.setMessage(requireActivity().getString(R.string.bad_sources_dialog_message))
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The activity captured when the dialog was built is used, since the
						// fragment may be detached by now; fragment 0 is resumed only for
						// MainActivity.
						if (activity instanceof MainActivity) {
							((MainActivity) activity).resumeFragment(FragmentFactory.WELCOME_FRAGMENT);
						}
					}
				});
		builder.create();
		builder.show();
	}

}
