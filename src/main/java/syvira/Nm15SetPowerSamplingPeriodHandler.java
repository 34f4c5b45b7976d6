/*
 * Sets how the node's power statistics are sampled, through a chain of Node Manager commands whose
 * replies return to handleEvent and are routed by the inherited phaseIndex. If the global policy
 * was never set, it is enabled first (phases 0 and 1). A period of at most 60 then turns global
 * statistics off and reads the node capabilities to check the period against the supported
 * averaging range. It then creates or rewrites the power statistics policy with that period
 * (phases 2 to 5). A longer period instead turns global statistics on and resets them (phase 6).
 * Each reply either sends the next command or makes one report to the external handler.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15SetPowerSamplingPeriodHandler extends Nm15HandlerBase {

    /**
     * Requested period. It is compared directly with the averaging range in seconds from the
     * capabilities reply and sent as the policy's averaging period.
     */
    private int samplingPeriod;
    /**
     * Filled from the capabilities reply in phase 2 and reused when the policy is written in
     * phases 3 to 5. It stays zero until phase 2 runs.
     */
    private int maxPowerLimit;
    /**
     * Correction time read in phase 2 and passed unchanged to setNodeManagerPolicy.
     */
    private int maxCorrectionMs;

    public Nm15SetPowerSamplingPeriodHandler(int period, NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        samplingPeriod = period;
    }

    @Override
    public int start() {

        if (!nm15Commands.isGlobalPolicyEverSet()) {
            // enable the global policy first
            phaseIndex = 0;
            // Phase 0 expects only the IANA id bytes back, then phase 1 sends the second enable.
            nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x0, (byte) 0xff, this);
        } else {
            // The 60 boundary chooses the path: a period of 60 goes to the policy path, and 61
            // goes to the statistics reset.
            if (samplingPeriod <= 60) {
                // Disable the global statistics and read the node capabilities
                phaseIndex = 2;
                // This call takes no callback, so no phase waits for a reply to it.
                nm15Commands.setGlobalStatistics(false);
                nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
            } else {
                // enable the global statistics and reset them
                phaseIndex = 6;
                nm15Commands.setGlobalStatistics(true);
                // The reply to this reset is handled in phase 6, which ends the chain.
                nm15Commands.resetNodeManagerStatistics(true, (byte) 0, this);
            }
        }
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e) {
        switch (phaseIndex) {
            case 0: {

                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                phaseIndex = 1;
                nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x01, (byte) 0xff, this);
            }
            break;

            case 1: {

                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                // Marked only once both enable replies are good. The same period split as in start
                // then follows.
                nm15Commands.setGlobalPolicyEverset();
                if (samplingPeriod <= 60) {
                    // Disable the global statistics and read the node capabilities
                    phaseIndex = 2;
                    nm15Commands.setGlobalStatistics(false);
                    nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                } else {
                    // enable the global statistics and reset them
                    phaseIndex = 6;
                    nm15Commands.setGlobalStatistics(true);
                    nm15Commands.resetNodeManagerStatistics(true, (byte) 0, this);
                }
            }
            break;

            case 2: {

                // Read the max power limit, correction time and averaging period range
                // from the node capabilities
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                byte[] data = ipmiPayloadRes.getAddData();
                // The capabilities reply must be the IANA id plus exactly 18 bytes. The reads
                // below end at offset ianaIdBytesLen + 16, inside that length.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                int offset = ianaIdBytesLen;
                offset++; // Skip the policy control byte
                // With L = ianaIdBytesLen, the little-endian fields are: a 2-byte power limit at
                // L+1, a 4-byte correction time at L+9 (the six bytes after the limit are
                // skipped), a 2-byte minimum period at L+13 and a 2-byte maximum at L+15.
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 8;
                maxCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
                offset += 4;
                int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                // Check if user requested period is in range
                if ((samplingPeriod < minAvgPeriodSecs) || (samplingPeriod > maxAvgPeriodSecs)) {
                    // The range is inclusive: with a reported range of 1 to 60, a period of 60
                    // passes and 61 fails here. Global statistics were already turned off before
                    // this check.
                    PluginOperationFailedException ex = new PluginOperationFailedException("The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, ex);

                } else {
                    phaseIndex = 3;
                    // Phase 3 takes a failed lookup of this policy id as the policy not existing.
                    nm15Commands.getNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(), this);
                }
            }
            break;

            case 3: {
                // Check if a policy exists for the power statistics
                if (e != null) {
                    // Exact class match: only PluginOperationFailedException means the policy is
                    // missing and leads straight to creating it. Anything else ends the chain.
                    if (e.getClass() == PluginOperationFailedException.class) {
                        // The policy with policy ID does not exist
                        phaseIndex = 5;
                        nm15Commands.setNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(), false, maxPowerLimit,
                                Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, this);
                    } else {
                        externalEventHandler.handleEvent(null, e);
                    }
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                byte[] data = ipmiPayloadRes.getAddData();
                // A policy read reply must be the IANA id plus exactly 13 bytes. The first byte
                // after the id holds the bit tested next.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 13) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                // Check if the policy is enabled
                if ((data[ianaIdBytesLen] & 0x10) == 0) {
                    // The policy is not enabled
                    phaseIndex = 5;
                    nm15Commands.setNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(), false, maxPowerLimit,
                            Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, this);
                } else {
                    // The policy is enabled, disable it before setting it
                    phaseIndex = 4;
                    // An enabled policy is disabled first; phase 4 then writes it with the new
                    // period.
                    nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, nm15Commands.getPowerStatisticsPolicyId(), this);
                }
            }
            break;

            case 4: {
                // Check if disabling the power statistics policy was successful
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                phaseIndex = 5;
                // Arguments match the other two creation calls: the capabilities power limit, no
                // trigger, the maximum correction time and the requested period.
                nm15Commands.setNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(), false, maxPowerLimit,
                        Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, this);
            }
            break;

            case 5: {
                // Check if operation to create the power statistics policy was a success
                if (e != null) {
                    debugPrint("Setting power sampling failed with exception: " + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                // All steps succeeded; success is reported with null and null.
                externalEventHandler.handleEvent(null, null);
            }
            break;

            case 6: {
                // reset the global platform statistics
                if (e != null) {
                    // Only the exception is checked here; the reset reply's content is not
                    // inspected. Failures are logged through PluginLogger rather than debugPrint.
                    PluginLogger.error("Fail to reset the global statistics with exception: " + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                // A period over 60 finishes here without touching any policy.
                externalEventHandler.handleEvent(null, null);

            }
            break;
        }
        return 0;
    }

}
