/*
 * Holder of a source's port, resolution and channel count. The values are set only in the
 * constructor and are read through getters.
 */
package info.telvavo.api.utils;

public class DeviceSourceInfo {
    private int port;
	private int resolution;
	private int nChannels;

    public DeviceSourceInfo(int port, int resolution, int nChannels) {
        this.port = port;
		this.resolution = resolution;
		this.nChannels = nChannels;
    }

    public int getPort() {
        return port;
    }
	
	public int getResolution() {
        return resolution;
    }
	
	public int getnChannels() {
        return nChannels;
    }
}
