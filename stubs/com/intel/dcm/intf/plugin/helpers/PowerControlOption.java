/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public enum PowerControlOption {
    POWER_ON, SOFT_POWER_OFF, HARD_POWER_OFF, POWER_CYCLE, HARD_RESET
}
