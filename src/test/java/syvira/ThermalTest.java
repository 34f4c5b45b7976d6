/*
 * Exercises the plugin's node thermal operations against the test BMC and checks both what the
 * plugin returns and the policy state the BMC holds afterwards. Each test first connects and
 * fetches capabilities, then reads the thermal measurement or sets and removes the thermal
 * sampling period.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import org.junit.jupiter.api.Test;

class ThermalTest extends NodeTestBase {
    /**
     * Key under which the tests look up the thermal policy on the BMC.
     */
    private static final int THERMAL_POLICY = 0x14;

    /**
     * Joins current, min, max and avg into one string so a whole reading is checked by one
     * assertEquals; a result of another type fails with ClassCastException.
     */
    static String values(Object measurement) {
        ThermalMeasurementData d = (ThermalMeasurementData) measurement;
        return d.currentValue + " " + d.minValue + " " + d.maxValue + " " + d.avgValue;
    }

    void connectAndFindCapabilities() throws Exception {
        connect();
        ok(plugin::getNodeCapabilities);
    }

    @Test
    void nmThermalStatisticsThroughTheInletPolicy() throws Exception {
        connectAndFindCapabilities();
        ok(h -> plugin.setThermalSamplingPeriod(h, 30));
        // Setting the period is expected to create the thermal policy, with trigger 1.
        assertEquals(1, bmc.policy(THERMAL_POLICY).trigger);
        // inlet samples 22, 24, ... are taken one a read
        assertEquals("22 22 22 22", values(ok(plugin::getNodeThermalMeasurement)));
        // Second read: current 24, min 22, max 24, avg (22+24)/2 = 23, so the statistics span both
        // samples.
        assertEquals("24 22 24 23", values(ok(plugin::getNodeThermalMeasurement)));
        SamplingPeriod p = ((SamplingPeriod[]) ok(plugin::getAvailableThermalSamplingPeriods))[0];
        assertEquals("1 3600", p.minVal + " " + p.maxVal);
        ok(plugin::removeThermalSamplingPeriod);
        // Removing the period deletes the policy, so the lookup gives null.
        assertNull(bmc.policy(THERMAL_POLICY));
    }

    @Test
    void missingThermalPolicyEndsWithTheError() throws Exception {
        connectAndFindCapabilities();
        // No period was set, so no thermal policy exists and the read must fail, carrying
        // completion code 80h in the exception.
        PluginOperationFailedException e = (PluginOperationFailedException) call(plugin::getNodeThermalMeasurement).error();
        assertEquals((byte) 0x80, e.getOperationFailureCompletionCode());
    }

    @Test
    void unansweredStatisticsFallBackToTheInletSensor() throws Exception {
        connectAndFindCapabilities();
        // Without NM answers the plugin reads the inlet sensor, and that single reading fills all
        // four fields.
        bmc.nmResponding = false;
        assertEquals("24 24 24 24", values(ok(plugin::getNodeThermalMeasurement)));
    }

    @Test
    void withoutNmThermalTheConfiguredSensorOrTheInletSensorIsRead() throws Exception {
        // Set before connecting so that the capability query already sees a node without NM
        // thermal statistics.
        bmc.nmThermal = false;
        connectAndFindCapabilities();
        assertFalse(plugin.nmCommands.getIsNmSupportsThermalStats());
        assertEquals("24 24 24 24", values(ok(plugin::getNodeThermalMeasurement)));
        // This is static state shared across tests, so the finally block restores -1 even if the
        // assertion fails.
        Nm15Config.thermalSensorNum = 2;
        try {
            assertEquals("58 58 58 58", values(ok(plugin::getNodeThermalMeasurement)));
        } finally {
            Nm15Config.thermalSensorNum = -1;
        }
        bmc.nmResponding = false; // nothing may be sent now
        // Both calls must complete with neither a result nor an error even though NM no longer
        // answers.
        assertEquals(new Event(null, null), call(h -> plugin.setThermalSamplingPeriod(h, 30)));
        assertEquals(new Event(null, null), call(plugin::removeThermalSamplingPeriod));
    }
}
