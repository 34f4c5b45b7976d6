/*
 * Checks the platform event path: it points the node's alert destination at a local UDP socket,
 * verifies the route, registers for the test event, then receives and parses the datagram, and
 * finally undoes each step. It also checks that a named destination resource can be recycled and
 * that a too-short byte array is refused by the parser.
 */
package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EventsTest extends NodeTestBase {
    private static final NodeCapabilityType[] TEST_EVENT = {NodeCapabilityType.TEST_EVENT};

    @Test
    void testEventTravelsToTheDestinationAndParses() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port. The three-second timeout turns a missing
        // datagram into SocketTimeoutException instead of a hang.
        try (DatagramSocket receiver = new DatagramSocket(0, local)) {
            receiver.setSoTimeout(3000);
            // alertPort is set before connect so that the Bmc sends its alerts to this socket.
            bmc.alertPort = receiver.getLocalPort();
            connect();
            // The returned resource is the number 1 and the address joined by a semicolon, and the
            // Bmc records 1 as its alert destination.
            assertEquals("1;127.0.0.1", ok(h -> plugin.setNodeEventsDestinationAddress(h, local)));
            assertEquals(1, bmc.alertDestination);
            assertEquals(true, ok(h -> plugin.verifyEventRoute(h, local)));
            ok(h -> plugin.registerOnEvents(h, TEST_EVENT));
            ok(plugin::sendTestPlatformEvent);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            receiver.receive(packet);
            // Only the received length is passed on, because the 64-byte buffer can be longer than
            // the datagram.
            PlatformEventData event = plugin.parsePlatformEvent(Arrays.copyOf(packet.getData(), packet.getLength()));
            assertEquals(NodeCapabilityType.TEST_EVENT, event.eventType);
            // The timestamp is in seconds and must lie within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - event.timestamp) < 60);

            ok(h -> plugin.deregisterOnEvents(h, TEST_EVENT));
            ok(plugin::sendTestPlatformEvent);
            // After deregistering, sending the test event still succeeds, but no datagram reaches
            // the socket before the timeout.
            assertThrows(SocketTimeoutException.class, () -> receiver.receive(packet));

            ok(plugin::clearNodeEventsDestinationAddress);
            assertEquals(false, ok(h -> plugin.verifyEventRoute(h, local)));
        }
    }

    @Test
    void recycleFreesTheNamedDestination() throws Exception {
        connect();
        String resource = (String) ok(h -> plugin.setNodeEventsDestinationAddress(h, InetAddress.getByName("127.0.0.2")));
        ok(h -> plugin.recycleNodeEventResource(h, resource));
        // Recycling the resource string that setNodeEventsDestinationAddress returned empties
        // destination slot 0 on the Bmc.
        assertNull(bmc.destinations[0]);
    }

    @Test
    void tooShortBytesAreNoEvent() {
        // An 8-byte array is refused with PluginIllegalArgumentException rather than parsed.
        assertThrows(PluginIllegalArgumentException.class, () -> plugin.parsePlatformEvent(new byte[8]));
    }
}
