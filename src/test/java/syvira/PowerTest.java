/*
 * Checks the power measurement and sampling period jobs against the Bmc. It covers how the
 * sampling period chooses between a statistics policy and global statistics, and what is reported
 * with the system off or NM silent. It also checks which domains are supported, the period limits,
 * and removing the period. The Bmc hands out the samples 212, 236 and so on, one per read, so the
 * expected values follow the order of reads.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import org.junit.jupiter.api.Test;

class PowerTest extends NodeTestBase {
    /**
     * The id under which the Bmc holds the statistics policy that a short sampling period creates.
     */
    private static final byte STATISTICS_POLICY = 0x13;

    static String values(Object measurement) {
        PowerMeasurementData d = (PowerMeasurementData) measurement;
        // Joins current, minimum, maximum and average with spaces, so one string comparison checks
        // all four values.
        return d.currentValue + " " + d.minValue + " " + d.maxValue + " " + d.avgValue;
    }

    @Test
    void shortPeriodMeasuresThroughTheStatisticsPolicy() throws Exception {
        connect();
        ok(h -> plugin.setPowerSamplingPeriod(h, 30));
        assertEquals(30, bmc.policy(STATISTICS_POLICY).periodSecs);
        // power samples 212, 236, ... are taken one a read
        assertEquals("212 212 212 212", values(ok(plugin::getNodePowerMeasurement)));
        // The second read gives current 236, minimum 212, maximum 236 and an average of (212 +
        // 236) / 2 = 224, so the statistics policy keeps both samples.
        assertEquals("236 212 236 224",
                values(ok(h -> plugin.getNodePowerMeasurementEx(h, StatisticsDomainId.ENTIRE_PLATFORM))));
    }

    @Test
    void longPeriodUsesAndResetsTheGlobalStatistics() throws Exception {
        connect();
        ok(h -> plugin.setPowerSamplingPeriod(h, 120));
        // A 120-second period creates no statistics policy.
        assertNull(bmc.policy(STATISTICS_POLICY));
        assertEquals("212 212 212 212", values(ok(plugin::getNodePowerMeasurement)));
        // The second read shows only 236 in every field, so the global statistics were reset after
        // the first read.
        assertEquals("236 236 236 236", values(ok(plugin::getNodePowerMeasurement)));
    }

    @Test
    void powerOffReportsTheShutdownPower() throws Exception {
        connect();
        ok(h -> plugin.setPowerSamplingPeriod(h, 30));
        bmc.setSystemOn(false);
        // With the system off, every field is 10, even though the statistics policy exists.
        assertEquals("10 10 10 10", values(ok(plugin::getNodePowerMeasurement)));
    }

    @Test
    void missingStatisticsPolicyReachesTheCallerAsAnError() throws Exception {
        connect();
        // Without a sampling period no statistics policy exists, and the node's completion code
        // reaches the caller inside the exception.
        PluginOperationFailedException e = (PluginOperationFailedException) call(plugin::getNodePowerMeasurement).error();
        assertEquals((byte) 0x80, e.getOperationFailureCompletionCode());
    }

    @Test
    void unansweredStatisticsFallBackToTheSystemOnCheck() throws Exception {
        connect();
        bmc.nmResponding = false;
        // When NM stays silent, the plugin checks the system state and, finding the system on,
        // reports this message.
        assertEquals("System is on, but ME power measurement is suspended",
                call(plugin::getNodePowerMeasurement).error().getMessage());
    }

    @Test
    void otherDomainsAreUnsupported() throws Exception {
        // CPU_SUBSYSTEM is refused even before connect.
        assertInstanceOf(PluginUnsupportedOperationException.class,
                call(h -> plugin.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU_SUBSYSTEM)).error());
    }

    @Test
    void measurementInCorrectionTimeReadsTheActivePowerPolicy() throws Exception {
        connect();
        ok(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(300)));
        // With a limit policy in place, the reading comes from the active power policy and holds
        // the first sample in all four fields.
        assertEquals("212 212 212 212", values(ok(plugin::getNodePowerMeasurementInCorrectionTime)));
    }

    @Test
    void availablePeriodsComeFromTheCapabilitiesOrLocallyForInband() throws Exception {
        connect();
        SamplingPeriod p = ((SamplingPeriod[]) ok(plugin::getAvailablePowerSamplingPeriods))[0];
        // The connected plugin reports periods from 1 to 3600.
        assertEquals("1 3600", p.minVal + " " + p.maxVal);
        PluginNm15Impl unconnected = new PluginNm15Impl();
        // A plugin that was never connected still answers for INBAND, with the same range, so
        // these values are not read from a node.
        p = ((SamplingPeriod[]) ok(h -> unconnected.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.INBAND)))[0];
        assertEquals("1 3600", p.minVal + " " + p.maxVal);
        // Setting a period for INBAND succeeds with true without any node.
        assertEquals(new Event(true, null),
                call(h -> unconnected.setPowerSamplingPeriodEx(h, 5, StatisticsDomainId.INBAND)));
    }

    @Test
    void periodOutsideTheRangeFails() throws Exception {
        connect();
        // A period of 0 lies below the minimum of 1 and fails with this message.
        assertEquals("The sampling period is out of range!", call(h -> plugin.setPowerSamplingPeriod(h, 0)).error().getMessage());
    }

    @Test
    void removePeriodRemovesThePolicyAndToleratesAMissingOne() throws Exception {
        connect();
        ok(h -> plugin.setPowerSamplingPeriod(h, 30));
        assertNotNull(bmc.policy(STATISTICS_POLICY));
        ok(plugin::removePowerSamplingPeriod);
        assertNull(bmc.policy(STATISTICS_POLICY));
        // Removing again when no statistics policy exists still completes with a null result and
        // no error.
        assertEquals(new Event(null, null), call(h -> plugin.removePowerSamplingPeriodEx(h, StatisticsDomainId.ENTIRE_PLATFORM)));
    }
}
