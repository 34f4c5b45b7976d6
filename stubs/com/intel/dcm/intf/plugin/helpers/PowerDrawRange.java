/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
    public int minPowerDraw;
    public int maxPowerDraw;

    @Override
    public String toString() { return "PowerDrawRange[" + minPowerDraw + ".." + maxPowerDraw + "]"; }
}
