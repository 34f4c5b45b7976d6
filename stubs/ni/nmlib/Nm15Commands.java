/* Replacement of the NM command library (ni.nmlib): only the members this plugin calls. */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Encodes the NM 1.5 commands, sends them through the node's IPMI connection, and keeps the NM
 * state of one node. A reply reaches the handler as an IpmiPayloadResponse whose additional data
 * starts with the IANA id; a non-zero completion code as a PluginOperationFailedException with it.
 */
public class Nm15Commands {
    private static final byte DOMAIN_ENTIRE_PLATFORM = 0;

    private final AsyncIpmiInterface ipmiInstance = new AsyncIpmiInterface();
    /** Power limits are written in turn to these ids, so a new limit is set before the old one goes. */
    private final byte[] powerPolicyIds = {0x10, 0x11, 0x12};
    private int activePowerPolicyIndex;
    private final byte powerStatisticsPolicyId = 0x13;
    private final byte thermalPolicyId = 0x14;
    public byte powerEfficientPolicyId = 0x15;
    private final ControlPolicy[] currentControlPolicy = new ControlPolicy[3];

    private volatile boolean connectionState;
    private boolean globalPolicyEverSet;
    private boolean globalStatistics;
    private boolean nmSupportsThermalStats;
    private boolean pin;
    private String bmcIp;
    private String model;
    public boolean isBlade;
    public AtomicBoolean isPolicyEventSet = new AtomicBoolean(false);
    public PowerDrawRange nodePowerDrawRange = new PowerDrawRange();
    public int nodeMinCorrectionTime;
    public int nodeMinAvgPeriodSecs;

    public AsyncIpmiInterface getIpmiInstance() { return ipmiInstance; }

    /** What the BMC offered when the IPMI session opened. */
    public NodeCapabilities getIpmiNodeCapabilities() { return ipmiInstance.getNodeCapabilities(); }

