/* Stand-in for a server node's BMC (a device): plain and in-process, one object per BMC address, state from a data file. */
package node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ni.ipmilib.utils.IpmiSdr;

/**
 * The BMC answers its Node Manager part with raw NM 1.5 bytes ({@link #request}) and the rest
 * (identity, FRU, sensors, chassis, SEL, PEF and LAN alert destinations) through plain methods.
 */
public class Bmc {
    private static final Map<String, Bmc> RUNNING = new ConcurrentHashMap<>();
    private static final byte[] IANA = {0x57, 0x01, 0x00};
    public static final int CC_INVALID_POLICY_ID = 0x80;
    public static final int CC_INVALID_DATA = 0xCC;
    public static final int CC_NOT_PRESENT = 0xCB;

    public final Properties data;
    public volatile boolean systemOn;
    /** False makes the NM part stop answering, as a hung management engine does. */
    public volatile boolean nmResponding = true;
    public volatile boolean nmThermal;
    public volatile int alertPort;
    public final List<IpmiSdr> sdrs = new ArrayList<>();
    public int selEntries;
    public final InetAddress[] destinations = new InetAddress[4];
    public final Set<Integer> enabledFilters = new HashSet<>();
    public int alertChannel = -1;
    public int alertDestination = -1;

    private final int[] powerSamples;
    private final int[] inletSamples;
    private int powerIndex;
    private int inletIndex;
    private int minDraw;
    private int maxDraw;
    private boolean globalEnabled;
    private boolean domainEnabled;
    private final Map<Integer, Policy> policies = new HashMap<>();
    private final Window globalPower = new Window();
    private final Window globalInlet = new Window();

    /** One NM policy and its statistics window. */
    public static class Policy {
        public boolean enabled;
        public int trigger;
        int actions;
        public int limit;
        int correctionMs;
        int triggerLimit;
        public int periodSecs;
        final Window window = new Window();
    }

    /** Samples taken since the last reset. */
    static class Window {
        final List<Integer> samples = new ArrayList<>();
        long startMillis = System.currentTimeMillis();

        void reset() {
            samples.clear();
            startMillis = System.currentTimeMillis();
        }
    }

