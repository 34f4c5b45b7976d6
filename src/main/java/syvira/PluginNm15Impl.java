/*
 * Adapts a server's management controller, reached over IPMI on an RMCP port, to the node control,
 * management, monitoring and OS management plugin interfaces. Settings are first stored in public
 * fields by setNodeProperties, which connect then reads to start the IPMI session, choose the
 * authentication call and, when all four inband settings are present, open a separate inband
 * session. Most requests check the event handler, build a handler object around the shared
 * Nm15Commands and start it. Other requests call the IPMI instance or the inband session directly.
 * Results and failures reach the caller through NodeCommEventHandler.handleEvent rather than
 * return values. Requests for a StatisticsDomainId other than ENTIRE_PLATFORM are mostly answered
 * with an unsupported-operation event.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.OSMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommand;
import ni.inband.InbandCommandInstance;
import ni.ipmilib.BasePlugin;
import ni.nmlib.Nm15Commands;

/**
 * One instance serves one node: the BMC settings, the inband settings and the Nm15Commands object
 * are held per instance and shared by every request made on it.
 */
public class PluginNm15Impl extends BasePlugin implements NodeControl,
        NodeMgmt, NodeMonitoring, OSMgmt {

    /**
     * Created once in the constructor and handed to nearly every handler, so the IPMI connection
     * state, BMC address and model name set here are seen by all later requests.
     */
    public Nm15Commands nmCommands;
    /**
     * Default RMCP port; setNodeProperties replaces it only when a BMC_PORT property is given, and
     * connect passes it to init.
     */
    public String RMCP_PORT = "623";
    /**
     * BMC address; setNodeProperties requires it and copies it into nmCommands, and connect uses
     * it for both init and authentication.
     */
    public String bmcIp;
    /**
     * BMC credentials; setNodeProperties sets each to null when its property is absent, and
     * connect passes them as they stand to setAuthenticationParams.
     */
    public String userName;
    public String password;

    /**
     * Optional BMC key, passed to setAuthenticationParams alongside the user name and password;
     * null when the BMC_KEY property is absent.
     */
    public String bmcKey;

    /**
     * Holds "AUTO" or a suite number as text; connect accepts only "AUTO", "0", "1", "2", "3" or
     * "17" and throws for anything else, so setNodeProperties must have run before connect.
     */
    public String ipmiCipherSuite;
    /**
     * IPMI timeout applied by connect through setTimeout; 3 is also the value setNodeProperties
     * falls back to when no timeout property is given.
     */
    public int timeout = 3;

    public AtomicBoolean setPolicyInProcessing = new AtomicBoolean(false);

    /**
     * Domain number passed to the power-draw-range handler for ENTIRE_PLATFORM requests.
     */
    public static byte domainId_0 = (byte) 0x0;
    public static byte domainId_1 = (byte) 0x1;
    public static byte domainId_2 = (byte) 0x2;

    /**
     * Inband session built by connect when all four inband settings are non-empty, and set back to
     * null otherwise; the inband data methods choose between calling it and reporting "no inband
     * capability" by testing it for null.
     */
    public InbandCommand inbandCommand = null;

    /**
     * The inband settings start as empty strings rather than null, so connect and
     * setNodeProperties can test length() on them directly; an empty value means the setting is
     * absent.
     */
    public String inbandAddress = "";
    public String inbandUser = "";
    public String inbandPassword = "";
    public String inbandOsType = "";
    /**
     * SSH port for the inband session; setNodeProperties restores "22" whenever the property is
     * absent.
     */
    protected String inbandSshPort = "22";

    /**
     * Builds the one Nm15Commands shared by all later requests on this plugin instance.
     */
    public PluginNm15Impl() {
        super();
        this.nmCommands = new Nm15Commands();
    }

    /**
     * Like most requests here, a null handler is rejected by throwing
     * PluginUnsupportedOperationException; otherwise the work is given to a handler object that
     * reports to nceh, and the method returns once the handler is started.
     */
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        Nm15ClearAllNodeManagerPoliciesHandler nm15ClearAllNodeManagerPoliciesHandler = new Nm15ClearAllNodeManagerPoliciesHandler(
                nceh, nmCommands);
        // The outcome arrives later through nceh, not from this call.
        nm15ClearAllNodeManagerPoliciesHandler.start();
    }

    /**
     * Reads the current node power control policy through a handler that shares nmCommands.
     */
    public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        Nm15GetNodePowerControlPolicyHandler nm15GetNodeControlPolicyHandler = new Nm15GetNodePowerControlPolicyHandler(
                nceh, nmCommands);

        nm15GetNodeControlPolicyHandler.start();
    }

    /**
     * Only the whole-platform domain is served; other domains get an unsupported event.
     */
    public void getNodePowerDrawRange(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        // Any other domain, including null, is answered with an unsupported event and the method
        // returns before any handler is built.
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            unSupportFunction(nceh);
            return;
        }

        // ENTIRE_PLATFORM maps to domainId_0 for the draw range query.
        Nm15GetNodePowerDrawRangeHandler nm15GetNodePowerDrawRangeHandler = new Nm15GetNodePowerDrawRangeHandler(
                nceh, nmCommands, PluginNm15Impl.domainId_0);
        nm15GetNodePowerDrawRangeHandler.start();
    }

    /**
     * Removes the node power control policy through a handler that shares nmCommands.
     */
    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        Nm15RemoveNodePowerControlPolicyHandler nm15RemoveNodeControlPolicyHandler = new Nm15RemoveNodePowerControlPolicyHandler(
                nceh, nmCommands);
        nm15RemoveNodeControlPolicyHandler.start();
    }

    /**
     * Sets a node power control policy; cp is passed to the handler as given.
     */
    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        // Unlike the other handlers, this one receives the plugin itself rather than nmCommands,
        // so it reaches this instance's public fields as well.
        Nm15SetNodePowerControlPolicyHandler nm15SetNodeControlPolicyHandler = new Nm15SetNodePowerControlPolicyHandler(
                cp, nceh, this);
        nm15SetNodeControlPolicyHandler.start();
	}

    /**
     * The power draw range pdr is handed to the handler unchecked.
     */
    public void setNodePowerDrawRange(NodeCommEventHandler nceh,
            PowerDrawRange pdr) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15SetNodePowerDrawRangeHandler nm15SetNodePowerDrawRangeHandler = new Nm15SetNodePowerDrawRangeHandler(
                pdr, nceh, nmCommands);
        nm15SetNodePowerDrawRangeHandler.start();
	}

    /**
     * Handled directly by the IPMI instance, with no handler object in between.
     */
    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        nmCommands.getIpmiInstance().clearNodeEventsDestinationAddress(nceh);
	}

    /**
     * Requires setNodeProperties to have run first: ipmiCipherSuite is read without a null check,
     * and bmcIp, the port and the credentials come from the fields it sets.
     */
    public void connect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException, PluginInitializationException {
        if (nceh == null) {
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        }
        // For a device this connector must not manage, the failure goes to nceh with
        // WRONG_PRECONFIG_CONNECTOR and nothing is sent to the BMC.
        if (ignoreConnector()) {
            nceh.handleEvent(
                    false,
                    new PluginOperationFailedException("The device ["
                            + this.getModelfromContext()
                            + "] can't be managed with this connector!",
                            PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR));
            return;
        }
        // init and setTimeout run only while nmCommands reports no connection, so a new address,
        // port or timeout given while connected is not applied to the IPMI instance by this call.
        if (!nmCommands.getConnectionState()) {
            nmCommands.getIpmiInstance().init(bmcIp, RMCP_PORT);
            nmCommands.getIpmiInstance().setTimeout(timeout);
        }
        // Authentication parameters are set on every call, whatever the connection state; "AUTO"
        // uses the overload without a suite number.
        if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
            nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp,
                    this.userName, this.password, this.bmcKey);
        }
        else if(ipmiCipherSuite.equalsIgnoreCase("0") || ipmiCipherSuite.equalsIgnoreCase("1") ||
                ipmiCipherSuite.equalsIgnoreCase("2") || ipmiCipherSuite.equalsIgnoreCase("3") ||
                ipmiCipherSuite.equalsIgnoreCase("17")){
            // A listed suite is parsed to its number, so "17" becomes 17 for the five-argument
            // overload; the match ignores case, though only digits can match here.
            nmCommands.getIpmiInstance().setAuthenticationParams(
                    bmcIp, this.userName, this.password, this.bmcKey,
                    Integer.parseInt(ipmiCipherSuite));
        }
        else {
            // Any other value, such as "5" or an empty string, throws after init may already have
            // run but before the inband session and the connect handler are started.
            throw new PluginIllegalArgumentException(
                    "Invalid ipmi sipher suite :"
                            + this.ipmiCipherSuite);
        }
        // The inband session is created only when address, user, password and OS type are all
        // non-empty; the SSH port is not tested because it always holds a value.
        if (inbandAddress.length() > 0 && inbandUser.length() > 0
                && inbandPassword.length() > 0 && inbandOsType.length() > 0) {

            // The OS type string is compared case-insensitively with each enum value; a string
            // that matches none leaves UNKNOW, which is still passed to createInstance.
            InbandOSType osType = InbandOSType.UNKNOW;
            if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
                osType = InbandOSType.WINDOWS;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX
                    .value())) {
                osType = InbandOSType.LINUX;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
                osType = InbandOSType.XEN;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
                osType = InbandOSType.ESX;
            }
            // A new inband session object replaces any earlier one on each connect.
            inbandCommand = InbandCommandInstance.createInstance(osType,
                    inbandAddress, inbandUser, inbandPassword);
            // The port is set before connect so the session uses the configured SSH port.
            inbandCommand.setPort(inbandSshPort);
            inbandCommand.connect(nceh, false);
        } else {
            // Without a full inband configuration the earlier session is dropped, so inband data
            // requests report that the platform has no inband capability.
            inbandCommand = null;
        }

        // The IPMI connect handler is started last, after authentication and the inband session
        // are set up.
        Nm15ConnectHandler nm15ConnectHandler = new Nm15ConnectHandler(nceh,
                nmCommands);
        nm15ConnectHandler.start();
    }

    /**
     * Event deregistration is passed straight to the IPMI instance with the requested event types.
     */
    public void deregisterOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        nmCommands.getIpmiInstance().deregisterOnEvents(eventTypes, nceh);
    }

    /**
     * The inband session, if any, is disconnected first, then the IPMI disconnect handler is
     * started; inbandCommand keeps its reference until the next connect replaces or clears it.
     */
    public void disconnect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        if (inbandCommand != null) {
            inbandCommand.disconnect(nceh, false);
        }
        Nm15DisconnectHandler nm15DisconnectHandler = new Nm15DisconnectHandler(
                nceh, nmCommands);
        nm15DisconnectHandler.start();
    }

    /**
     * System information is gathered through a handler that shares nmCommands.
     */
    public void getNodeSysInfo(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15GetSysInfoHandler nm15GetSysInfoHandler = new Nm15GetSysInfoHandler(
                nceh, nmCommands);
        nm15GetSysInfoHandler.start();
    }

    /**
     * Reports a null result with no error at once, without contacting the node; this method
     * rejects a null handler with PluginIllegalArgumentException.
     */
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, null);
    }

    /**
     * Parsing is done entirely by the IPMI instance and its result returned directly; no handler
     * is involved.
     */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
            throws PluginIllegalArgumentException {
        return nmCommands.getIpmiInstance().parsePlatformEvent(rawEvent);
    }

    /**
     * Event registration is passed straight to the IPMI instance with the requested event types.
     */
    public void registerOnEvents(NodeCommEventHandler nceh,
            NodeCapabilityType[] eventTypes)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        nmCommands.getIpmiInstance().registerOnEvents(eventTypes, nceh);
    }

    /**
     * The test event is sent by the IPMI instance, which reports through nceh.
     */
    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        nmCommands.getIpmiInstance().sendTestPlatformEvent(nceh);
    }

    /**
     * The destination address is handed to the handler as given.
     */
    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
            InetAddress address) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");

        Nm15SetNodeEventsDestinationAddressHandler nm15SetNodeEventsDestinationAddressHandler = new Nm15SetNodeEventsDestinationAddressHandler(
                address, nceh, nmCommands);
        nm15SetNodeEventsDestinationAddressHandler.start();
	}

    /**
     * Applies a new set of node properties to the fields and returns true when any tracked setting
     * differs from before. A missing BMC address throws before anything is changed. A missing port
     * keeps the current one, missing credentials or key become null, a missing cipher suite
     * becomes "AUTO", and missing inband settings become empty. No connection is opened or changed
     * here; connect reads the stored values.
     */
    @Override
    public boolean setNodeProperties(Properties nodeProperties)
            throws PluginIllegalArgumentException {
        String newBmcIp = null;
        String newBmcPort = null;
        String newUserName = null;
        String newPassword = null;
        String newBmcKey = null;
        String newModelName = null;
        String newIpmiCipherSuite = null;
        // Starts at the default 3 so that an absent timeout property resets the timeout to 3.
        int newTimeout = 3;
        String strAddress = null;
        String strName = null;
        String strPassword = null;
        String strOSType = null;
        String strSshPort = null;
        boolean returnValue = false;

        // Properties.getProperty returns null for an absent key, which is how each setting below
        // tells "absent" from "given".
        newBmcIp = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
        if (newBmcIp != null) {
            if (!newBmcIp.equals(bmcIp))
                returnValue = true;
            // Assigned and copied into nmCommands even when unchanged, so nmCommands always holds
            // the current address after a successful call.
            bmcIp = newBmcIp;
            nmCommands.setBmcIp(bmcIp);
        } else {
            throw new PluginIllegalArgumentException(
                    "BMC address should not be empty.");
        }

        newBmcPort = nodeProperties.getProperty(EntityProperty.BMC_PORT.toString());
        if (newBmcPort != null) {
            // An absent BMC_PORT leaves RMCP_PORT as it was rather than restoring "623".
            if (!newBmcPort.equals(RMCP_PORT)) {
                returnValue = true;
                RMCP_PORT = newBmcPort;
            }
        }

        newUserName = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
        if (newUserName != null) {
            if (!newUserName.equals(userName)) {
                userName = newUserName;
                returnValue = true;
            }
        } else {
            // An absent user name clears the stored one and counts as a change only when a name
            // was set before.
            if (userName != null)
                returnValue = true;
            userName = newUserName;
        }

        newPassword = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
        if (newPassword != null) {
            if (!newPassword.equals(password)) {
                password = newPassword;
                returnValue = true;
            }
        } else {
            // Same rule as the user name: absence clears the password and counts as a change only
            // if one was stored.
            if (password != null)
                returnValue = true;
            password = newPassword;
        }
         newIpmiCipherSuite = nodeProperties.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString());
        if (newIpmiCipherSuite != null) {
            // The comparison is case-sensitive, so "auto" replacing "AUTO" counts as a change,
            // although connect treats both alike.
            if (!newIpmiCipherSuite.equals(ipmiCipherSuite)) {
                ipmiCipherSuite = newIpmiCipherSuite;
                returnValue = true;
            }
        } else {
            // An absent suite becomes "AUTO". On a first call ipmiCipherSuite is still null, so
            // this reports a change even when no other setting moved.
            if (ipmiCipherSuite == null
                    || !ipmiCipherSuite.equalsIgnoreCase("AUTO"))
                returnValue = true;
            ipmiCipherSuite = "AUTO";
        }

        newBmcKey = nodeProperties.getProperty(EntityProperty.BMC_KEY.toString());
        if (newBmcKey != null) {
            if (!newBmcKey.equals(bmcKey)) {
                returnValue = true;
                bmcKey = newBmcKey;
            }
        } else {
            // An absent key clears the stored one, counting as a change only if a key was set.
            if (bmcKey != null)
                returnValue = true;
            bmcKey = newBmcKey;
        }

        newModelName = nodeProperties.getProperty("NM15_NODE_MODEL");

        // The model name is passed on even when the property is absent, in which case it is null.
        nmCommands.setModelName(newModelName);

        // A present timeout that is not an int, zero or negative is ignored and the old timeout is
        // kept.
        if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
            try {
                newTimeout = Integer.parseInt(nodeProperties
                        .getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
            } catch (NumberFormatException nfe) {
                newTimeout = timeout;
            }
            // With timeout 3 and a property of "10", newTimeout is 10, timeout becomes 10 and a
            // change is reported; a value of "3", "abc" or "-1" leaves timeout at 3 with no
            // change.
            if (timeout != newTimeout && newTimeout > 0) {
                timeout = newTimeout;
                returnValue = true;
            }
        } else {
            // With no timeout property, a stored timeout of 5 is reset to 3 and reported as a
            // change.
            if (timeout != newTimeout)
                returnValue = true;
            timeout = newTimeout;
        }

        strAddress = nodeProperties.getProperty(EntityProperty.INBAND_ADDRESS.toString());
        if (strAddress != null) {
            if (!strAddress.equals(inbandAddress)) {
                inbandAddress = strAddress;
                returnValue = true;
            }
        } else {
            // An absent inband address clears a stored one to the empty string, which stops
            // connect from opening an inband session.
            if (inbandAddress.length() > 0) {
                inbandAddress = "";
                returnValue = true;
            }
        }

        strName = nodeProperties.getProperty(EntityProperty.INBAND_USERNAME.toString());
        if (strName != null) {
            if (!strName.equals(inbandUser)) {
                inbandUser = strName;
                returnValue = true;
            }
        } else {
            if (inbandUser.length() > 0) {
                inbandUser = "";
                returnValue = true;
            }
        }
        strPassword = nodeProperties.getProperty(EntityProperty.INBAND_PASSWORD.toString());
        if (strPassword != null) {
            if (!strPassword.equals(inbandPassword)) {
                inbandPassword = strPassword;
                returnValue = true;
            }
        } else {
            if (inbandPassword.length() > 0) {
                inbandPassword = "";
                returnValue = true;
            }
        }

        strOSType = nodeProperties.getProperty(EntityProperty.INBAND_OS_TYPE.toString());
        if (strOSType != null) {
            // OS type is compared ignoring case, so "linux" after "LINUX" is not a change and the
            // earlier spelling is kept; connect matches case-insensitively anyway.
            if (!strOSType.equalsIgnoreCase(inbandOsType)) {
                inbandOsType = strOSType;
                returnValue = true;
            }
        } else {
            if (inbandOsType.length() > 0) {
                inbandOsType = "";
                returnValue = true;
            }
        }

        strSshPort = nodeProperties.getProperty(EntityProperty.INBAND_SSH_PORT.toString());
        if (strSshPort != null) {
            // The SSH port uses the same case-insensitive comparison; an absent property restores
            // "22" and counts as a change only if another port was set.
            if (!strSshPort.equalsIgnoreCase(inbandSshPort)) {
                inbandSshPort = strSshPort;
                returnValue = true;
            }
        } else {
            if (!inbandSshPort.equalsIgnoreCase("22")) {
                inbandSshPort = "22";
                returnValue = true;
            }
        }

        // True if at least one setting changed, which the caller can use to decide whether to
        // reconnect.
        return returnValue;
    }

    /**
     * Power sampling periods for the whole platform are read through a handler that shares
     * nmCommands.
     */
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15GetPowerSamplingPeriodHandler nm15GetPowerSamplingPeriodHandler = new Nm15GetPowerSamplingPeriodHandler(
                nceh, nmCommands);
        nm15GetPowerSamplingPeriodHandler.start();
    }

    /**
     * Thermal sampling periods are read through a handler that shares nmCommands.
     */
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15GetAvailableThermalSamplingPeriod nm15GetAvailableThermalSamplingPeriod = new Nm15GetAvailableThermalSamplingPeriod(
                nceh, nmCommands);
        nm15GetAvailableThermalSamplingPeriod.start();
    }

    /**
     * Always answers with a failure event and never contacts the node.
     */
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        PluginOperationFailedException ex = new PluginOperationFailedException(
                "This operation is not supported in NM plugin!");
        nceh.handleEvent(null, ex);
    }

    /**
     * The platform power measurement is read through a handler that shares nmCommands.
     */
    public void getNodePowerMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15GetPowerMeasurementHandler nm15GetPowerMeasurementHandler = new Nm15GetPowerMeasurementHandler(
                nceh, nmCommands);

        nm15GetPowerMeasurementHandler.start();
    }

    /**
     * The thermal measurement is read through a handler that shares nmCommands.
     */
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15GetNodeThermalMeasurementHandler nm15GetNodeThermalMeasurementHandler = new Nm15GetNodeThermalMeasurementHandler(
                nceh, nmCommands);
        nm15GetNodeThermalMeasurementHandler.start();
    }

    /**
     * The requested period is handed to the handler unchecked.
     */
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15SetPowerSamplingPeriodHandler nm15SetPowerSamplingPeriodHandler = new Nm15SetPowerSamplingPeriodHandler(
                samplingPeriod, nceh, nmCommands);
        nm15SetPowerSamplingPeriodHandler.start();
    }

    /**
     * Removing the power sampling period is done through a handler that shares nmCommands.
     */
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15RemovePowerSamplingPeriodHandler nm15RemovePowerSamplingPeriodHandler = new Nm15RemovePowerSamplingPeriodHandler(
                nceh, nmCommands);
        nm15RemovePowerSamplingPeriodHandler.start();
    }

    /**
     * The requested thermal period is handed to the handler unchecked.
     */
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
            int samplingPeriod) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15SetThermalSamplingPeriodHandler nm15SetThermalSamplingPeriodHandler = new Nm15SetThermalSamplingPeriodHandler(
                samplingPeriod, nceh, nmCommands);
        nm15SetThermalSamplingPeriodHandler.start();
    }

    /**
     * Removing the thermal sampling period is done through a handler that shares nmCommands.
     */
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                    "The NodeCommEventHandler is null");
        Nm15RemoveThermalSamplingPeriodHandler nm15RemoveThermalSamplingPeriodHandler = new Nm15RemoveThermalSamplingPeriodHandler(
                nceh, nmCommands);
        nm15RemoveThermalSamplingPeriodHandler.start();
    }

    public void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                "The NodeCommEventHandler is null");

        // Support is decided from the capability set held by nmCommands; when SEL status is not in
        // it, nceh gets a failure instead of a query.
        if(nmCommands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.MONITORING_SEL_STATUS)) {
            PluginLogger.trace(nmCommands.getBmcIp()+ "start get sel state");
            // The measurement request goes straight to the IPMI instance, which reports to nceh.
            nmCommands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SEL_STATUS, nceh);
        }
        else {
            PluginOperationFailedException ex = new PluginOperationFailedException(
                "Getting Node SEL state is not supported on this node!");
            nceh.handleEvent(null, ex);

        }

    }

    public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                "The NodeCommEventHandler is null");
        // Same pattern as the SEL state query, using the system-on status capability.
        if(nmCommands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS)) {
            PluginLogger.trace(nmCommands.getBmcIp() + "start get system state");
            nmCommands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, nceh);
        }
        else {
            PluginOperationFailedException ex = new PluginOperationFailedException(
                "Getting Node Power state is not supported on this node!");
            nceh.handleEvent(null, ex);

        }
    }

    /**
     * Always returns null: this plugin supplies no SNMP engine ID.
     */
    public byte[] getNodeSNMPEngineID() {
        return null;
    }

    /**
     * This handler also receives the plugin itself, so it can reach this instance's fields as well
     * as nmCommands.
     */
    public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Nm15GetNodeCapabilitiesHandler nm15GetNodeCapabilitiesHandler = new Nm15GetNodeCapabilitiesHandler(this, nceh, nmCommands);
        nm15GetNodeCapabilitiesHandler.start();
    }

    /**
     * Power measurement with correction time is read through a handler that shares nmCommands.
     */
    public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        Nm15GetPowerMeasurementInCorrectionTimeHandler nm15GetPowerMeasurementInCorrectionTimeHandler = new Nm15GetPowerMeasurementInCorrectionTimeHandler(nceh, nmCommands);
        nm15GetPowerMeasurementInCorrectionTimeHandler.start();
    }

    /**
     * The event resource name is passed unchanged to the IPMI instance.
     */
    public void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        nmCommands.getIpmiInstance().recycleNodeEventResource(pefResource,nceh);
    }

    /**
     * Power on, off and graceful choice are passed to the IPMI instance, which reports through
     * nceh.
     */
    public void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus, boolean isGraceful)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        nmCommands.getIpmiInstance().setNodePowerOnOffStatus(systemStatus, isGraceful, nceh);

    }

    /**
     * Delegates straight to the IPMI instance; nceh is passed on as given.
     */
    public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress) throws PluginIllegalArgumentException {
        nmCommands.getIpmiInstance().verifyEventRoute(localAddress, nceh);
    }

    /**
     * Location info is never applied; nceh always receives an unsupported-operation event.
     */
    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException(
                "The NodeCommEventHandler is null");
        PluginUnsupportedOperationException ex = new PluginUnsupportedOperationException(
                "This operation is not supported in NM plugin!");
        nceh.handleEvent(null, ex);
    }

    /**
     * Shared reply for requests this plugin does not serve: a null handler throws
     * PluginIllegalArgumentException, otherwise nceh gets a null result with
     * PluginUnsupportedOperationException.
     */
    private void unSupportFunction(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    /**
     * The Ex variants route ENTIRE_PLATFORM to the plain method, which does its own null check,
     * and reply unsupported for other domains except where INBAND is handled below.
     */
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.getNodePowerMeasurement(nceh);
        } else {
            unSupportFunction(nceh);
        }
    }

    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        // INBAND is answered locally without asking the node: one sampling period with minimum 1
        // and maximum 3600.
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.getAvailablePowerSamplingPeriods(nceh);
        } else if (domainId == StatisticsDomainId.INBAND) {
            SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
            samplingPeriods[0] = new SamplingPeriod();
            samplingPeriods[0].minVal = 1;
            samplingPeriods[0].maxVal = 3600;
            nceh.handleEvent(samplingPeriods, null);
        } else {
            unSupportFunction(nceh);
        }

    }

    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
            int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.setPowerSamplingPeriod(nceh, samplingPeriod);
        } else if (domainId == StatisticsDomainId.INBAND) {
            // INBAND reports success at once; the requested period is not stored or sent anywhere.
            nceh.handleEvent(true, null);
        } else {
            unSupportFunction(nceh);
        }

    }

    /**
     * Only ENTIRE_PLATFORM is served; other domains get the unsupported reply.
     */
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.removePowerSamplingPeriod(nceh);
        } else {
            unSupportFunction(nceh);
        }

    }

    /**
     * Only ENTIRE_PLATFORM is served; other domains, INBAND included, get the unsupported reply.
     */
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
            ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.setNodePowerControlPolicy(nceh, cp);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * Only ENTIRE_PLATFORM is served; other domains get the unsupported reply.
     */
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            this.removeNodePowerControlPolicy(nceh);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * This and the following requests are always answered unsupported, whatever their arguments.
     */
    public void getStaticCUPSData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * disableCoreNumber is not used; the reply is always unsupported.
     */
    public void disableCore(int disableCoreNumber,NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    public void getLoadfactors(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Setting the power-efficient policy is done through a handler that shares nmCommands.
     */
    public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        Nm15SetNodePowerEfficientPolicyHandler nm15SetNodePowerEfficientPolicyHandler = new Nm15SetNodePowerEfficientPolicyHandler(
                nceh, nmCommands);
        nm15SetNodePowerEfficientPolicyHandler.start();
    }

    /**
     * Removing the power-efficient policy is done through a handler that shares nmCommands.
     */
    public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Nm15RemoveNodePowerEfficientPolicyHandler nm15RemoveNodePowerEfficientPolicyHandler = new Nm15RemoveNodePowerEfficientPolicyHandler(
                nceh, nmCommands);
        nm15RemoveNodePowerEfficientPolicyHandler.start();
    }

    /**
     * Sensor measurements are read through a handler that shares nmCommands.
     */
    public void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Nm15GetNodeSensorMeasurementHandler nm15GetNodeSensorMeasurementHandler = new Nm15GetNodeSensorMeasurementHandler(nceh, nmCommands);
        nm15GetNodeSensorMeasurementHandler.start();
    }

    /**
     * Inband data requests depend on the session built by connect; without one, nceh gets a
     * failure naming the missing inband capability.
     */
    public void getEstimationData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (inbandCommand != null) {
            inbandCommand.getEstimationData(nceh);
        } else {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException(
                            "This platform has no inband capability"));
        }
    }

    /**
     * Same inband-or-failure choice as the estimation request.
     */
    public void getUtilizationData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (inbandCommand != null) {
            inbandCommand.getUtilizationData(nceh);
        } else {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException(
                            "This platform has no inband capability"));
        }
    }

    /**
     * Same inband-or-failure choice as the estimation request.
     */
    public void getDiskIOData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (inbandCommand != null) {
            inbandCommand.getDiskIOData(nceh);
        } else {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException(
                            "This platform has no inband capability"));
        }
    }

    /**
     * Checks the handler first, then makes the same inband-or-failure choice.
     */
    public void getPerformanceData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        if (inbandCommand != null) {
            inbandCommand.getPerformanceData(nceh);
        } else {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException(
                            "This platform has no inband capability"));
        }
    }

    /**
     * PSU power data is always answered unsupported.
     */
    public void getPSUPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * The power control option is passed to the IPMI instance, which reports through nceh.
     */
    public void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option)
            throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        nmCommands.getIpmiInstance().executeNodePowerControl(option,nceh);
    }

    /**
     * Full sensor data is fetched as SDR data by the IPMI instance.
     */
    public void getAllSensorData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        nmCommands.getIpmiInstance().getSDRData(nceh);
    }

    /**
     * Temperature health sensors are read through a handler that shares nmCommands.
     */
    public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Nm15GetNodeTempHealthSensorMeasurementHandler nm15GetNodeTempHealthSensorMeasurementHandler = new Nm15GetNodeTempHealthSensorMeasurementHandler(nceh, nmCommands);
        nm15GetNodeTempHealthSensorMeasurementHandler.start();
    }

    /**
     * Fan failure data is read through a handler that shares nmCommands.
     */
    public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Nm15GetFanFailureMeasurementHandler nm15GetFanFailureMeasurementHandler = new Nm15GetFanFailureMeasurementHandler(nceh, nmCommands);
        nm15GetFanFailureMeasurementHandler.start();

    }

    /**
     * Takes no handler; the threshold list is passed as given to the IPMI instance for its later
     * health checks.
     */
    public void setSensorsThreshold(
            List<UnhealthySensorThresholdData> sensorThresholds) {
        nmCommands.getIpmiInstance().setSensorsThreshold(sensorThresholds);
    }

    /**
     * Health data is gathered by the IPMI instance's generic health query.
     */
    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        nmCommands.getIpmiInstance().getGenericHealthData(nceh);
    }

    /**
     * SMART data comes only from the inband session; without one, nceh gets the no-inband failure.
     */
    public void getSmartData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if (inbandCommand != null) {
            inbandCommand.getSmartData(nceh);
        } else {
            nceh.handleEvent(
                    null,
                    new PluginOperationFailedException(
                            "This platform has no inband capability"));
        }
    }
}
