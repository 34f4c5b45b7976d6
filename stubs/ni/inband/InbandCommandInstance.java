/* Replacement of the inband library: factory for the per-node inband command object. */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;

public final class InbandCommandInstance {
    private InbandCommandInstance() {
    }

    /** Every OS type gets the Linux commands; only LINUX nodes are expected to answer them. */
    public static InbandCommand createInstance(InbandOSType osType, String address, String user, String password) {
        return new InbandCommand(address, user, password);
    }
}
