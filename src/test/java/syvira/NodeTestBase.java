package syvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import node.Bmc;

/** A plugin and a BMC stand-in of its own for each test, and a way to wait for a job's event. */
abstract class NodeTestBase {
    private static final AtomicInteger PORTS = new AtomicInteger(10000);

    protected final int bmcPort = PORTS.incrementAndGet();
    protected final PluginNm15Impl plugin = new PluginNm15Impl();
    protected Bmc bmc;

    record Event(Object result, Throwable error) {
    }

    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /** Collects events; next() fails the test when none comes, so a hang shows as a failure. */
    static class Events implements NodeCommEventHandler {
        final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<>();

        public int handleEvent(Object result, Throwable error) {
            queue.add(new Event(result, error));
            return 0;
        }

        Event next() throws InterruptedException {
            Event e = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull(e, "no event");
            return e;
        }
    }

    @BeforeEach
    void startBmc() throws Exception {
        bmc = Bmc.start("127.0.0.1", bmcPort, "/node/bmc.properties");
    }

    @AfterEach
    void stopBmc() {
        Bmc.stop("127.0.0.1", bmcPort);
    }

    Properties settings() {
        Properties p = new Properties();
        p.setProperty("BMC_ADDRESS", "127.0.0.1");
        p.setProperty("BMC_PORT", String.valueOf(bmcPort));
        p.setProperty("BMC_USER", "admin");
        p.setProperty("BMC_PASSWORD", "nm15pass");
        p.setProperty("REQUESTED_TIMEOUT", "1");
        return p;
    }

    static Event call(Job job) throws Exception {
        Events events = new Events();
        job.run(events);
        return events.next();
    }

    /** Runs the job and returns its result, failing on an error event. */
    static Object ok(Job job) throws Exception {
        Event e = call(job);
        if (e.error() != null)
            throw new AssertionError("error event", e.error());
        return e.result();
    }

    void connect() throws Exception {
        plugin.setNodeProperties(settings());
        assertEquals(true, ok(plugin::connect));
    }
}
