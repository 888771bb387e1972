/*
 * A plain holder: each setter stores its value unchanged and each getter returns it, with no range
 * or null checks, so a field that is never set reads back as Java's default of zero, false or
 * null.
 */
package info.telvavo.api;

import info.telvavo.api.bioplux.utils.Source;

import java.util.List;

/**
 * Arguments a command needs to build its packet; each command reads only the ones it uses.
 */
public class CommandArguments {
    private float baseFreq;
    /**
     * Kept by reference, so changes the caller makes to the list after setSources are seen by any
     * command that reads it later.
     */
    private List<Source> sources;
    private boolean streamingStop;
    private long startTime;
    private long duration;
    private int nRepeats;
    private long repeatPeriod;
    private long time;
    private int startBlockAddress;
    private int nBlocksToRead;
    private int endBlockAddress;
    private int port;
    private int paramAdd;
    /**
     * Stored as the caller's array, not a copy, so later writes to that array change what
     * getParamArray returns.
     */
    private byte[] paramArray;

    public float getBaseFreq() {
        return baseFreq;
    }

    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public boolean isStreamingStop() {
        return streamingStop;
    }

    public void setStreamingStop(boolean streamingStop) {
        this.streamingStop = streamingStop;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getNRepeats() {
        return nRepeats;
    }

    public void setNRepeats(int nRepeats) {
        this.nRepeats = nRepeats;
    }

    public long getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(long repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStartBlockAddress() {
        return startBlockAddress;
    }

    public void setStartBlockAddress(int startBlockAddress) {
        this.startBlockAddress = startBlockAddress;
    }

    /**
     * Any int is accepted here and by the setter, including zero and negatives.
     */
    public int getnBlocksToRead() {
        return nBlocksToRead;
    }

    public void setnBlocksToRead(int nBlocksToRead) {
        this.nBlocksToRead = nBlocksToRead;
    }

    public int getEndBlockAddress() {
        return endBlockAddress;
    }

    public void setEndBlockAddress(int endBlockAddress) {
        this.endBlockAddress = endBlockAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getParamAdd() {
        return paramAdd;
    }

    public void setParamAdd(int paramAdd) {
        this.paramAdd = paramAdd;
    }

    public byte[] getParamArray() {
        return paramArray;
    }

    public void setParamArray(byte[] paramArray) {
        this.paramArray = paramArray;
    }
}
