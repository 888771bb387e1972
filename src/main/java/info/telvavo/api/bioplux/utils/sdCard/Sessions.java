/*
 * Wraps a list of Session objects so the whole list can travel through one Parcel.
 */
package info.telvavo.api.bioplux.utils.sdCard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Sessions implements Parcelable {

    private List<Session> sessionList;

    public Sessions(List<Session> sessionList) {
        this.sessionList = sessionList;
    }

    public void setSessionList(List<Session> sessionList) {
        this.sessionList = sessionList;
    }


    public List<Session> getSessionList() {
        return sessionList;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes each Session without its class name, which is why the reader must
        // use Session.CREATOR; a null list is written as -1.
        dest.writeTypedList(sessionList);
    }

    protected Sessions(Parcel in) {
        // createTypedArrayList builds a new ArrayList, or returns null when a null list was
        // written.
        sessionList = in.createTypedArrayList(Session.CREATOR);
    }

    public static final Creator<Sessions> CREATOR = new Creator<Sessions>() {
        @Override
        public Sessions createFromParcel(Parcel in) {
            return new Sessions(in);
        }

        @Override
        public Sessions[] newArray(int size) {
            return new Sessions[size];
        }
    };

    @Override
    public String toString() {
        return "Sessions{" +
                "sessionList=" + sessionList +
                '}';
    }
}
