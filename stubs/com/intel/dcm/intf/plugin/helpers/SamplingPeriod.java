/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class SamplingPeriod {
    public int minVal;
    public int maxVal;

    @Override
    public String toString() { return "SamplingPeriod[" + minVal + ".." + maxVal + "]"; }
}
