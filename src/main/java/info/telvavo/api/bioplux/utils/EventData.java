/*
 * Carries one device event as an Android Parcelable: an identifier and a description set at
 * construction, plus a battery level, an on-body value and disconnect text filled in through
 * setters. writeToParcel and the Parcel constructor must list the five fields in the same order
 * (description, identifier, battery, on-body, disconnect), because Parcel reads are positional.
 * CREATOR rebuilds an instance through that constructor.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class EventData implements Parcelable {

	private String eventDescription;
	private String identifier;
	private int batteryLevel;
	private int onBody;
	private String disconnectEvent;

	public EventData(String identifier, String description) {
		this.identifier = identifier;
		this.eventDescription = description;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setBatteryLevel(int battery) {
		this.batteryLevel = battery;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setOnBody(int onBody) {
		this.onBody = onBody;
	}

	public int getOnBody() {
		return onBody;
	}

	public String getDisconnectEvent() {
		return disconnectEvent;
	}

	public void setDisconnectEvent(String disconnectEvent) {
		this.disconnectEvent = disconnectEvent;
	}

	@Override
	public String toString() {
		// Joins all five fields with "; " separators; unset strings print as null and unset ints
		// as 0.
		return identifier + "; " + eventDescription + "; " + batteryLevel + "; " + onBody + "; " + disconnectEvent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the format that EventData(Parcel) reads back, so a new field must be
		// appended to both methods in the same position.
		dest.writeString(this.eventDescription);
		dest.writeString(this.identifier);
		dest.writeInt(this.batteryLevel);
		dest.writeInt(this.onBody);
		dest.writeString(this.disconnectEvent);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; any mismatch would put
	 * values into the wrong fields.
	 */
	protected EventData(Parcel in) {
		this.eventDescription = in.readString();
		this.identifier = in.readString();
		this.batteryLevel = in.readInt();
		this.onBody = in.readInt();
		this.disconnectEvent = in.readString();
	}

	public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
		@Override
		public EventData createFromParcel(Parcel source) {
			return new EventData(source);
		}

		@Override
		public EventData[] newArray(int size) {
			return new EventData[size];
		}
	};
}
