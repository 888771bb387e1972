/*
 * Wraps a single command reply string so it can travel between Android components as a Parcelable.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandReplyString implements Parcelable {

    private String commandReply;

    public CommandReplyString(String commandReply) {
        this.commandReply = commandReply;
    }

    public String getCommandReply() {
        return commandReply;
    }

    public void setCommandReply(String commandReply) {
        this.commandReply = commandReply;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only parcelled value; a null reply is written so that readString gives null
        // back.
        dest.writeString(this.commandReply);
    }

    /**
     * Leaves commandReply null until setCommandReply is called.
     */
    public CommandReplyString() {
    }

    protected CommandReplyString(Parcel in) {
        this.commandReply = in.readString();
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads the one string written above.
     */
    public static final Parcelable.Creator<CommandReplyString> CREATOR = new Parcelable.Creator<CommandReplyString>() {
        @Override
        public CommandReplyString createFromParcel(Parcel source) {
            return new CommandReplyString(source);
        }

        @Override
        public CommandReplyString[] newArray(int size) {
            return new CommandReplyString[size];
        }
    };
}
