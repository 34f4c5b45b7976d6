package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

/**
 * Disables and then removes each power policy by index, moving through all of them before
 * reporting null, null to the caller.
 */
public class Nm15RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase  {

	/**
	 * Index into the power policy id list.
	 */
	private byte policyIndex = 0;
	
	private boolean isDisablePolicy = false;
	
	/**
	 * constructor.
	 * @param eventHandler		event handler for performing callback.
	 * @param commands			nm commands object for calling service
	 */
	public Nm15RemoveNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
		super(eventHandler, commands);
	}
	
	@Override
	public int start() {
		isDisablePolicy = true;
        nm15Commands.enableDisableNodeMangerPolicy(false,
                (byte) 2, nm15Commands
                        .getPowerPolicyIdByIndex(policyIndex), this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable throwable) {
		if(throwable != null)
		{
            // on an operation failure, skip removing this policy and go on with the next one
			if(throwable.getClass() != PluginOperationFailedException.class){
				this.externalEventHandler.handleEvent(null, throwable);
				return 0;
			}
			// After a failed disable, the remove is skipped. After a failed remove, the flag is
			// already false. Either way the loop advances.
			isDisablePolicy = false;
		}
		if (isDisablePolicy) {
			isDisablePolicy = false;
			// remove policy
            nm15Commands.removeNodeManagerPolicy(nm15Commands
                    .getPowerPolicyIdByIndex(policyIndex), this);
		}
		else {
    		// With three policies, indices 0, 1 and 2 are handled, which means up to six requests.
    		if (policyIndex + 1 < nm15Commands.getPowerPolicyIdCount()) {
    			isDisablePolicy = true;
    			policyIndex ++;
                nm15Commands.enableDisableNodeMangerPolicy(false,
                        (byte) 2, nm15Commands
                                .getPowerPolicyIdByIndex(policyIndex), this);
    		}
    		else {
                // Runs after the last index to mark that no control policy is active.
                nm15Commands.setCurrentControlPolicy((byte) 0, null);
                // limit not set; deliver null parameters for unlimited state
                this.externalEventHandler.handleEvent(null, null);
    		}
		}
		return 0;
	}

}
