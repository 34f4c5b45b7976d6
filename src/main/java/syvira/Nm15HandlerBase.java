package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.AsyncIpmiInterface;
import ni.nmlib.Nm15Commands;

/**
 * Base for NM 1.5 handlers: start() sends the first request, and the responses come back through
 * handleEvent.
 */
public abstract class Nm15HandlerBase implements NodeCommEventHandler {

	protected NodeCommEventHandler externalEventHandler;
	protected Nm15Commands nm15Commands;
	protected AsyncIpmiInterface ipmiInterface;
    //when operation has more than one phase, this phaseIndex is used to track the phase.
    protected int phaseIndex;
    /**
     * Every NM response's additional data begins with this many bytes of IANA id, so field offsets
     * start after it. It is static and shared by all handlers.
     */
    protected static int ianaIdBytesLen = 3;
    
    // flags to control whether debug information goes to stdout and to the log file
    private boolean printFlag = false;
    /**
     * By default, debug output goes to the plugin log and not to stdout.
     */
    private boolean logFlag = true;
    public static final String packageName = Nm15HandlerBase.class.getPackage().getName();
    
	/**
	 * constructor.
	 * 
	 * @param eventHandler
	 *            event handler for performing callback.
	 * @param nm15Commands
	 *            nm commands object for calling service
	 */
    public Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        this.externalEventHandler = eventHandler;
        this.nm15Commands = nm15Commands;
        this.ipmiInterface = nm15Commands.getIpmiInstance();
        this.phaseIndex = 0;
    }
    
    public void debugPrint(String msg)
    {
        if (this.logFlag)
        {
            // Messages are prefixed with the package name and BMC IP to tell nodes apart.
            PluginLogger.debug(packageName+":"+ nm15Commands.getBmcIp() + ": "+msg);
        }
        if (this.printFlag)
        {
            System.out.println(packageName+":"+ nm15Commands.getBmcIp() + ": "+msg);
        }
    }
    
    /**
     *  set printFlag and logFlag for debugging and log message display
     * @param printFlag
     * @param logFlag
     */
    public void setPrintAndLogFlag(boolean printFlag, boolean logFlag)
    {
        this.printFlag = printFlag;
        this.logFlag = logFlag;
    }
    
    public abstract int start();
    
    //event handler
    @Override
    public int handleEvent(Object result, Throwable throwable) {
        // Ignores every event; subclasses that issue requests override this.
        return 0;
    }
}
