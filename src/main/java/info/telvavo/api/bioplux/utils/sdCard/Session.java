/*
 * Describes one recorded session: a starting block address, a SessionInfo header, two text fields
 * and the SensorsInfo for its sensors, all carried through a Parcel. The nested SessionInfo and
 * SensorsInfo go through writeParcelable and readParcelable, which store the class name and accept
 * null, so a Session with unset parts still parcels.
 */
package info.telvavo.api.bioplux.utils.sdCard;

import android.os.Parcel;
import android.os.Parcelable;

public class Session implements Parcelable {

    private int firstBlockAddress;
    private SessionInfo sessionInfo;
    private String sessionText;
    private String optionalData;
    private SensorsInfo sensorsInfo;

    public Session() {
    }

    protected Session(Parcel in) {
        firstBlockAddress = in.readInt();
        // Reads in the exact order writeToParcel wrote: an int, SessionInfo, two strings, then
        // SensorsInfo. Changing one side without the other misreads every later field. readString
        // returns null for a string written as null.
        sessionInfo = in.readParcelable(SessionInfo.class.getClassLoader());
        sessionText = in.readString();
        optionalData = in.readString();
        sensorsInfo = in.readParcelable(SensorsInfo.class.getClassLoader());
    }

    /**
     * Sessions rebuilds its list through this CREATOR directly.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public int getFirstBlockAddress() {
        return firstBlockAddress;
    }

    public void setFirstBlockAddress(int firstBlockAddress) {
        this.firstBlockAddress = firstBlockAddress;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public String getSessionText() {
        return sessionText;
    }

    public void setSessionText(String sessionText) {
        this.sessionText = sessionText;
    }

    public String getOptionalData() {
        return optionalData;
    }

    public void setOptionalData(String optionalData) {
        this.optionalData = optionalData;
    }

    public SensorsInfo getSensorsInfo() {
        return sensorsInfo;
    }

    public void setSensorsInfo(SensorsInfo sensorsInfo) {
        this.sensorsInfo = sensorsInfo;
    }


    @Override
    public String toString() {
        // firstBlockAddress is not included in this text.
        return "Session{" +
                "sessionInfo=" + sessionInfo +
                ", sessionText='" + sessionText + '\'' +
                ", optionalData='" + optionalData + '\'' +
                ", sensorsInfo=" + sensorsInfo +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firstBlockAddress);
        // The flags are passed on to the nested objects' own writeToParcel.
        dest.writeParcelable(sessionInfo, flags);
        dest.writeString(sessionText);
        dest.writeString(optionalData);
        dest.writeParcelable(sensorsInfo, flags);
    }
}
