/*
 * Checks the inband jobs, which read node figures over SSH from a NodeOs started once for the
 * whole class. The settings from NodeTestBase get the inband keys added, with the port taken from
 * that NodeOs. Connect then also logs in inband, and each getter returns a map of figures. Further
 * tests cover a wrong password and a plugin without inband settings.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import node.NodeOs;

class InbandTest extends NodeTestBase {
    /**
     * Shared by every test in the class: it is started before any test runs and stopped after all
     * of them.
     */
    private static NodeOs nodeOs;

    @BeforeAll
    static void startNodeOs() throws Exception {
        nodeOs = NodeOs.start("nodeadmin", "nodepass");
    }

    @AfterAll
    static void stopNodeOs() {
        nodeOs.stop();
    }

    Properties inbandSettings(String password) {
        Properties p = settings();
        p.setProperty("INBAND_ADDRESS", "127.0.0.1");
        p.setProperty("INBAND_USERNAME", "nodeadmin");
        p.setProperty("INBAND_PASSWORD", password);
        p.setProperty("INBAND_OS_TYPE", "Linux");
        // The SSH port comes from the running NodeOs, so these settings can only be built after
        // startNodeOs.
        p.setProperty("INBAND_SSH_PORT", String.valueOf(nodeOs.getPort()));
        return p;
    }

    static Map<?, ?> figures(Job job) throws Exception {
        // Each inband getter is expected to deliver a Map as its result; any other result fails
        // the cast.
        return (Map<?, ?>) ok(job);
    }

    @Test
    void inbandFiguresComeOverSsh() throws Exception {
        plugin.setNodeProperties(inbandSettings("nodepass"));
        assertEquals(true, ok(plugin::connect));
        NodeCapabilities caps = (NodeCapabilities) ok(plugin::getNodeCapabilities);
        // IN_BAND_SMART appears in the capabilities once inband settings are given and connect has
        // succeeded.
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.IN_BAND_SMART));
        double cpu = (Double) figures(plugin::getUtilizationData).get("cpuUsagePercent");
        assertTrue(cpu >= 0 && cpu <= 100);
        // The NodeOs is reached over loopback, so cpuCount must equal the processor count of this
        // JVM.
        assertEquals(Runtime.getRuntime().availableProcessors(), figures(plugin::getEstimationData).get("cpuCount"));
        assertTrue((Long) figures(plugin::getPerformanceData).get("memTotalKB") > 0);
        figures(plugin::getDiskIOData);
        assertEquals("PASSED", figures(plugin::getSmartData).get("/dev/sda"));
        assertEquals(true, ok(plugin::disconnect));
        // After disconnect, an inband getter fails through the handler with this message.
        assertEquals("Inband not connected to 127.0.0.1", call(plugin::getUtilizationData).error().getMessage());
    }

    @Test
    void wrongInbandPasswordGivesAnErrorEvent() throws Exception {
        plugin.setNodeProperties(inbandSettings("wrong"));
        Events events = new Events();
        // The failed login shows only as an error event, not as an exception from connect.
        plugin.connect(events);
        assertTrue(events.next().error().getMessage().startsWith("Inband login failed"));
    }

    @Test
    void withoutInbandSettingsTheGettersReportIt() throws Exception {
        connect();
        // Without inband settings, each of the five getters reports the same error message.
        for (Job job : new Job[] {plugin::getUtilizationData, plugin::getEstimationData, plugin::getPerformanceData,
                plugin::getDiskIOData, plugin::getSmartData})
            assertEquals("This platform has no inband capability", call(job).error().getMessage());
        // MONITORING_IN_BAND_HEALTH is then also missing from the capabilities.
        assertFalse(((NodeCapabilities) ok(plugin::getNodeCapabilities))
                .isCapabilitySupported(NodeCapabilityType.MONITORING_IN_BAND_HEALTH));
    }
}
