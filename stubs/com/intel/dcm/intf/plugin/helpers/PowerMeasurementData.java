/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;

    @Override
    public String toString() {
        return "PowerMeasurementData[current=" + currentValue + ", min=" + minValue + ", max=" + maxValue + ", avg=" + avgValue + "]";
    }
}
