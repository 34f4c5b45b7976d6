/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class PlatformEventData {
    /** The event capability the event belongs to, or null for another sensor type. */
    public NodeCapabilityType eventType;
    public int sensorType;
    public int sensorNumber;
    /** Seconds since 1970. */
    public long timestamp;

    @Override
    public String toString() {
        return "PlatformEventData[eventType=" + eventType + ", sensorType=" + sensorType + ", sensorNumber="
                + sensorNumber + ", timestamp=" + timestamp + "]";
    }
}
