/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import java.util.Properties;

public interface NodeMgmt {
    boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException;
}
