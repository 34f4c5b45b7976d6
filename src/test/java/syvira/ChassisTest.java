/*
 * Checks the plugin's chassis jobs against the Bmc that each test starts: power state changes, the
 * capability gate on the SEL state, the sensor lists and the health thresholds. Each job's single
 * event is awaited through ok or call from NodeTestBase. Sensor lists are compared as their device
 * strings joined with commas.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ni.ipmilib.utils.IpmiSdr;

class ChassisTest extends NodeTestBase {

    static String names(Object sensors) {
        // Joining in list order makes the assertions check both which sensors come back and in
        // what order. An empty list gives an empty string.
        return ((List<?>) sensors).stream().map(s -> ((IpmiSdr) s).getDeviceString()).collect(Collectors.joining(","));
    }

    boolean systemOn() throws Exception {
        // Each call starts a new getNodePowerOnOffState job, so the state is read from the node
        // again after every change.
        return ((SystemOnStatusData) ok(plugin::getNodePowerOnOffState)).isSystemOn;
    }

    @Test
    void powerOffAndOnAgain() throws Exception {
        connect();
        assertTrue(systemOn());
        // The check right after this call expects the system to be off already when the event
        // arrives.
        ok(h -> plugin.setNodePowerOnOffState(h, new SystemOnStatusData(false), true));
        assertFalse(systemOn());
        ok(h -> plugin.executeNodePowerControl(h, PowerControlOption.POWER_ON));
        assertTrue(systemOn());
        ok(h -> plugin.executeNodePowerControl(h, PowerControlOption.HARD_POWER_OFF));
        assertFalse(systemOn());
    }

    @Test
    void selStateAndPowerStateNeedTheCapability() throws Exception {
        // Before connect, the job fails through the handler with this message instead of throwing.
        assertEquals("Getting Node SEL state is not supported on this node!", call(plugin::getNodeSelState).error().getMessage());
        connect();
        assertEquals("OK", ok(plugin::getNodeSelState));
    }

    @Test
    void sensorReadings() throws Exception {
        connect();
        // getAllSensorData works before any capability query. The filtered lists below are checked
        // only after getNodeSysInfo and getNodeCapabilities have run.
        assertEquals(7, ((List<?>) ok(plugin::getAllSensorData)).size());
        ok(plugin::getNodeSysInfo);
        ok(plugin::getNodeCapabilities);
        assertEquals("Inlet Temp,CPU1 Temp,CPU2 Temp,PS1 Input Power", names(ok(plugin::getNodeSensorMeasurement)));
        assertEquals("Inlet Temp,CPU1 Temp,CPU2 Temp", names(ok(plugin::getNodeTempHealthSensorMeasurement)));
        assertEquals("Sys Fan 1,Sys Fan 2", names(ok(plugin::getFanFailureMeasurement)));
    }

    @Test
    void thresholdsJudgeWhichSensorsAreUnhealthy() throws Exception {
        connect();
        assertEquals("", names(ok(plugin::getHealthData)));
        // No sensor was unhealthy before. A threshold of 6000 and 20000 for Sys Fan 1 alone makes
        // it the only unhealthy one, and the fan list then reports it through isHealthy too.
        plugin.setSensorsThreshold(List.of(new UnhealthySensorThresholdData("Sys Fan 1", 6000, 20000)));
        assertEquals("Sys Fan 1", names(ok(plugin::getHealthData)));
        assertFalse(((List<?>) ok(plugin::getFanFailureMeasurement)).stream().allMatch(s -> ((IpmiSdr) s).isHealthy()));
    }
}
