/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class SystemOnStatusData {
    public boolean isSystemOn;

    public SystemOnStatusData(boolean isSystemOn) { this.isSystemOn = isSystemOn; }

    @Override
    public String toString() { return "SystemOnStatusData[isSystemOn=" + isSystemOn + "]"; }
}
