/*
 * Reads the power draw range of one Node Manager domain and reports it as a PowerDrawRange. start
 * asks NM for that domain's capabilities with no policy trigger. Phase 0 decodes the maximum and
 * minimum limits, the minimum correction time, the minimum averaging period and the limiting
 * scope, and stores several of these in shared fields of Nm15Commands. For domain 0, a range other
 * than 1 to 32767 W is rewritten by a set request in phase 1 before the result is delivered.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15GetNodePowerDrawRangeHandler extends Nm15HandlerBase {

    /**
     * Domain 0 is forced to this range. After a successful phase 1, nodePowerDrawRange on
     * Nm15Commands holds these values.
     */
    int hardcodeMinPowerDrawWatts = 1;
    int hardcodeMaxPowerDrawWatts = 32767;

    private byte domainId;

    PowerDrawRange powerDrawRange;

    public  Nm15GetNodePowerDrawRangeHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands, byte dId) {
        super(eventHandler, nmCommands);
        powerDrawRange = new PowerDrawRange();
        domainId = dId;
    }

    public int start() {

        this.phaseIndex = 0;
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    public int handleEvent(Object result, Throwable e) {

        IpmiPayloadResponse ipmiPayloadRes;
        int expectedLen, minPowerLimit, maxPowerLimit;

        byte[] data;
        int offset;
        int limitingScope;

        switch (phaseIndex) {
            case 0:
                if (e != null) {
                    externalEventHandler.handleEvent(result, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                data = ipmiPayloadRes.getAddData();
                // A valid reply holds the IANA ID bytes plus 18 bytes. Any other length is
                // reported as an error.
                expectedLen = ianaIdBytesLen + 18;
                if (ipmiPayloadRes.getAddDataLength() != expectedLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // Skip the header
                offset = ianaIdBytesLen;
                // Skip policy trigger type byte
                offset++;
                // Relative to the end of the IANA ID bytes, the max limit is at 1, the min limit
                // at 3, the correction time at 5, the averaging period at 13 and the limiting
                // scope at 17, which is the last byte of the 18.
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;

                nm15Commands.nodeMinCorrectionTime = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
                offset += 8;


                nm15Commands.nodeMinAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 4;

                limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);
                // Pin is set true when bit 7 of the limiting scope is clear and false when it is
                // set; for example, 0x01 gives true and 0x80 gives false.
                if ((limitingScope & 0x80) == 0) {
                    nm15Commands.setPin(true);
                } else {
                    nm15Commands.setPin(false);
                }

                powerDrawRange.minPowerDraw = minPowerLimit;
                powerDrawRange.maxPowerDraw = maxPowerLimit;

                // Only domain 0 updates the shared nodePowerDrawRange and can trigger the rewrite.
                // Other domains deliver the limits exactly as read.
                if (domainId == PluginNm15Impl.domainId_0) {
                    nm15Commands.nodePowerDrawRange.minPowerDraw = minPowerLimit;
                    nm15Commands.nodePowerDrawRange.maxPowerDraw = maxPowerLimit;

                    // For example, a reported range of 120 to 450 W differs, so phase 1 sets 1 to
                    // 32767 W and the set reply comes back into handleEvent.
                    if ((minPowerLimit != hardcodeMinPowerDrawWatts) || (maxPowerLimit != hardcodeMaxPowerDrawWatts)) {
                        this.phaseIndex = 1;
                        nm15Commands.setNodeManagerPowerDrawRange(hardcodeMinPowerDrawWatts, hardcodeMaxPowerDrawWatts, this);
                        return 0;
                    }

                    // When domain 0 already matches the forced range, the delivered minimum is
                    // reported as 0 rather than 1.
                    powerDrawRange.minPowerDraw = 0;
                }

                externalEventHandler.handleEvent(powerDrawRange, null);
                return 0;

            case 1:
                // On success, the delivered range becomes 0 to 32767 while the shared range holds
                // 1 to 32767. On failure, only a warning is logged, and the range read in phase 0
                // is delivered with no error.
                if (e == null) {
                    powerDrawRange.minPowerDraw = 0;
                    powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;

                    nm15Commands.nodePowerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                    nm15Commands.nodePowerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                } else {
                    PluginLogger.warn("Update the power draw range failed with exception: " + e.toString());
                }
                externalEventHandler.handleEvent(powerDrawRange, null);
                break;

        }


        return 0;
    } //handleEvent
}
