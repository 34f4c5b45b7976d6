package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.List;

import ni.nmlib.Nm15Commands;

/**
 * Disables and then removes every NM policy the plugin writes: the power limit policies, the power
 * statistics, thermal and power-efficient policies. A policy that does not exist counts as
 * removed. At the end no control policy is current.
 */
public class Nm15ClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase {

    private final List<Byte> policyIds = new ArrayList<>();
    private RemovePolicyPhase removePolicyPhase;

    public Nm15ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        for (byte i = 0; i < commands.getPowerPolicyIdCount(); i++) {
            policyIds.add(commands.getPowerPolicyIdByIndex(i));
        }
        policyIds.add(commands.getPowerStatisticsPolicyId());
        policyIds.add(commands.getThermalPolicyId());
        policyIds.add(commands.powerEfficientPolicyId);
    }

    @Override
    public int start() {
        // phaseIndex is the index into policyIds.
        phaseIndex = 0;
        disablePolicy();
        return 0;
    }

    private void disablePolicy() {
        removePolicyPhase = RemovePolicyPhase.DISABLE_OLD_POLICY;
        nm15Commands.enableDisableNodeMangerPolicy(false, (byte) 2, policyIds.get(phaseIndex), this);
    }

    @Override
    public int handleEvent(Object result, Throwable throwable) {
        // Only a plain PluginOperationFailedException (no such policy) is tolerated.
        if (throwable != null && throwable.getClass() != PluginOperationFailedException.class) {
            externalEventHandler.handleEvent(null, throwable);
            return 0;
        }
        if (throwable == null && removePolicyPhase == RemovePolicyPhase.DISABLE_OLD_POLICY) {
            removePolicyPhase = RemovePolicyPhase.REMOVE_POLICY;
            nm15Commands.removeNodeManagerPolicy(policyIds.get(phaseIndex), this);
            return 0;
        }
        phaseIndex++;
        if (phaseIndex < policyIds.size()) {
            disablePolicy();
        } else {
            nm15Commands.setCurrentControlPolicy((byte) 0, null);
            externalEventHandler.handleEvent(null, null);
        }
        return 0;
    }
}
