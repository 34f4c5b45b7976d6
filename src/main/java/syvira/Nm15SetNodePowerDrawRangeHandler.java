/*
 * Sets a node's allowed power draw range with one request, passing the minimum and maximum copied
 * at construction from the given PowerDrawRange.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;

import ni.nmlib.Nm15Commands;

public class Nm15SetNodePowerDrawRangeHandler extends Nm15HandlerBase {

	int minPowerDraw;
	int maxPowerDraw;

	public Nm15SetNodePowerDrawRangeHandler(PowerDrawRange pdr,
			NodeCommEventHandler eventHandler, Nm15Commands commands) {
		super(eventHandler, commands);
		this.minPowerDraw = pdr.minPowerDraw;
		this.maxPowerDraw = pdr.maxPowerDraw;
	}

	@Override
	public int start() {
		
		nm15Commands.setNodeManagerPowerDrawRange(minPowerDraw, maxPowerDraw, this);
		
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {

		// Any reply result is dropped without checking its contents. The caller receives null
		// together with either the exception or null.
		if (e!=null) {
			externalEventHandler.handleEvent(null, e);
		}
		else {
			externalEventHandler.handleEvent(null,null);
		}
		
		return 0;
	}

}
