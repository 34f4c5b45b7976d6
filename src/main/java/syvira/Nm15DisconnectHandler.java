package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15Commands;

/**
 * Closes the IPMI session. The connection state turns false whatever the outcome, so the next
 * connect opens a new session.
 */
public class Nm15DisconnectHandler extends Nm15HandlerBase {

    public Nm15DisconnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    @Override
    public int start() {
        ipmiInterface.closeSession(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        nm15Commands.setConnectionState(false);
        externalEventHandler.handleEvent(e == null, e);
        return 0;
    }
}
