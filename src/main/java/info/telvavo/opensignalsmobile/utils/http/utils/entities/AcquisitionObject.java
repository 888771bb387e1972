/*
 * Mutable holder that groups a list of DeviceObject entries, a long elapsed value and a
 * StartObject kept as the collector. Each of the three fields is set by the constructor and can be
 * read or replaced through its getter and setter.
 */
package info.telvavo.opensignalsmobile.utils.http.utils.entities;

import java.util.List;

public class AcquisitionObject {

    private List<DeviceObject> devices;

    private long elapsed;

    private StartObject collector;


    /**
     * Keeps the list reference it is given, so later changes the caller makes to that list show
     * through getDevices.
     */
    public AcquisitionObject(List<DeviceObject> devices, long elapsed, StartObject collector) {
        this.devices = devices;
        this.elapsed = elapsed;
        this.collector = collector;
    }

    public List<DeviceObject> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceObject> devices) {
        this.devices = devices;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public StartObject getCollector() {
        return collector;
    }

    public void setCollector(StartObject collector) {
        this.collector = collector;
    }
}
