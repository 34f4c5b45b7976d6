/*
 * Removes the power-efficient policy in two steps. start disables policy powerEfficientPolicyId;
 * when that succeeds, handleEvent removes the policy and then reports success with a null result
 * and a null error. removePolicyPhase records which step each reply belongs to.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

public class Nm15RemoveNodePowerEfficientPolicyHandler extends Nm15HandlerBase  {
	/**
	 * Set by start before the first command; handleEvent switches on it, so start must run first.
	 */
	RemovePolicyPhase removePolicyPhase;
	public Nm15RemoveNodePowerEfficientPolicyHandler(
			NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
		super(eventHandler, nmCommands);
	}

	@Override
	public int start() {
		
		removePolicyPhase = RemovePolicyPhase.DISABLE_OLD_POLICY;
        nm15Commands.enableDisableNodeMangerPolicy(false,
        		(byte) 2,
        		nm15Commands.powerEfficientPolicyId, this);
		return 0;
	}

	@Override
    public int handleEvent(Object result, Throwable throwable) {
        if (throwable != null) {
            // An operation failure at either step is reported as success with no error; only other
            // throwables reach the caller as errors.
            if (throwable instanceof PluginOperationFailedException) {
                // an operation failure is treated as nothing to remove.
                this.externalEventHandler.handleEvent(null, null);
            } else {
                this.externalEventHandler.handleEvent(null, throwable);
            }
            return 0;
        }

        switch (removePolicyPhase) {
			case DISABLE_OLD_POLICY:
        	removePolicyPhase = RemovePolicyPhase.REMOVE_POLICY;
            nm15Commands.removeNodeManagerPolicy(
            		nm15Commands.powerEfficientPolicyId, this);
            break;
			case REMOVE_POLICY:
            this.externalEventHandler.handleEvent(null, null);
            break;
            default:
            break;
        }
        return 0;
    }


}
