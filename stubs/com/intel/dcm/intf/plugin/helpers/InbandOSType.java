/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
    UNKNOW("Unknown"), WINDOWS("Windows"), LINUX("Linux"), XEN("Xen"), ESX("ESX");

    private final String value;

    InbandOSType(String value) { this.value = value; }

    public String value() { return value; }
}