    private Bmc(Properties data) {
        this.data = data;
        systemOn = Boolean.parseBoolean(data.getProperty("power.on", "true"));
        nmThermal = Boolean.parseBoolean(data.getProperty("nm.thermal", "true"));
        alertPort = num("alert.port");
        selEntries = num("sel.entries");
        minDraw = num("nm.minPower");
        maxDraw = num("nm.maxPower");
        powerSamples = samples("power.samples");
        inletSamples = samples("inlet.samples");
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("sensor.")) {
                String[] f = data.getProperty(key).split(";");
                sdrs.add(new IpmiSdr(0x01, Integer.parseInt(key.substring(7)), f[0], f[1], Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), (byte) 0));
            } else if (key.matches("fru\\.\\d+\\.product")) {
                byte fruId = Byte.parseByte(key.split("\\.")[1]);
                sdrs.add(new IpmiSdr(0x11, 0, fruId == 0 ? "BaseBoard" : "FRU" + fruId, "fru", 0, 0, 0, fruId));
            }
        }
        sdrs.sort((a, b) -> a.getSensorNumber() - b.getSensorNumber());
    }

    /** Starts a BMC for address:port with the data file given as a path or a classpath resource. */
    public static Bmc start(String address, int port, String dataFile) throws IOException {
        Properties p = new Properties();
        InputStream in = new java.io.File(dataFile).isFile() ? new FileInputStream(dataFile)
                : Bmc.class.getResourceAsStream(dataFile);
        if (in == null)
            throw new IOException("No BMC data file " + dataFile);
        try (in) {
            p.load(in);
        }
        Bmc bmc = new Bmc(p);
        RUNNING.put(address + ":" + port, bmc);
        return bmc;
    }

    /** The BMC answering at address:port, or null. */
    public static Bmc at(String address, int port) {
        return RUNNING.get(address + ":" + port);
    }

    public static void stop(String address, int port) {
        RUNNING.remove(address + ":" + port);
    }

    private int[] samples(String key) {
        return Arrays.stream(data.getProperty(key).split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    public int num(String key) {
        return Integer.parseInt(data.getProperty(key).trim());
    }

    public boolean authenticate(String user, String password) {
        // Compares the user name and password directly with the data file's values, where a real
        // BMC checks them during the RMCP+ session handshake (RAKP) and never receives the
        // password itself.
        return data.getProperty("user").equals(user) && data.getProperty("password").equals(password);
    }

    public synchronized void setSystemOn(boolean on) {
        systemOn = on;
    }

    /** Takes a LAN alert destination slot; returns its selector (1-based) or -1 when all are taken. */
    public synchronized int addDestination(InetAddress address) {
        for (int i = 0; i < destinations.length; i++) {
            if (destinations[i] == null) {
                destinations[i] = address;
                return i + 1;
            }
        }
        return -1;
    }

    public synchronized void freeDestination(int selector) {
        if (selector >= 1 && selector <= destinations.length)
            destinations[selector - 1] = null;
    }

    /**
     * Logs an event to the SEL and, when the event filter for its sensor type is on, sends it as a
     * 16-byte SEL record in a UDP datagram to every alert destination. Returns the datagrams sent.
     */
    public synchronized int raiseEvent(int sensorType, int sensorNumber, int eventType, int eventData) throws IOException {
        selEntries++;
        if (!enabledFilters.contains(sensorType))
            return 0;
        // A real BMC sends LAN alerts as Platform Event Trap messages in SNMP traps. Here the raw
        // 16-byte SEL record is sent in a bare UDP datagram to alertPort.
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) selEntries).put((byte) 0x02).putInt((int) (System.currentTimeMillis() / 1000))
                .putShort((short) 0x20).put((byte) 0x04).put((byte) sensorType).put((byte) sensorNumber)
                .put((byte) eventType).put((byte) eventData).put((byte) 0xFF).put((byte) 0xFF);
        int sent = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (InetAddress d : destinations) {
                if (d != null) {
                    socket.send(new DatagramPacket(b.array(), 16, d, alertPort));
                    sent++;
                }
            }
        }
        return sent;
    }

    /**
     * Answers one NM request (net function 2Eh): the bytes are the completion code, then the IANA
     * id and the response data. Returns null while the NM part does not answer.
     */
    public synchronized byte[] request(int cmd, byte[] req) {
        // Returns null at once, where a real management engine that has hung leaves the request
        // without any reply.
        if (!nmResponding)
            return null;
        if (req.length < 3 || !Arrays.equals(Arrays.copyOf(req, 3), IANA))
            return new byte[] {(byte) CC_INVALID_DATA};
        ByteBuffer in = ByteBuffer.wrap(req, 3, req.length - 3).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0).put(IANA);
        int cc = answer(cmd, in, out);
        if (cc != 0)
            return new byte[] {(byte) cc};
        return Arrays.copyOf(out.array(), out.position());
    }

    private int answer(int cmd, ByteBuffer in, ByteBuffer out) {
        try {
            switch (cmd) {
                case 0xC0: { // Enable/Disable Policy Control
                    int flags = in.get() & 0x07;
                    in.get(); // domain
                    int id = in.get() & 0xFF;
                    boolean enable = (flags & 1) == 1;
                    if (flags >> 1 == 0) {
                        globalEnabled = enable;
                    } else if (flags >> 1 == 1) {
                        domainEnabled = enable;
                    } else {
                        Policy p = policies.get(id);
                        if (p == null)
                            return CC_INVALID_POLICY_ID;
                        p.enabled = enable;
                    }
                    return 0;
                }
                case 0xC1: { // Set Policy; bit 4 of the trigger byte clear removes the policy
                    boolean enabled = (in.get() & 0x10) != 0;
                    int id = in.get() & 0xFF;
                    int trigger = in.get() & 0xFF;
                    if ((trigger & 0x10) == 0)
                        return policies.remove(id) == null ? CC_INVALID_POLICY_ID : 0;
                    Policy p = policies.computeIfAbsent(id, k -> new Policy());
                    p.enabled = enabled;
                    p.trigger = trigger & 0x0F;
                    p.actions = in.get() & 0xFF;
                    p.limit = in.getShort() & 0xFFFF;
                    p.correctionMs = in.getInt();
                    p.triggerLimit = in.getShort() & 0xFFFF;
                    p.periodSecs = in.getShort() & 0xFFFF;
                    p.window.reset();
                    return 0;
                }
                case 0xC2: { // Get Policy
                    in.get();
                    Policy p = policies.get(in.get() & 0xFF);
                    if (p == null)
                        return CC_INVALID_POLICY_ID;
                    out.put((byte) ((p.enabled ? 0x10 : 0) | (domainEnabled ? 0x20 : 0) | (globalEnabled ? 0x40 : 0)))
                            .put((byte) p.trigger).put((byte) p.actions).putShort((short) p.limit)
                            .putInt(p.correctionMs).putShort((short) p.triggerLimit).putShort((short) p.periodSecs);
                    return 0;
                }
                case 0xC7: { // Reset Statistics: mode 0 global, 1 per policy
                    int mode = in.get();
                    in.get();
                    int id = in.get() & 0xFF;
                    if (mode == 0) {
                        globalPower.reset();
                        globalInlet.reset();
                        return 0;
                    }
                    Policy p = policies.get(id);
                    if (p == null)
                        return CC_INVALID_POLICY_ID;
                    p.window.reset();
                    return 0;
                }
                case 0xC8: { // Get Statistics
                    int mode = in.get() & 0xFF;
                    in.get(); // domain
                    return statistics(mode, in.get() & 0xFF, out);
                }
                case 0xC9: { // Get Capabilities
                    in.get();
                    int trigger = in.get() & 0x0F;
                    if (trigger == 1 && !nmThermal)
                        return CC_INVALID_DATA;
                    out.put((byte) 16).putShort((short) (trigger == 1 ? num("nm.maxInlet") : maxDraw))
                            .putShort((short) (trigger == 1 ? 0 : minDraw)).putInt(num("nm.minCorrection"))
                            .putInt(num("nm.maxCorrection")).putShort((short) num("nm.minPeriod"))
                            .putShort((short) num("nm.maxPeriod")).put((byte) 0x00);
                    return 0;
                }
                case 0xCA: { // Get NM Version: 02h is NM 1.5
                    String[] fw = data.getProperty("firmware").split("\\.");
                    out.put((byte) 0x02).put((byte) 0x02).put((byte) 0).put(Byte.parseByte(fw[0])).put(Byte.parseByte(fw[1]));
                    return 0;
                }
                case 0xCB: { // Set Power Draw Range
                    in.get();
                    minDraw = in.getShort() & 0xFFFF;
                    maxDraw = in.getShort() & 0xFFFF;
                    return 0;
                }
                case 0xCE: { // Set NM Alert Destination
                    alertChannel = in.get() & 0x0F;
                    alertDestination = in.get() & 0x0F;
                    return 0;
                }
                default:
                    return 0xC1; // invalid command
            }
        } catch (java.nio.BufferUnderflowException e) {
            return 0xC7; // request data length invalid
        }
    }

    /** Mode 01h/02h: global power/inlet; 11h/12h: per policy power/trigger (inlet) statistics. */
    private int statistics(int mode, int id, ByteBuffer out) {
        boolean inlet = (mode & 0x0F) == 2;
        Window w;
        boolean enabled = true;
        if ((mode & 0x10) == 0) {
            w = inlet ? globalInlet : globalPower;
        } else {
            Policy p = policies.get(id);
            if (p == null)
                return CC_INVALID_POLICY_ID;
            w = p.window;
            enabled = p.enabled;
        }
        int current = 0;
        if (systemOn) {
            // Each Get Statistics call takes the next value from the fixed list in the data file
            // and wraps around at its end. A real BMC measures power and inlet temperature
            // continuously, whether or not it is asked. With power.samples = 100,120 and the
            // system on, three calls report current readings of 100, 120 and 100. The power and
            // inlet lists each keep their own position, shared by the global and per-policy
            // statistics.
            current = inlet ? inletSamples[inletIndex++ % inletSamples.length] : powerSamples[powerIndex++ % powerSamples.length];
            w.samples.add(current);
        }
        int min = w.samples.stream().mapToInt(Integer::intValue).min().orElse(0);
        int max = w.samples.stream().mapToInt(Integer::intValue).max().orElse(0);
        int avg = (int) Math.round(w.samples.stream().mapToInt(Integer::intValue).average().orElse(0));
        out.putShort((short) current).putShort((short) min).putShort((short) max).putShort((short) avg)
                .putInt((int) (System.currentTimeMillis() / 1000))
                .putInt((int) ((System.currentTimeMillis() - w.startMillis) / 1000))
                .put((byte) ((enabled ? 0x10 : 0) | (systemOn ? 0x40 : 0)));
        return 0;
    }

    /** The policy with this id, as the NM part holds it, or null. */
    public synchronized Policy policy(int id) {
        return policies.get(id);
    }

    public synchronized int[] drawRange() {
        return new int[] {minDraw, maxDraw};
    }
}
