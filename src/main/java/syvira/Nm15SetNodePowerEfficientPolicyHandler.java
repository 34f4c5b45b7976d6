/*
 * Installs a power-efficient policy through a chain of Node Manager commands. Each command is sent
 * with this object as its callback, and handleEvent matches the reply to setPolicyPhase, checks
 * it, then sends the next command. When nm15Commands reports that the global policy was never set,
 * two enable steps run first. Next, any existing policy with powerEfficientPolicyId is disabled,
 * and then the new policy is set. Each reply either sends the next command or ends the chain by
 * passing an error, or null and null for success, to the external handler.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15SetNodePowerEfficientPolicyHandler extends Nm15HandlerBase {

    /**
     * Tells handleEvent which command the incoming reply belongs to. It is assigned before each
     * command is sent, so the reply is matched to the step that sent it.
     */
    SetPolicyPhase setPolicyPhase;

    public Nm15SetNodePowerEfficientPolicyHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
    }

    @Override
    public int start() {
        // Enable the global policy first if it was never set
        if (!nm15Commands.isGlobalPolicyEverSet()) {
            setPolicyPhase = SetPolicyPhase.ENABLE_GLOBAL_POLICY;
            // Starts the two-step enable path. ENABLE_DOMAIN_POLICY follows, and only its success
            // marks the global policy as set.
            nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x00, (byte) 0xff, this);
        } else {
            // Global policy is already set, so go ahead and disable the existing
            // power efficient policy in the power limiting domain
            setPolicyPhase = SetPolicyPhase.DISABLE_OLD_POLICY;
            // Skips both enable steps and goes straight to disabling any policy already stored
            // under powerEfficientPolicyId.
            nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, nm15Commands.powerEfficientPolicyId, this);
        }
        // The return value carries no command outcome; results reach the caller only through the
        // external handler.
        return 0;
    }

    @Override
    public int handleEvent(Object response, Throwable e) {
        // Switching on a null enum throws NullPointerException, so handleEvent must only be
        // reached by replies to commands started from start().
        switch (setPolicyPhase) {
                
            case ENABLE_GLOBAL_POLICY: {
                if (e != null) {
                    scheduleUserCallback(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)response;
                // A good enable reply carries only the IANA id bytes. Any other additional-data
                // length is treated as a failure and ends the chain.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, ex);
                    break;
                }
                setPolicyPhase = SetPolicyPhase.ENABLE_DOMAIN_POLICY;
                // Same call as in start except the second byte; its reply comes back as
                // ENABLE_DOMAIN_POLICY.
                nm15Commands.enableDisableNodeMangerPolicy(true, (byte) 0x01, (byte) 0xff, this);
            }
            break;
                
            case ENABLE_DOMAIN_POLICY:{
                if (e != null) {
                    scheduleUserCallback(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, ex);
                    break;
                }

                // Recorded only after both enable replies pass. A failure in either step leaves
                // the flag clear, so the next start repeats both steps.
                nm15Commands.setGlobalPolicyEverset();
                setPolicyPhase = SetPolicyPhase.DISABLE_OLD_POLICY;
                nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02, nm15Commands.powerEfficientPolicyId, this);
            }
            break;
                
            case DISABLE_OLD_POLICY:{
                // Only an exception whose class is exactly PluginOperationFailedException is
                // tolerated here. A subclass or any other error ends the chain.
                if ((e != null)
                  && (e.getClass() != PluginOperationFailedException.class)) {
                    // If the disable policy command failed with a PluginOperationFailedException
                    // then it is likely that a policy with the policy ID didn't already exist - 
                    // this is ok
                    scheduleUserCallback(null, e);
                    break;
                }

                // When the tolerated exception arrives there is no response to check, so the chain
                // moves straight on to setting the new policy.
                if (e == null) {
                    IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)response;
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                        scheduleUserCallback(null, ex);
                        break;
                    }
                }
                
                setPolicyPhase = SetPolicyPhase.SET_NEW_POLICY;
                // Creates the policy with the node's minimum power draw as its limit, no trigger,
                // the node's minimum correction time and averaging period, and a trigger value of
                // 0.
                nm15Commands.setNodeManagerPolicy(nm15Commands.powerEfficientPolicyId, nm15Commands.nodePowerDrawRange.minPowerDraw,
                    Nm15IpmiPayloadRequest.noPolicyTrigger, nm15Commands.nodeMinCorrectionTime, nm15Commands.nodeMinAvgPeriodSecs, 0, this);
            }
            break;
                
            case SET_NEW_POLICY: {
                if (e != null) {
                    scheduleUserCallback(null, e);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)response;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, ex);
                    break;
                }

                // Success is reported with a null response and a null exception.
                scheduleUserCallback(null, null);
            }
            break;
        }

        return 0;
    }

    /**
     * Forwards straight to the external handler on the calling thread; nothing is queued or
     * deferred here.
     */
    public void scheduleUserCallback(Object response, Throwable e) {
        externalEventHandler.handleEvent(response, e);
    }
}
