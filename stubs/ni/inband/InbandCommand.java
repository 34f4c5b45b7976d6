/* Replacement of the inband library: runs Linux commands on the node over SSH and parses the figures. */
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

public class InbandCommand {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String address;
    private final String user;
    private final String password;
    private String port = "22";
    private SshClient client;
    private volatile ClientSession session;
    /** The single worker of the getters; its daemon thread ends when idle. */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "inband-worker");
                t.setDaemon(true);
                return t;
            });

    InbandCommand(String address, String user, String password) {
        this.address = address;
        this.user = user;
        this.password = password;
        worker.allowCoreThreadTimeOut(true);
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** Logs in on the caller's thread; failure is always reported, success only if asked. */
    public synchronized void connect(NodeCommEventHandler h, boolean reportSuccess) {
        close();
        SshClient c = SshClient.setUpDefaultClient();
        c.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        c.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
        c.start();
        try {
            ClientSession s = c.connect(user, address, Integer.parseInt(port.trim())).verify(TIMEOUT).getSession();
            s.addPasswordIdentity(password);
            s.auth().verify(TIMEOUT);
            client = c;
            session = s;
        } catch (IOException | RuntimeException e) {
            c.stop();
            PluginLogger.warn("Inband login to " + address + ":" + port + " failed: " + e);
            h.handleEvent(null, new PluginOperationFailedException("Inband login failed: " + e.getMessage()));
            return;
        }
        if (reportSuccess) {
            h.handleEvent(true, null);
        }
    }

    public synchronized void disconnect(NodeCommEventHandler h, boolean reportSuccess) {
        close();
        if (reportSuccess) {
            h.handleEvent(true, null);
        }
    }

    private void close() {
        if (session != null) {
            session.close(true);
            session = null;
        }
        if (client != null) {
            client.stop();
            client = null;
        }
    }

    /** Empty when not connected; IN_BAND_SMART only when smartctl lists a device. */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        if (session == null || !session.isOpen()) {
            return caps;
        }
        for (NodeCapabilityType t : EnumSet.of(NodeCapabilityType.MONITORING_IN_BAND_HEALTH,
                NodeCapabilityType.IN_BAND_UTILIZATION, NodeCapabilityType.IN_BAND_ESTIMATION,
                NodeCapabilityType.IN_BAND_DISK_IO, NodeCapabilityType.IN_BAND_PERFORMANCE)) {
            caps.addCapability(t);
        }
        try {
            if (!smartDevices().isEmpty()) {
                caps.addCapability(NodeCapabilityType.IN_BAND_SMART);
            }
        } catch (PluginOperationFailedException e) {
            PluginLogger.debug("No SMART on " + address + ": " + e.getMessage());
        }
        return caps;
    }

    /** Keys: cpuUsagePercent, memoryUsagePercent. */
    public void getUtilizationData(NodeCommEventHandler h) {
        submit(h, r -> {
            Map<String, Long> mem = cpuAndMemory(r);
            r.put("memoryUsagePercent", percent(mem.get("MemTotal") - mem.get("MemAvailable"), mem.get("MemTotal")));
        });
    }

    /** Keys: load1, load5, load15, cpuCount. */
    public void getEstimationData(NodeCommEventHandler h) {
        submit(h, r -> {
            putLoad(r);
            r.put("cpuCount", Integer.parseInt(exec("nproc || grep -c ^processor /proc/cpuinfo", true).trim()));
        });
    }

    /** Keys: cpuUsagePercent, memTotalKB, memAvailableKB, load1, load5, load15. */
    public void getPerformanceData(NodeCommEventHandler h) {
        submit(h, r -> {
            Map<String, Long> mem = cpuAndMemory(r);
            r.put("memTotalKB", mem.get("MemTotal"));
            r.put("memAvailableKB", mem.get("MemAvailable"));
            putLoad(r);
        });
    }

    /** Keys: device names (all-zero devices skipped), each a map of readsCompleted, sectorsRead,
     *  writesCompleted, sectorsWritten. */
    public void getDiskIOData(NodeCommEventHandler h) {
        submit(h, r -> {
            for (String line : exec("cat /proc/diskstats", true).split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 10 && !(f[3] + f[5] + f[7] + f[9]).matches("0+")) {
                    Map<String, Long> d = new LinkedHashMap<>();
                    d.put("readsCompleted", Long.parseLong(f[3]));
                    d.put("sectorsRead", Long.parseLong(f[5]));
                    d.put("writesCompleted", Long.parseLong(f[7]));
                    d.put("sectorsWritten", Long.parseLong(f[9]));
                    r.put(f[2], d);
                }
            }
        });
    }

    /** Keys: device paths, each mapped to its health text (PASSED, FAILED, ...). */
    public void getSmartData(NodeCommEventHandler h) {
        submit(h, r -> {
            for (String dev : smartDevices()) {
                // smartctl sets exit status bits for failing disks, so the status is not checked.
                String line = exec("smartctl -H " + dev, false).lines()
                        .filter(l -> l.contains("overall-health") || l.contains("SMART Health Status"))
                        .findFirst().orElseThrow(() -> new PluginOperationFailedException(
                                "Inband SMART health of " + dev + " unavailable"));
                r.put(dev, line.substring(line.lastIndexOf(':') + 1).trim());
            }
        });
    }

    private List<String> smartDevices() throws PluginOperationFailedException {
        return exec("smartctl --scan", true).lines().filter(l -> l.startsWith("/"))
                .map(l -> l.split("\\s+")[0]).toList();
    }

    /** Puts cpuUsagePercent (two /proc/stat reads 200 ms apart) and returns /proc/meminfo in kB. */
    private Map<String, Long> cpuAndMemory(Map<String, Object> r) throws Exception {
        long[] a = cpuTimes(exec("cat /proc/stat", true));
        Thread.sleep(200);
        String out = exec("cat /proc/stat /proc/meminfo", true);
        long[] b = cpuTimes(out);
        r.put("cpuUsagePercent", percent((b[0] - b[1]) - (a[0] - a[1]), b[0] - a[0]));
        Map<String, Long> mem = new LinkedHashMap<>();
        for (String line : out.split("\n")) {
            String[] f = line.split(":\\s+");
            if (f.length == 2) {
                mem.put(f[0], Long.parseLong(f[1].split(" ")[0]));
            }
        }
        mem.putIfAbsent("MemAvailable", mem.get("MemFree"));
        if (mem.get("MemTotal") == null || mem.get("MemAvailable") == null) {
            throw new IllegalArgumentException("no MemTotal/MemAvailable in /proc/meminfo");
        }
        return mem;
    }

    /** Total and idle (idle + iowait) jiffies of the aggregate cpu line. */
    private static long[] cpuTimes(String stat) {
        String[] f = stat.lines().filter(l -> l.startsWith("cpu ")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no cpu line in /proc/stat")).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < Math.min(f.length, 9); i++) {
            total += Long.parseLong(f[i]);
        }
        return new long[] {total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
    }

    private void putLoad(Map<String, Object> r) throws PluginOperationFailedException {
        String[] f = exec("cat /proc/loadavg", true).trim().split("\\s+");
        r.put("load1", Double.parseDouble(f[0]));
        r.put("load5", Double.parseDouble(f[1]));
        r.put("load15", Double.parseDouble(f[2]));
    }

    private static double percent(long part, long whole) {
        return whole <= 0 ? 0.0 : Math.round(1000.0 * part / whole) / 10.0;
    }

    private interface Query {
        void fill(Map<String, Object> result) throws Exception;
    }

    /** Runs q on the worker and reports its result map, or the failure, to h. */
    private void submit(NodeCommEventHandler h, Query q) {
        worker.execute(() -> {
            Map<String, Object> r = new LinkedHashMap<>();
            Exception failure = null;
            try {
                q.fill(r);
            } catch (PluginOperationFailedException e) {
                failure = e;
            } catch (Exception e) {
                failure = new PluginOperationFailedException("Inband output unparsable: " + e);
            }
            h.handleEvent(failure == null ? r : null, failure);
        });
    }

    /** Runs cmd in an exec channel and returns its stdout; a non-zero exit fails only if checkStatus. */
    private String exec(String cmd, boolean checkStatus) throws PluginOperationFailedException {
        ClientSession s = session;
        if (s == null || !s.isOpen()) {
            throw new PluginOperationFailedException("Inband not connected to " + address);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (ChannelExec ch = s.createExecChannel(cmd)) {
            ch.setOut(out);
            ch.setErr(err);
            ch.open().verify(TIMEOUT);
            if (ch.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TIMEOUT).contains(ClientChannelEvent.TIMEOUT)) {
                throw new PluginOperationFailedException("Inband command timed out: " + cmd);
            }
            Integer status = ch.getExitStatus();
            if (checkStatus && (status == null || status != 0)) {
                throw new PluginOperationFailedException("Inband command failed (exit " + status + "): " + cmd
                        + ": " + err.toString(StandardCharsets.UTF_8).trim());
            }
        } catch (IOException e) {
            throw new PluginOperationFailedException("Inband command failed: " + cmd + ": " + e.getMessage());
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
