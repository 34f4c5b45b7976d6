/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {
    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) { capabilities.add(type); }

    public void addCapabilities(NodeCapabilities other) { capabilities.addAll(other.capabilities); }

    public boolean isCapabilitySupported(NodeCapabilityType type) { return capabilities.contains(type); }

    @Override
    public String toString() { return capabilities.toString(); }
}
