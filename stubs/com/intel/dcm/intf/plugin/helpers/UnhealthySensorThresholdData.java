/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

/** A sensor reading outside lowerThreshold..upperThreshold is unhealthy. */
public class UnhealthySensorThresholdData {
    public String sensorName;
    public int lowerThreshold;
    public int upperThreshold;

    public UnhealthySensorThresholdData(String sensorName, int lowerThreshold, int upperThreshold) {
        this.sensorName = sensorName;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
    }
}
