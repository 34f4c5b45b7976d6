/*
 * Sets the sampling period of an inlet thermal policy through a chain of Node Manager commands,
 * with handleEvent routing each reply by phaseIndex. It runs only when nm15Commands reports
 * thermal statistics support; otherwise success is reported at once. Two capabilities reads come
 * first: the plain one supplies the power limit, and the inlet thermal one supplies the trigger
 * value, correction time and averaging range. Once the period passes the range check, the global
 * policy is enabled if it was never set (phases 2 and 3). The thermal policy is then looked up,
 * disabled if enabled, and written with the new period (phases 4 to 6).
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15SetThermalSamplingPeriodHandler extends Nm15HandlerBase {

    /**
     * Requested period, in the same unit as the averaging range read in phase 1, and sent as the
     * policy's averaging period.
     */
    private int samplingPeriod;
    /**
     * Read in phase 0 from the plain capabilities reply and used as the limit in every policy
     * write.
     */
    private int maxPowerLimit;
    private int maxCorrectionMs;
    /**
     * Taken from the inlet thermal capabilities and passed as the policy's trigger value.
     */
    private int maxTriggerValue;

    public Nm15SetThermalSamplingPeriodHandler(int period, NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        samplingPeriod = period;
    }

    @Override
    public int start() {

        if (nm15Commands.getIsNmSupportsThermalStats()) {
            // get the node capabilities
            phaseIndex = 0;
            nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
        } else {
            // Unsupported nodes get a success report with no command sent, so the caller sees the
            // same result as a completed change.
            externalEventHandler.handleEvent(null, null);
        }
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e) {
        switch (phaseIndex) {
            case 0: {
                // Read the max power limit from the node capabilities, then query
                // the capabilities for the inlet thermal trigger
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                byte[] data = ipmiPayloadRes.getAddData();
                // Only the power limit at ianaIdBytesLen + 1 is read from this reply, yet the full
                // length of the IANA id plus 18 bytes is still required.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                int offset = ianaIdBytesLen;
                offset++; // Skip the policy control byte
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                phaseIndex = 1;
                // Second capabilities read. Phase 1 parses the same layout but keeps its first
                // field as the trigger value.
                nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
            }
            break;

            case 1: {
                // Read the max trigger value, correction time and averaging period range
                // from the inlet thermal trigger capabilities
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                byte[] data = ipmiPayloadRes.getAddData();
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    break;
                }

                int offset = ianaIdBytesLen;
                offset++; // Skip the policy control byte
                // Same offsets as in the power handler, with L = ianaIdBytesLen: this value at
                // L+1, correction time at L+9, and the inclusive averaging range at L+13 and L+15.
                maxTriggerValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 8;
                maxCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
                offset += 4;
                int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                // Checked before any enable or policy command, so an out-of-range period fails
                // after only the two capabilities reads have been sent.
                if ((samplingPeriod < minAvgPeriodSecs) || (samplingPeriod > maxAvgPeriodSecs)) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                // Here the global-policy enable comes after the range check, whereas the power
                // handler enables it before reading capabilities.
                if (!nm15Commands.isGlobalPolicyEverSet()) {
                    phaseIndex = 2;
                    nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x0, (byte) 0xff, this);
                } else {
                    // Get Policy for thermal offset
                    phaseIndex = 4;
                    // Phase 4 handles the lookup result, whichever path leads here.
                    nm15Commands.getNodeManagerPolicy(nm15Commands.getThermalPolicyId(), this);
                }
            }
            break;

            case 2: {
                // Global policy enabled, now enable the domain policy
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    // Returning here gives the same result as a break, since only the return
                    // follows the switch.
                    return 0;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                phaseIndex = 3;
                nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x01, (byte) 0xff, this);
            }
            break;

            case 3: {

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
                } else {
                    // Marked only after both enable replies pass the length check.
                    nm15Commands.setGlobalPolicyEverset();
                    phaseIndex = 4;
                    nm15Commands.getNodeManagerPolicy(nm15Commands.getThermalPolicyId(), this);
                }
            }
            break;

            case 4: {
                // Check if a policy exists for the thermal offset
                if (e != null) {
                    // Exact class match: a PluginOperationFailedException from the lookup is taken
                    // to mean no policy exists and goes straight to creation. Any other error ends
                    // the chain.
                    if (e.getClass() == PluginOperationFailedException.class) {
                        // The policy with policy ID does not exist
                        phaseIndex = 6;
                        // Writes the policy with the power limit from phase 0, the inlet thermal
                        // trigger with its maximum value, and the requested period.
                        nm15Commands.setNodeManagerPolicy(nm15Commands.getThermalPolicyId(), false, maxPowerLimit,
                                Nm15IpmiPayloadRequest.inletThermalTrigger, maxCorrectionMs, samplingPeriod, maxTriggerValue, this);
                    } else {
                        externalEventHandler.handleEvent(null, e);
                    }
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) response;
                byte[] data = ipmiPayloadRes.getAddData();
                // A policy read reply must be the IANA id plus exactly 13 bytes. The byte right
                // after the id holds the bit tested below.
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
                    phaseIndex = 6;
                    nm15Commands.setNodeManagerPolicy(nm15Commands.getThermalPolicyId(), false, maxPowerLimit,
                            Nm15IpmiPayloadRequest.inletThermalTrigger, maxCorrectionMs, samplingPeriod, maxTriggerValue, this);
                } else {
                    // The policy is enabled, disable it before setting it
                    phaseIndex = 5;
                    // The policy is disabled first; phase 5 then writes it with the same arguments
                    // as the other creation calls.
                    nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, nm15Commands.getThermalPolicyId(), this);
                }
            }
            break;

            case 5: {
                // Check if disabling the inlet thermal policy was successful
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

                phaseIndex = 6;
                nm15Commands.setNodeManagerPolicy(nm15Commands.getThermalPolicyId(), false, maxPowerLimit,
                        Nm15IpmiPayloadRequest.inletThermalTrigger, maxCorrectionMs, samplingPeriod, maxTriggerValue, this);
            }
            break;

            case 6: {
                // Check if operation to create the policy was a success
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
                // Success is reported with null and null only after the policy write is confirmed.
                externalEventHandler.handleEvent(null, null);
            }
            break;
        }
        return 0;
    }
}
