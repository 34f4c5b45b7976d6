/*
 * Changes a node's power limit through a chain of asynchronous node manager requests, allowing one
 * change in flight per node; the node's setPolicyInProcessing flag is used both as a value and as
 * a monitor to enforce this. start waits until that flag is clear, skips the work if the stored
 * current policy already equals the request, and otherwise queries the node's capabilities.
 * handleEvent then steps on phaseIndex: 0 reads the capabilities, 1 and 2 do a one-time global
 * enable, 3 disables the next policy id, 4 writes that id with the new limit and 5 disables the
 * old id. Every ending inside handleEvent goes through scheduleUserCallback, which clears the flag
 * and wakes waiters before calling back.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Timer;
import java.util.TimerTask;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15SetNodePowerControlPolicyHandler extends Nm15HandlerBase {

    /**
     * Holds only the limit copied from the caller's ControlPolicy. It is compared with the stored
     * current policy in start and phase 4, and stored as the current policy in phase 5.
     */
    private ControlPolicy  controlPolicy;
    /**
     * oldPolicyId is the active id that phase 5 disables; newPolicyId is the id written with the
     * new limit in phase 4.
     */
    private byte oldPolicyId;
    private byte newPolicyId;
    /**
     * These four values are decoded from the capabilities reply in phase 0 and read by later
     * phases.
     */
    private int maxPowerLimit;
    private int minPowerLimit;
    private int minCorrectionMs;
    private int minAvgPeriodSecs;
    /**
     * One static Timer is shared by all instances, and its single background thread runs the
     * delayed disableOldControlPolicy calls one at a time.
     */
    public    static Timer timer       = new Timer();
    private   PluginNm15Impl node;
    /**
     * Milliseconds to wait on each pass for a running change to finish before checking the flag
     * again.
     */
    private   static int waitPreviousCommand = 5000;

    public Nm15SetNodePowerControlPolicyHandler(
            ControlPolicy cp,
            NodeCommEventHandler eventHandler,
            PluginNm15Impl pluginInstance) {
        super(eventHandler, pluginInstance.nmCommands);
        node = pluginInstance;
        // A new object is built, so changes the caller later makes to cp do not affect this
        // request.
        controlPolicy = new ControlPolicy();
        controlPolicy.setLimit(cp.getLimit());

    }

    @Override
    public int start() {

        // Loops until the flag is clear. Each wait lasts at most waitPreviousCommand ms or ends
        // early on notifyAll; an interrupt just ends the wait and is otherwise ignored.
        while (true) {
            synchronized (node.setPolicyInProcessing) {
                if (node.setPolicyInProcessing.get()) {
                    try {
                        node.setPolicyInProcessing.wait(waitPreviousCommand);
                    } catch (InterruptedException e) {
                    }

                    PluginLogger.warn("wait finished, try to query the status for setting policy " +controlPolicy.getLimit());
                    continue;
                }

                // Policy index 0 is compared with the request. When they are equal, success is
                // reported without sending any request, and the flag is left unchanged.
                ControlPolicy cp = nm15Commands.getCurrentControlPolicy((byte)0);
                if ( (cp !=null) && (cp.equals(controlPolicy))) {
                    //no need to change policy if it's the same
                    node.setPolicyInProcessing.notifyAll();
                    externalEventHandler.handleEvent(null, null);
                    PluginLogger.trace("Same policy limit value, no need to process...");
                    return 0;
                }

                PluginLogger.trace("Starting to set power limit: " + controlPolicy.getLimit());
                phaseIndex = 0;
                // The flag is set while the monitor is held, so a start that enters afterwards
                // waits until scheduleUserCallback or the catch below clears it.
                node.setPolicyInProcessing.set(true);
                try {
                    nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                } catch (Exception e) {
                    // If sending the request throws, the flag is cleared and waiters are woken
                    // here, and then the exception is reported.
                    node.setPolicyInProcessing.set(false);
                    node.setPolicyInProcessing.notifyAll();
                    PluginLogger.trace("Get node capability failed. Cannot set policy!");
                    externalEventHandler.handleEvent(null, e);
                }
                // This break leaves the while loop after one attempt, whether the request went out
                // or failed.
                break;
            }
        }
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        IpmiPayloadResponse ipmiPayloadRes;
        int offset;
        switch(phaseIndex) {
        case 0:
            if (e != null) {
                scheduleUserCallback(null, e);
                break;
            }
            ipmiPayloadRes = (IpmiPayloadResponse)result;
            byte[] data = ipmiPayloadRes.getAddData();
            // The capabilities reply must be exactly ianaIdBytesLen + 18 bytes long. With I =
            // ianaIdBytesLen, the maximum limit is at I+1 and the minimum at I+3, each two bytes
            // with the least significant byte first; the minimum correction time is at I+5, and
            // the minimum averaging period is at I+13 after offset jumps by 8.
            if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen+18 ) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                e = new PluginOperationFailedException("Additional data result unexpected!");
                scheduleUserCallback(null, e);
                break;
            }
            offset = Nm15HandlerBase.ianaIdBytesLen + 1; // skip the byte after the IANA id
            maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
            offset += 2;
            minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
            offset += 2;
            minCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);
            offset += 8;
            minAvgPeriodSecs =  ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

            // The request is refused when the limit is negative or above maxPowerLimit;
            // minPowerLimit appears only in the message.
            if( controlPolicy.getLimit() < 0 ||
                    controlPolicy.getLimit() > maxPowerLimit) {
                debugPrint("Limit is not between min-max"+ ", customlimit="+ controlPolicy.getLimit()
                        + ", minPowerLimit="+ minPowerLimit
                        + ", maxPowerLimit="+ maxPowerLimit);
                PluginOperationFailedException ex = new PluginOperationFailedException("Limit is not between min-max");
                scheduleUserCallback(null, ex);
                break;
            }
            // The first change on a node goes through phases 1 and 2 to enable the policies
            // globally before the per-policy steps. Later changes go straight to phase 3.
            if (!nm15Commands.isGlobalPolicyEverSet()) {
                phaseIndex = 1;
                nm15Commands.enableDisableNodeMangerPolicy(true,
                        (byte) 0, (byte)-1,this);
                break;
            }
            // The active id is kept so that the old policy stays enabled until phase 5 disables
            // it.
            oldPolicyId = nm15Commands.getActivePowerPolicyId();
            newPolicyId = nm15Commands.getNextPowerPolicyId();
            phaseIndex = 3;
            nm15Commands.enableDisableNodeMangerPolicy(false,
                    (byte) 2, newPolicyId ,this);
            break;

        case 3:
            // Only an exception whose class is exactly PluginOperationFailedException is tolerated
            // here. Subclasses and other types end the change.
            if (e != null) {
                if (e.getClass() != PluginOperationFailedException.class) {
                    scheduleUserCallback(null, e);
                    break;
                }
            }
            else {
                ipmiPayloadRes = (IpmiPayloadResponse)result;
                if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, ex);
                    break;
                }
            }
            phaseIndex = 4;
            // The averaging period sent is the larger of minAvgPeriodSecs and the correction time
            // in whole seconds. With minCorrectionMs 6000 and minAvgPeriodSecs 1, the test 1 > 6
            // fails and 6 is sent; with minAvgPeriodSecs 10, 10 is sent. Integer division drops
            // fractions, so 1500 ms counts as 1.
            if (minAvgPeriodSecs > minCorrectionMs / 1000) {
                nm15Commands.setNodeManagerPolicy( newPolicyId,
                        controlPolicy.getLimit() ,
                        Nm15IpmiPayloadRequest.noPolicyTrigger,
                        minCorrectionMs, minAvgPeriodSecs, 0, this);
            } else {
                nm15Commands.setNodeManagerPolicy( newPolicyId,
                        controlPolicy.getLimit() ,
                        Nm15IpmiPayloadRequest.noPolicyTrigger,
                        minCorrectionMs, minCorrectionMs / 1000, 0, this);
            }

            break;

        case 1:
            if (e!=null) {
                scheduleUserCallback(null, e);
                break;
            }
            ipmiPayloadRes = (IpmiPayloadResponse)result;
            if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                scheduleUserCallback(null, ex);
                break;
            }
            phaseIndex = 2;
            nm15Commands.enableDisableNodeMangerPolicy( true, (byte) 1,
                    (byte) -1, this );
            break;
        case 2:
            if( e!= null) {
                scheduleUserCallback(null, e);
                break;
            }
            ipmiPayloadRes = (IpmiPayloadResponse)result;
            if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                scheduleUserCallback(null, ex);
                break;
            }
            // The flag is recorded only after the global enable reply checks out, so a failure in
            // phase 1 or 2 makes the next change attempt the global enable again.
            nm15Commands.setGlobalPolicyEverset();

            // global policy is set; disable the next policy id before setting it

            oldPolicyId = nm15Commands.getActivePowerPolicyId();
            newPolicyId = nm15Commands.getNextPowerPolicyId();
            phaseIndex = 3;
            nm15Commands.enableDisableNodeMangerPolicy(false,
                    (byte) 2, newPolicyId ,this);
            break;

        case 4:
            if( e!= null) {
                scheduleUserCallback(null, e);
                break;
            }
            ipmiPayloadRes = (IpmiPayloadResponse)result;
            if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                scheduleUserCallback(null, ex);
                break;
            }

            // when lowering the limit, wait correction time / 2 + 500 ms before disabling the old policy
            if( (nm15Commands.getCurrentControlPolicy((byte)0) != null) &&
                    (controlPolicy.getLimit() < nm15Commands.getCurrentControlPolicy((byte)0).getLimit()) ) {
                long sleepTime = (minCorrectionMs / 2L) + 500L;
                timer.schedule(new TimerTask() {
                    public void run() {
                        disableOldControlPolicy();
                    }
                }, sleepTime);
            }else {

                disableOldControlPolicy();
            }

            break;
        // Like phase 3, this phase tolerates a PluginOperationFailedException whose class matches
        // exactly. The stored current policy is updated only on reaching the end of this phase, so
        // a change that fails earlier leaves it as it was.
        case 5:
            if( e!= null) {
                if (e.getClass() != PluginOperationFailedException.class) {
                    scheduleUserCallback(null, e);
                    break;
                }
            } else {
                ipmiPayloadRes = (IpmiPayloadResponse)result;
                if( ipmiPayloadRes.getAddDataLength() != Nm15HandlerBase.ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    scheduleUserCallback(null, ex);
                    break;
                }
            }
            nm15Commands.setCurrentControlPolicy((byte)0, controlPolicy   );
            scheduleUserCallback(null,null);
            break;
        }

        return 0;
    }

    /**
     * Sets phase 5 before sending so the reply lands in case 5. It is called either directly from
     * phase 4 or later from the timer thread.
     */
    public void disableOldControlPolicy(){
        phaseIndex = 5;
        nm15Commands.enableDisableNodeMangerPolicy(false,
                (byte) 2, oldPolicyId ,this);
    }

    /**
     * The flag is cleared and waiters are woken inside the monitor, but the caller is notified
     * outside it, so a waiting start can resume while the callback runs.
     */
    public void scheduleUserCallback(Object result, Throwable e) {
        synchronized (node.setPolicyInProcessing) {
            node.setPolicyInProcessing.set(false);
            node.setPolicyInProcessing.notifyAll();
        }
        PluginLogger.trace("set policy finished!");
        externalEventHandler.handleEvent(result, e);
    }

}
