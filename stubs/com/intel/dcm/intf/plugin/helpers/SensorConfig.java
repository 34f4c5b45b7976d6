/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

/** One sensor that the sensor configuration of a node model names. */
public class SensorConfig {
    public String sensorName;

    public SensorConfig(String sensorName) {
        this.sensorName = sensorName;
    }
}
