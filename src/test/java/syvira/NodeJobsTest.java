/*
 * Checks the plugin's basic jobs against a fresh Bmc for each test: applying settings, connecting
 * and disconnecting, choosing a cipher suite, login and init failures, system info, capability
 * discovery and the jobs the plugin does not support. Results are read through ok and call from
 * NodeTestBase, which wait for each job's single event. Plugin fields such as timeout and
 * nmCommands are inspected directly.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import node.Bmc;

class NodeJobsTest extends NodeTestBase {

    @Test
    void setNodePropertiesTellsWhetherToReconnectAndNeedsTheBmcAddress() throws Exception {
        // The first settings need a reconnect. The same settings given again do not.
        assertTrue(plugin.setNodeProperties(settings()));
        assertFalse(plugin.setNodeProperties(settings()));
        Properties badTimeout = settings();
        badTimeout.setProperty("REQUESTED_TIMEOUT", "2s");
        badTimeout.setProperty("BMC_PASSWORD", "other");
        // After the unparsable 2s, timeout is expected to be 1, the value the earlier settings
        // gave, while the changed password still asks for a reconnect.
        assertTrue(plugin.setNodeProperties(badTimeout)); // the bad timeout is ignored, the rest applied
        assertEquals(1, plugin.timeout);
        Properties noAddress = settings();
        noAddress.remove("BMC_ADDRESS");
        // A missing BMC_ADDRESS is refused by throwing, not through an event.
        assertThrows(PluginIllegalArgumentException.class, () -> plugin.setNodeProperties(noAddress));
    }

    @Test
    void connectAndDisconnect() throws Exception {
        connect();
        assertTrue(plugin.nmCommands.getConnectionState());
        assertEquals(true, ok(plugin::disconnect));
        assertFalse(plugin.nmCommands.getConnectionState());
    }

    @Test
    void secondConnectKeepsTheSession() throws Exception {
        connect();
        // The true result from the next connect therefore depends on it reusing the state set up
        // by the first connect.
        Bmc.stop("127.0.0.1", bmcPort); // a new init would now fail
        assertEquals(true, ok(plugin::connect));
    }

    @Test
    void connectWithAnExplicitCipherSuiteAndRejectsAnUnknownOne() throws Exception {
        Properties p = settings();
        // Cipher suite 17 is accepted, and connect succeeds with it.
        p.setProperty("IPMI_CIPHER_SUITE", "17");
        plugin.setNodeProperties(p);
        assertEquals(true, ok(plugin::connect));
        p.setProperty("IPMI_CIPHER_SUITE", "4");
        plugin.setNodeProperties(p);
        // Suite 4 is accepted by setNodeProperties but refused when connect starts, by throwing
        // rather than through the handler.
        assertThrows(PluginIllegalArgumentException.class, () -> plugin.connect(new Events()));
    }

    @Test
    void wrongPasswordEndsInAnErrorEvent() throws Exception {
        Properties p = settings();
        p.setProperty("BMC_PASSWORD", "wrong");
        plugin.setNodeProperties(p);
        // A failed login still ends in an event, with false as its result and a
        // PluginOperationFailedException, and it leaves the connection state false.
        Event e = call(plugin::connect);
        assertEquals(false, e.result());
        assertInstanceOf(PluginOperationFailedException.class, e.error());
        assertFalse(plugin.nmCommands.getConnectionState());
    }

    @Test
    void addressWithoutBmcFailsToInit() throws Exception {
        Properties p = settings();
        // No Bmc runs on port 1, so connect throws PluginInitializationException instead of
        // sending an event.
        p.setProperty("BMC_PORT", "1");
        plugin.setNodeProperties(p);
        assertThrows(PluginInitializationException.class, () -> plugin.connect(new Events()));
    }

    @Test
    void getNodeSysInfoReadsTheBmcData() throws Exception {
        connect();
        // The expected values are those of the data the Bmc was started with.
        NodeSysInfo info = (NodeSysInfo) ok(plugin::getNodeSysInfo);
        assertEquals("2.17", info.nodeFirmwareVer);
        assertEquals("0C:C4:7A:4A:5B:6C", info.nodePlatformId);
        assertEquals("Node Manager 1.5 SYS-1029P-WTR", info.deviceModel);
        assertEquals("S29384710023", info.assetTag);
        assertEquals("RACK12-U07", info.userDefinedTag);
        assertEquals("8d4e2a10-53c1-11e9-b8a1-001e674a5b6c", info.systemGuid);
        assertEquals(Vendor.SUPERMICRO, info.vendor);
    }

    @Test
    void getNodeSysInfoBottomHalfCompletesEmpty() throws Exception {
        // This job needs no connection and completes with a null result and no error.
        assertEquals(new Event(null, null), call(plugin::getNodeSysInfoBottomHalf));
    }

    @Test
    void getNodeCapabilitiesFindsSensorsAndNmThermal() throws Exception {
        connect();
        ok(plugin::getNodeSysInfo);
        NodeCapabilities caps = (NodeCapabilities) ok(plugin::getNodeCapabilities);
        for (NodeCapabilityType t : List.of(NodeCapabilityType.POWER, NodeCapabilityType.TEST_EVENT,
                NodeCapabilityType.MONITORING_SENSOR, NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR,
                NodeCapabilityType.FAN_SPEED_MONITORING, NodeCapabilityType.THERMAL))
            assertTrue(caps.isCapabilitySupported(t), t.toString());
        // Capability discovery also records on nmCommands whether NM supports thermal statistics.
        assertTrue(plugin.nmCommands.getIsNmSupportsThermalStats());
    }

    @Test
    void unsupportedJobsReportItThroughTheHandler() throws Exception {
        // Each of these jobs reports PluginUnsupportedOperationException through the handler, even
        // without a connection.
        for (Job job : List.<Job>of(plugin::getStaticCUPSData, h -> plugin.disableCore(1, h),
                plugin::getNodeOutletThermalMeasurement, plugin::getNodeAirflowMeasurement, plugin::getLoadfactors,
                h -> plugin.setLoadfactors(h, null), plugin::getPSUPowerData, h -> plugin.setNodeLocationInfo(h, null)))
            assertInstanceOf(PluginUnsupportedOperationException.class, call(job).error());
        // Instantaneous power fails differently from the jobs above, with
        // PluginOperationFailedException.
        assertInstanceOf(PluginOperationFailedException.class, call(plugin::getNodeInstantaneousPowerData).error());
        // This getter returns its value directly, null here, instead of going through a handler.
        assertNull(plugin.getNodeSNMPEngineID());
    }
}
