/*
 * Removes the thermal policy from a node, but only when the commands object reports thermal
 * statistics support, using a disable-then-remove sequence driven by replies into handleEvent.
 * Without that support, start reports success at once and sends no request, so this handler's
 * handleEvent is not reached. The inherited phaseIndex selects the step a reply belongs to: 0 for
 * the disable reply and 1 for the remove reply. Each outcome is reported once to the external
 * handler with a null result.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

public class Nm15RemoveThermalSamplingPeriodHandler extends Nm15HandlerBase {

    public Nm15RemoveThermalSamplingPeriodHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }


    @Override
    public int start() {

        // The support flag is read only here; handleEvent assumes that start sent the disable
        // request and set phase 0.
        if( nm15Commands.getIsNmSupportsThermalStats() ) {

            phaseIndex=0; // disable the thermal policy
            nm15Commands.enableDisableNodeMangerPolicy(
                    false,(byte) 2,
                    nm15Commands.getThermalPolicyId(),this);


        } else {
            // success
            externalEventHandler.handleEvent(null,null);
        }

        return 0;
    }


    @Override
    public int handleEvent(Object result, Throwable e) {


        switch (phaseIndex) {
            case 0:
                if (e!=null) { // a failed NM operation is reported as success

                    // A PluginOperationFailedException or subclass from the disable step counts as
                    // success, so the remove step is skipped and the caller sees no error. Other
                    // exception types are forwarded.
                    if (e instanceof PluginOperationFailedException) {
                        externalEventHandler.handleEvent(null,null);
                    } else {
                        externalEventHandler.handleEvent(null,e);
                    }
                    break;
                }
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;

                // A reply whose additional data is longer or shorter than ianaIdBytesLen fails the
                // sequence before the remove request is sent.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");

                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null,ex);

                    break;
                }

                // remove the thermal policy

                phaseIndex=1;
                nm15Commands.removeNodeManagerPolicy (
                        nm15Commands.getThermalPolicyId(),this);

                break;

            case 1:
                // Any exception from the remove step is forwarded to the caller, including
                // PluginOperationFailedException.
                if (e!=null) { // on exception bail out
                    externalEventHandler.handleEvent(null,e);

                    break;
                }
                ipmiPayloadRes = (IpmiPayloadResponse) result;

                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");

                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null,ex);

                    break;
                }


                // success
                externalEventHandler.handleEvent(null,null);

                break;

        }


        return 0;
    }



}
