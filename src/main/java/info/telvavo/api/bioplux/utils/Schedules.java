/*
 * Wraps an integer running-schedule value and a list of AcquisitionScheduled entries as a
 * Parcelable. The list is written with writeTypedList and read back with createTypedArrayList
 * using AcquisitionScheduled.CREATOR, so each element must itself be parcelled by that type.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Schedules implements Parcelable{

	private int runningSchedule;
	/**
	 * Stored by reference from the setter, and null on a no-arg instance until it is set; a null
	 * list is parcelled as a null marker and comes back null.
	 */
	private List<AcquisitionScheduled> acquisitionScheduledList;

	public Schedules() {}

	public int getRunningSchedule() {
		return runningSchedule;
	}

	public void setRunningSchedule(int runningSchedule) {
		this.runningSchedule = runningSchedule;
	}

	public List<AcquisitionScheduled> getAcquisitionScheduledList() {
		return acquisitionScheduledList;
	}

	public void setAcquisitionScheduledList(List<AcquisitionScheduled> acquisitionScheduledList) {
		this.acquisitionScheduledList = acquisitionScheduledList;
	}

	@Override
	public String toString() {
		return "Schedules{" +
				"runningSchedule=" + runningSchedule +
				", acquisitionScheduledList=" + acquisitionScheduledList +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.runningSchedule);
		dest.writeTypedList(this.acquisitionScheduledList);
	}

	/**
	 * Must read runningSchedule before the list, mirroring the order in writeToParcel.
	 */
	protected Schedules(Parcel in) {
		this.runningSchedule = in.readInt();
		this.acquisitionScheduledList = in.createTypedArrayList(AcquisitionScheduled.CREATOR);
	}

	public static final Parcelable.Creator<Schedules> CREATOR = new Parcelable.Creator<Schedules>() {
		@Override
		public Schedules createFromParcel(Parcel source) {
			return new Schedules(source);
		}

		@Override
		public Schedules[] newArray(int size) {
			return new Schedules[size];
		}
	};
}