    public String getBmcIp() { return bmcIp; }
    public void setBmcIp(String bmcIp) { this.bmcIp = bmcIp; }
    public boolean getConnectionState() { return connectionState; }
    public void setConnectionState(boolean connected) { connectionState = connected; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    /** The model the node's settings name; the model read from the node replaces it. */
    public void setModelName(String modelName) { this.model = modelName; }
    public void setPin(boolean pin) { this.pin = pin; }
    public boolean isGlobalPolicyEverSet() { return globalPolicyEverSet; }
    public void setGlobalPolicyEverset() { globalPolicyEverSet = true; }
    public boolean getGlobalStatistics() { return globalStatistics; }
    public void setGlobalStatistics(boolean global) { globalStatistics = global; }
    public boolean getIsNmSupportsThermalStats() { return nmSupportsThermalStats; }
    public void setIsNmSupportsThermalStats(boolean supported) { nmSupportsThermalStats = supported; }
    public byte getPowerStatisticsPolicyId() { return powerStatisticsPolicyId; }
    public byte getThermalPolicyId() { return thermalPolicyId; }
    public int getPowerPolicyIdCount() { return powerPolicyIds.length; }
    public byte getPowerPolicyIdByIndex(byte index) { return powerPolicyIds[index]; }
    public synchronized byte getActivePowerPolicyId() { return powerPolicyIds[activePowerPolicyIndex]; }

    /** Moves the active power policy on to the next id and returns it. */
    public synchronized byte getNextPowerPolicyId() {
        activePowerPolicyIndex = (activePowerPolicyIndex + 1) % powerPolicyIds.length;
        return powerPolicyIds[activePowerPolicyIndex];
    }

    public ControlPolicy getCurrentControlPolicy(byte domainId) { return currentControlPolicy[domainId]; }
    public void setCurrentControlPolicy(byte domainId, ControlPolicy cp) { currentControlPolicy[domainId] = cp; }

    private void send(int cmd, NodeCommEventHandler h, ByteBuffer fields) {
        Nm15IpmiPayloadRequest req = new Nm15IpmiPayloadRequest(cmd, java.util.Arrays.copyOf(fields.array(), fields.position()));
        ipmiInstance.sendRequest(Nm15IpmiPayloadRequest.netFn, req.cmd, req.data, (result, e) -> {
            if (e != null)
                return h.handleEvent(null, e);
            IpmiPayloadResponse res = (IpmiPayloadResponse) result;
            if (res.getCompletionCode() != 0)
                return h.handleEvent(null, new PluginOperationFailedException(String.format(
                        "NM command %02Xh failed with completion code %02Xh", cmd, res.getCompletionCode()),
                        res.getCompletionCode()));
            return h.handleEvent(res, null);
        });
    }

    private static ByteBuffer fields() {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Scope 0 is the global control, 1 the domain's, 2 the one policy's. */
    public void enableDisableNodeMangerPolicy(boolean enable, byte scope, byte policyId, NodeCommEventHandler h) {
        send(0xC0, h, fields().put((byte) (scope * 2 + (enable ? 1 : 0))).put(DOMAIN_ENTIRE_PLATFORM).put(policyId));
    }

    public void setNodeManagerPolicy(byte policyId, int limit, byte trigger, int correctionMs, int periodSecs,
            int triggerLimit, NodeCommEventHandler h) {
        setNodeManagerPolicy(policyId, true, limit, trigger, correctionMs, periodSecs, triggerLimit, h);
    }

    public void setNodeManagerPolicy(byte policyId, boolean enabled, int limit, byte trigger, int correctionMs,
            int periodSecs, int triggerLimit, NodeCommEventHandler h) {
        send(0xC1, h, fields().put((byte) (DOMAIN_ENTIRE_PLATFORM | (enabled ? 0x10 : 0))).put(policyId)
                .put((byte) (trigger | 0x10)).put((byte) 0).putShort((short) limit).putInt(correctionMs)
                .putShort((short) triggerLimit).putShort((short) periodSecs));
    }

    /** Set Policy with the remove action (bit 4 of the trigger byte clear). */
    public void removeNodeManagerPolicy(byte policyId, NodeCommEventHandler h) {
        ByteBuffer f = fields().put(DOMAIN_ENTIRE_PLATFORM).put(policyId);
        send(0xC1, h, f.position(f.position() + 12));
    }

    public void getNodeManagerPolicy(byte policyId, NodeCommEventHandler h) {
        send(0xC2, h, fields().put(DOMAIN_ENTIRE_PLATFORM).put(policyId));
    }

    public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler h) {
        getNodeManagerCapabilities(trigger, DOMAIN_ENTIRE_PLATFORM, h);
    }

    public void getNodeManagerCapabilities(byte trigger, byte domainId, NodeCommEventHandler h) {
        send(0xC9, h, fields().put(domainId).put(trigger));
    }

    /** Modes 01h/02h read the global power/inlet statistics, 11h/12h those of one policy. */
    public void getNodeManagerStatistics(boolean global, byte policyId, boolean thermal, NodeCommEventHandler h) {
        send(0xC8, h, fields().put((byte) ((global ? 0 : 0x10) | (thermal ? 2 : 1))).put(DOMAIN_ENTIRE_PLATFORM).put(policyId));
    }

    public void resetNodeManagerStatistics(boolean global, byte policyId, NodeCommEventHandler h) {
        send(0xC7, h, fields().put((byte) (global ? 0 : 1)).put(DOMAIN_ENTIRE_PLATFORM).put(policyId));
    }

    public void setNodeManagerPowerDrawRange(int minPowerDraw, int maxPowerDraw, NodeCommEventHandler h) {
        send(0xCB, h, fields().put(DOMAIN_ENTIRE_PLATFORM).putShort((short) minPowerDraw).putShort((short) maxPowerDraw));
    }

    public void setNodeManagerAlertDestination(int channel, byte destinationSelector, NodeCommEventHandler h) {
        send(0xCE, h, fields().put((byte) channel).put(destinationSelector).put((byte) 0));
    }

    /** The reply holds the NM version (02h is NM 1.5), IPMI interface version, patch and firmware. */
    public void getNodeManagerVersion(NodeCommEventHandler h) {
        send(0xCA, h, fields());
    }
}
