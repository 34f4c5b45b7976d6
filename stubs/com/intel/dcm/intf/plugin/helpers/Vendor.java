/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
    DELL, HPE, LENOVO, SUPERMICRO, QUANTA, OTHERS;

    /** The vendor whose name the model name holds, ignoring case, else OTHERS. */
    public static Vendor getVendorForModelName(String modelName) {
        for (Vendor v : values()) {
            if (v != OTHERS && modelName != null && modelName.toUpperCase().contains(v.name()))
                return v;
        }
        return OTHERS;
    }

    public static Vendor getVendorforFru(FruData fru) {
        return getVendorForModelName(fru.manufacturer);
    }
}
