/*
 * Collects a node's descriptive data into one NodeSysInfo through a chain of asynchronous IPMI
 * reads. start fills the fixed text and firmware version, then requests the MAC address. Each
 * handleEvent call stores one answer, advances phase and issues the next request: device model,
 * product serial, FRU asset tag, system GUID and, when a baseboard FRU id is found, the FRU data.
 * The finished object is delivered once at the end, and a throwable at any phase ends the chain
 * with that error.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Iterator;

import ni.ipmilib.utils.IpmiSdr;
import ni.nmlib.Nm15Commands;

public class Nm15GetSysInfoHandler extends Nm15HandlerBase {
    
    NodeSysInfo nodeSysInfo;
    /**
     * Stays null until start sets it, so handleEvent relies on start having run first.
     */
    GetNodeSysInfoPhase phase;
    
    @Override
    public int start() {
        this.nodeSysInfo = new NodeSysInfo();
        
        byte[] firmwareVersion = nm15Commands.getIpmiInstance().getFirmwareVersion();
		// Major byte, then the minor byte padded to two digits; bytes 1 and 5 give "1.05".
		this.nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "."
				+ String.format("%02d", firmwareVersion[1]);
        
        this.nodeSysInfo.nodeDesc = "Node Manager 1.5";
        this.nodeSysInfo.deviceModel = "Node Manager 1.5";
        this.nodeSysInfo.deviceType = "Server";
        
        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        nm15Commands.getIpmiInstance().getMacAddress(this);
        
        return 0;
    }
    
    /**
     * constructor.
     * @param eventHandler      event handler for performing callback.
     * @param nm15Commands           nm commands object for calling service
     */
    public Nm15GetSysInfoHandler( NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
       super(eventHandler, nm15Commands);
    }
    
    //event handler
    @Override
    public int handleEvent(Object result, Throwable throwable) {
        if (throwable != null) {
            PluginLogger.error("Fail to get sysinfo at phase " + phase.toString() + " with exception: " + throwable.getMessage());
            this.externalEventHandler.handleEvent(null, throwable);
            return 0;
        }
        
        switch (this.phase) {
        case GET_MAC_ADDRESS:
            try {
                // A non-String result or a null MAC throws here and is reported as the error
                // instead of moving on.
                nodeSysInfo.nodeMacAddress = (String) result;
                // we use mac address as platform id.
                nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception e) {
                PluginLogger.error("Convert Mac Address failed with exception: " + e.getMessage());
                this.externalEventHandler.handleEvent(null, e);
                return 0;
            }
            phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            nm15Commands.getIpmiInstance().getDeviceModel(this);
            break;
        case GET_DEVICE_MODEL:
            // sanity check
            final String devModelStr = (String)result;
            // A null or empty model leaves deviceModel as "Node Manager 1.5" and vendor unset; a
            // model "X1" makes it "Node Manager 1.5 X1".
            if (devModelStr != null && devModelStr.length() > 0) {
                nm15Commands.setModel(devModelStr);
                nodeSysInfo.deviceModel += " " + devModelStr;
                nodeSysInfo.vendor = Vendor.getVendorForModelName(devModelStr);
            }
            
            phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
            nm15Commands.getIpmiInstance().getProductSerialNumber(this);
            break;
        case GET_PRODUCT_SERIAL:
            // The product serial number is stored in assetTag, and the FRU product asset tag
            // requested next goes to userDefinedTag.
            nodeSysInfo.assetTag = (String)result;
            
            phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
            nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
            break;
        case GET_USER_DEFINED_TAG:
            nodeSysInfo.userDefinedTag = (String)result;
            
            phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
            nm15Commands.getIpmiInstance().getSystemGuid(this);
            break;
        case GET_SYSTEM_GUID:
            final String sysGuid = (String)result;
            // An empty GUID leaves systemGuid at whatever value NodeSysInfo starts with.
            if (sysGuid != null && sysGuid.length() > 0) {
                nodeSysInfo.systemGuid = sysGuid;
            }
            
            // retrieve FRU data
            Byte baseBoardFruId = getBaseBoardFruDeviceId();
            // Without a baseboard FRU id, the object is delivered now and the FRU phase is
            // skipped.
            if (baseBoardFruId != null) {
                phase = GetNodeSysInfoPhase.GET_FRU_DATA;
                nm15Commands.getIpmiInstance().getFruData(baseBoardFruId, this);
            } else {
                this.externalEventHandler.handleEvent(this.nodeSysInfo, null);
            }
    
            break;
            
        case GET_FRU_DATA:
            FruData frudata = (FruData) result;
            // FRU data overrides the vendor taken from the model name only when it maps to a
            // vendor other than OTHERS.
            if (frudata != null && Vendor.getVendorforFru(frudata) != Vendor.OTHERS) {
                nodeSysInfo.vendor = Vendor.getVendorforFru(frudata);
            }
            
            this.externalEventHandler.handleEvent(this.nodeSysInfo, null);
            
            break;
        default:
            this.externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid get node sys info phase"));
        }
        
        return 0;
    }
    
    /**
     * Walks the SDR records and returns the FRU device id of the first record the iterator yields
     * with record type 0x11 and device string "BaseBoard" in any letter case. No match, or any
     * exception (which is logged), gives null.
     */
    private Byte getBaseBoardFruDeviceId() {
        try {
            final Iterator<IpmiSdr> sdrIterator = nm15Commands.getIpmiInstance().getSdrHashSet().iterator();
            IpmiSdr sdr = null;
            while (sdrIterator.hasNext()) {
                sdr = sdrIterator.next();
                
                if (sdr.getRecordType() == 0x11 && sdr.getDeviceString().equalsIgnoreCase("BaseBoard")) {
                    return sdr.getFruDeviceId();
                }
            }
        } catch (Exception e) {
            PluginLogger.error("Get Base Board Serial Number failed with exception: " + e.getMessage());
        }
        return null;
            
    }
}
