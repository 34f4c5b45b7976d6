/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class FruData {
    public String manufacturer;
    public String productName;

    public FruData(String manufacturer, String productName) {
        this.manufacturer = manufacturer;
        this.productName = productName;
    }
}
