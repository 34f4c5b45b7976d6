/*
 * Checks the NM policy jobs against the Bmc. It covers setting, lowering and removing the power
 * limit, skipping a repeated limit, refusing a limit out of range and running concurrent sets one
 * after another. It also covers clearing every policy, reading and writing the power draw range,
 * and the power-efficient policy. Policies on the node are looked up by id through bmc.policy, and
 * plugin state is read through nmCommands.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import org.junit.jupiter.api.Test;

class PolicyTest extends NodeTestBase {

    int limit() throws Exception {
        // Returns the limit of the current control policy as the node reports it. With no policy
        // the result is null, and this call would fail with a NullPointerException.
        return ((ControlPolicy) ok(plugin::getNodePowerControlPolicy)).getLimit();
    }

    @Test
    void raiseAndLowerTheLimitThenRemoveIt() throws Exception {
        connect();
        ok(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(300)));
        assertEquals(300, limit());
        // The Ex variant with ENTIRE_PLATFORM changes the same current limit as the plain setter.
        ok(h -> plugin.setNodePowerControlPolicyEx(h, new ControlPolicy(250), StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(250, limit());
        assertFalse(bmc.policy(0x11).enabled); // the policy of 300, disabled after the wait
        ok(plugin::removeNodePowerControlPolicy);
        // With no policy left, the getter completes with a null result and no error.
        assertEquals(new Event(null, null), call(plugin::getNodePowerControlPolicy));
        // All three ids, 0x10 to 0x12, must be gone from the node, not merely disabled.
        for (int id = 0x10; id <= 0x12; id++)
            assertNull(bmc.policy(id));
    }

    @Test
    void sameLimitTwiceSendsNothing() throws Exception {
        connect();
        ok(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(300)));
        bmc.nmResponding = false; // a request now would end in an error
        // The null result with no error shows that the repeated limit was completed at once,
        // without a request that the silent NM would have failed.
        assertEquals(new Event(null, null), call(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(300))));
    }

    @Test
    void limitAboveTheMaximumFails() throws Exception {
        connect();
        // 451 lies above the allowed maximum, so the job fails with this message.
        assertEquals("Limit is not between min-max",
                call(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(451))).error().getMessage());
        // setPolicyInProcessing must be false again after the failed set.
        assertFalse(plugin.setPolicyInProcessing.get());
    }

    @Test
    void concurrentSetsRunOneAfterAnother() throws Exception {
        connect();
        Events first = new Events();
        Events second = new Events();
        // The second set runs on its own thread. Any exception it throws is turned into an error
        // event, so second.next always receives something.
        Thread other = new Thread(() -> {
            try {
                plugin.setNodePowerControlPolicy(second, new ControlPolicy(320));
            } catch (Exception e) {
                second.handleEvent(null, e);
            }
        });
        other.start();
        plugin.setNodePowerControlPolicy(first, new ControlPolicy(300));
        // Both sets complete, each with a null result and no error.
        assertEquals(new Event(null, null), first.next());
        assertEquals(new Event(null, null), second.next());
        // Which of 300 and 320 ends up current depends on timing, so the node's limit is compared
        // with the plugin's own record instead of a fixed number.
        assertEquals(plugin.nmCommands.getCurrentControlPolicy((byte) 0).getLimit(), limit());
    }

    @Test
    void clearAllRemovesEveryPolicyThePluginWrites() throws Exception {
        connect();
        ok(h -> plugin.setNodePowerControlPolicy(h, new ControlPolicy(300)));
        // A 30-second period adds the statistics policy, and the next call adds the
        // power-efficient one, so clear-all has several kinds of policy to remove.
        ok(h -> plugin.setPowerSamplingPeriod(h, 30));
        ok(plugin::setNodePowerEfficientPolicy);
        ok(plugin::clearAllNodePowerControlPolicies);
        // Ids 0x10 to 0x15 cover the limit, statistics and power-efficient policies set above, and
        // each must be gone.
        for (int id = 0x10; id <= 0x15; id++)
            assertNull(bmc.policy(id));
        // Clear-all also leaves the plugin with no current control policy for domain 0.
        assertNull(plugin.nmCommands.getCurrentControlPolicy((byte) 0));
    }

    @Test
    void powerDrawRangeIsReadThenResetToTheFullRange() throws Exception {
        connect();
        PowerDrawRange r = (PowerDrawRange) ok(h -> plugin.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        // The caller sees a minimum of 0, while the node keeps 1 to 32767. Reading the range also
        // fills nodeMinCorrectionTime with 6000.
        assertEquals("0 32767", r.minPowerDraw + " " + r.maxPowerDraw);
        assertArrayEquals(new int[] {1, 32767}, bmc.drawRange());
        assertEquals(6000, plugin.nmCommands.nodeMinCorrectionTime);
        // Only ENTIRE_PLATFORM is supported. Another domain fails through the handler.
        assertInstanceOf(PluginUnsupportedOperationException.class,
                call(h -> plugin.getNodePowerDrawRange(h, StatisticsDomainId.CPU_SUBSYSTEM)).error());
    }

    @Test
    void setPowerDrawRangeReachesTheNode() throws Exception {
        connect();
        PowerDrawRange r = new PowerDrawRange();
        r.minPowerDraw = 100;
        r.maxPowerDraw = 400;
        ok(h -> plugin.setNodePowerDrawRange(h, r));
        // The node then holds exactly the minimum and maximum that were set.
        assertArrayEquals(new int[] {100, 400}, bmc.drawRange());
    }

    @Test
    void powerEfficientPolicyUsesTheMinimumDraw() throws Exception {
        connect();
        // The range is read first so that nodePowerDrawRange is filled before the power-efficient
        // policy takes its minimum from it.
        ok(h -> plugin.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        ok(plugin::setNodePowerEfficientPolicy);
        assertEquals(plugin.nmCommands.nodePowerDrawRange.minPowerDraw, bmc.policy(0x15).limit);
        ok(plugin::removeNodePowerEfficientPolicy);
        // Removing the power-efficient policy deletes id 0x15 from the node.
        assertNull(bmc.policy(0x15));
    }
}
