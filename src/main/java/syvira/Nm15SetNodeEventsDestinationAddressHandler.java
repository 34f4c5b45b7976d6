/*
 * Points a node's event alerts at the given address in two steps. First the IPMI instance records
 * the destination address; then the node manager alert destination is set, using the selector that
 * the first step returned. The raw result string is kept in usedPefResourceStr and handed to the
 * caller at the end.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.InetAddress;

import ni.nmlib.Nm15Commands;

public class Nm15SetNodeEventsDestinationAddressHandler extends Nm15HandlerBase {

	private InetAddress address;
	String usedPefResourceStr;

	public Nm15SetNodeEventsDestinationAddressHandler(InetAddress address, NodeCommEventHandler eventHandler, Nm15Commands commands) {
		super(eventHandler, commands);
		this.address = address;
	}

	@Override
	public int start() {
		phaseIndex=0;
		nm15Commands.getIpmiInstance().setNodeEventsDestinationAddress(address, this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		switch(phaseIndex) {
		case 0:
			if (e != null) {
				externalEventHandler.handleEvent(null, e);
				break;
			}
			byte destinationTableSelector;
			try {
				usedPefResourceStr = (String)result;
				// The first ';'-separated field must hold the selector as a decimal byte, so for a
				// result of "3;..." the selector is 3. An empty or "," field, a value outside
				// -128..127 such as "200", or a result that is null or not a String all end in the
				// catch block.
				String[] results = usedPefResourceStr.split(";");
				if (results[0].isEmpty() || results[0].equals(",")) {
					throw new Exception("there is no returned destination selector.");
				}
				destinationTableSelector = Byte.valueOf( results[0]);
			}
			catch(Exception ex) {
				PluginLogger.error("Fail to parse the return value from setNodeEventsDestiantionAddress");
				externalEventHandler.handleEvent(null, new PluginOperationFailedException("Fail to parse the return value from setNodeEventsDestiantionAddress"));

				// Returning -1 after reporting the failure means the alert destination request is
				// never sent.
				return -1;            
			}
			phaseIndex = 1;
			nm15Commands.setNodeManagerAlertDestination( nm15Commands.getIpmiInstance().getChannelNum(),
					destinationTableSelector, this);
			break;
		case 1:
			// A failure here is only logged. isPolicyEventSet is still set to true, and the caller
			// still receives the result string with no error.
			if (e!=null) {
				PluginLogger.warn("Fail to register the alert receiver for NM with exception: " + e.getMessage());
			}
			// success
			nm15Commands.isPolicyEventSet.set( true );
			externalEventHandler.handleEvent(usedPefResourceStr, null);
			break;
		}

		return 0;
	}

}
