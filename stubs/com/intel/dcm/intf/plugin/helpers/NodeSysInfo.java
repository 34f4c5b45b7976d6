/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public Vendor vendor;

    @Override
    public String toString() {
        return "NodeSysInfo[firmware=" + nodeFirmwareVer + ", desc=" + nodeDesc + ", model=" + deviceModel
                + ", type=" + deviceType + ", mac=" + nodeMacAddress + ", platformId=" + nodePlatformId
                + ", assetTag=" + assetTag + ", userDefinedTag=" + userDefinedTag + ", guid=" + systemGuid
                + ", vendor=" + vendor + "]";
    }
}
