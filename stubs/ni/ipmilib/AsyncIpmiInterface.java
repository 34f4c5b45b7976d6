/* Replacement of the IPMI library (ni.ipmilib): only the members this plugin calls, talking to the BMC stand-in node.Bmc. */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;
import node.Bmc;

/**
 * One IPMI connection to one BMC. Requests are answered on a worker thread through the
 * NodeCommEventHandler; the identity getters without a handler answer at once.
 */
public class AsyncIpmiInterface {
    /** Sensor types (IPMI table 42-3) of the event capabilities. */
    private static final Map<NodeCapabilityType, Integer> EVENT_SENSOR_TYPES = Map.of(
            NodeCapabilityType.PROCESSOR_THERMAL_TRIP, 0x07, NodeCapabilityType.FAN_EVENT, 0x04,
            NodeCapabilityType.POWER_SUPPLY_EVENT, 0x08, NodeCapabilityType.POWER_UNIT_EVENT, 0x09,
            NodeCapabilityType.TEST_EVENT, 0x12);

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ipmi-worker");
        t.setDaemon(true);
        return t;
    });
    private Bmc bmc;
    private String bmcIp;
    private String user;
    private String password;
    private int cipherSuite = -1;
    private int timeoutSecs = 3;
    private volatile boolean sessionOpen;
    private final NodeCapabilities nodeCapabilities = new NodeCapabilities();
    private SensorConfig[] sensorConfig = new SensorConfig[0];
    private final Map<String, UnhealthySensorThresholdData> thresholds = new ConcurrentHashMap<>();
    private String eventResource;

    private interface Job {
        Object run() throws Exception;
    }

    /** Runs the job on the worker thread and hands its result or its failure to the handler. */
    private void async(NodeCommEventHandler h, Job job) {
        worker.execute(() -> {
            Object result;
            try {
                result = job.run();
            } catch (Exception e) {
                h.handleEvent(null, e);
                return;
            }
            h.handleEvent(result, null);
        });
    }

    private Bmc session() throws PluginCommunicationException {
        if (!sessionOpen)
            throw new PluginCommunicationException("No IPMI session to " + bmcIp);
        return bmc;
    }

    public void init(String ip, String port) throws PluginInitializationException {
        Bmc found;
        try {
            found = Bmc.at(ip, Integer.parseInt(port));
        } catch (NumberFormatException e) {
            throw new PluginInitializationException("Invalid BMC port " + port);
        }
        if (found == null)
            throw new PluginInitializationException("No BMC answers at " + ip + ":" + port);
        bmc = found;
        bmcIp = ip;
        sessionOpen = false;
    }

    public void setTimeout(int seconds) {
        timeoutSecs = seconds;
    }

    public void setAuthenticationParams(String ip, String user, String password, String bmcKey) {
        setAuthenticationParams(ip, user, password, bmcKey, -1);
    }

    /** The BMC key (Kg) is not checked: the BMC stand-in has none set. */
    public void setAuthenticationParams(String ip, String user, String password, String bmcKey, int cipherSuite) {
        this.bmcIp = ip;
        this.user = user;
        this.password = password;
        this.cipherSuite = cipherSuite;
    }

    /** Activates the session (user and password checked by the BMC) and learns what the BMC offers. */
    public void openSession(NodeCommEventHandler h) {
        async(h, () -> {
            if (!bmc.authenticate(user, password))
                throw new PluginOperationFailedException("IPMI authentication failed for user " + user + " at " + bmcIp
                        + (cipherSuite >= 0 ? " with cipher suite " + cipherSuite : ""), (byte) 0x0D);
            sessionOpen = true;
            nodeCapabilities.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCapabilities.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            if (isSensorExisting(NodeCapabilityType.THERMAL))
                nodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
            return true;
        });
    }

    public void closeSession(NodeCommEventHandler h) {
        async(h, () -> {
            sessionOpen = false;
            return true;
        });
    }

    /** What the BMC offered when the session opened. */
    public NodeCapabilities getNodeCapabilities() {
        return nodeCapabilities;
    }

    /**
     * Sends one request; the handler gets an IpmiPayloadResponse (completion code and data), or a
     * PluginCommunicationException when the BMC does not answer within the timeout.
     */
    public void sendRequest(byte netFn, byte cmd, byte[] data, NodeCommEventHandler h) {
        async(h, () -> {
            byte[] response = netFn == 0x2E ? session().request(cmd & 0xFF, data) : new byte[] {(byte) 0xC1};
            if (response == null) {
                Thread.sleep(timeoutSecs * 1000L);
                throw new PluginCommunicationException(String.format("No answer to command %02Xh from %s in %d s",
                        cmd, bmcIp, timeoutSecs));
            }
            return new IpmiPayloadResponse(response);
        });
    }

    public int getChannelNum() {
        return bmc.num("channel");
    }

    /** Major and minor firmware revision. */
    public byte[] getFirmwareVersion() {
        String[] fw = bmc.data.getProperty("firmware").split("\\.");
        return new byte[] {Byte.parseByte(fw[0]), Byte.parseByte(fw[1])};
    }

    public int getManufacturerId() {
        return bmc.num("manufacturerId");
    }

    public int getProductId() {
        return bmc.num("productId");
    }

    public void getMacAddress(NodeCommEventHandler h) {
        async(h, () -> session().data.getProperty("mac"));
    }

    public void getDeviceModel(NodeCommEventHandler h) {
        async(h, () -> session().data.getProperty("model"));
    }

    public void getProductSerialNumber(NodeCommEventHandler h) {
        async(h, () -> session().data.getProperty("serial"));
    }

    public void getFruProductAssetTag(NodeCommEventHandler h) {
        async(h, () -> session().data.getProperty("assetTag"));
    }

    public void getSystemGuid(NodeCommEventHandler h) {
        async(h, () -> session().data.getProperty("guid"));
    }

    public void getFruData(byte fruId, NodeCommEventHandler h) {
        async(h, () -> {
            String manufacturer = session().data.getProperty("fru." + fruId + ".manufacturer");
            if (manufacturer == null)
                throw new PluginOperationFailedException("No FRU device " + fruId, (byte) Bmc.CC_NOT_PRESENT);
            return new FruData(manufacturer, bmc.data.getProperty("fru." + fruId + ".product"));
        });
    }

    public Set<IpmiSdr> getSdrHashSet() {
        return new LinkedHashSet<>(bmc.sdrs);
    }

    private List<IpmiSdr> sensors(Predicate<IpmiSdr> which) {
        List<IpmiSdr> list = new ArrayList<>();
        for (IpmiSdr sdr : bmc.sdrs) {
            if (sdr.getRecordType() == 0x01 && which.test(sdr)) {
                UnhealthySensorThresholdData t = thresholds.get(sdr.getDeviceString());
                list.add(t == null ? sdr : sdr.withThresholds(t.lowerThreshold, t.upperThreshold));
            }
        }
        return list;
    }

    private static boolean isInlet(IpmiSdr sdr) {
        return sdr.getSensorType().equals("temperature") && sdr.getDeviceString().toLowerCase().contains("inlet");
    }

    /** The sensors that the plugin's sensor configuration names for this model (or manufacturer.product). */
    public SensorConfig[] getSensorConfigList(String pluginName, String model, int manufacturerId, int productId)
            throws IOException {
        Properties config = new Properties();
        try (InputStream in = AsyncIpmiInterface.class.getResourceAsStream("/" + pluginName + ".sensors.properties")) {
            if (in == null)
                return new SensorConfig[0];
            config.load(in);
        }
        String names = config.getProperty(String.valueOf(model), config.getProperty(manufacturerId + "." + productId));
        if (names == null)
            return new SensorConfig[0];
        return Arrays.stream(names.split(",")).map(n -> new SensorConfig(n.trim())).toArray(SensorConfig[]::new);
    }

    /** Remembers the configuration; true when the BMC has at least one of its sensors. */
    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
        sensorConfig = configList;
        return !configuredSensors().isEmpty();
    }

    public boolean isSensorExisting(NodeCapabilityType type) {
        return type == NodeCapabilityType.THERMAL && !sensors(AsyncIpmiInterface::isInlet).isEmpty();
    }

    private List<IpmiSdr> configuredSensors() {
        return sensors(s -> Arrays.stream(sensorConfig).anyMatch(c -> c.sensorName.equals(s.getDeviceString())));
    }

    public boolean initTempHealthMonitor() {
        return !sensors(s -> s.getSensorType().equals("temperature")).isEmpty();
    }

    public boolean initFanFailureMonitor() {
        return !sensors(s -> s.getSensorType().equals("fan")).isEmpty();
    }

    public boolean initComponentHealthMonitor(String model) {
        return !sensors(s -> true).isEmpty();
    }

    public void getSensorReading(int sensorNumber, NodeCommEventHandler h) {
        async(h, () -> {
            session();
            for (IpmiSdr sdr : sensors(s -> s.getSensorNumber() == sensorNumber))
                return sdr.getReading();
            throw new PluginOperationFailedException("No sensor " + sensorNumber, (byte) Bmc.CC_NOT_PRESENT);
        });
    }

    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler h) {
        async(h, () -> {
            Bmc b = session();
            switch (type) {
                case MONITORING_SYSTEM_ON_STATUS:
                    return new SystemOnStatusData(b.systemOn);
                case MONITORING_SEL_STATUS: {
                    int entries = b.selEntries;
                    int capacity = b.num("sel.capacity");
                    return entries >= capacity ? "FULL" : entries * 10 >= capacity * 9 ? "ALMOST_FULL" : "OK";
                }
                case THERMAL: {
                    List<IpmiSdr> inlet = sensors(AsyncIpmiInterface::isInlet);
                    if (inlet.isEmpty())
                        throw new PluginOperationFailedException("No inlet temperature sensor", (byte) Bmc.CC_NOT_PRESENT);
                    ThermalMeasurementData d = new ThermalMeasurementData();
                    d.currentValue = d.minValue = d.maxValue = d.avgValue = inlet.get(0).getReading();
                    return d;
                }
                case MONITORING_SENSOR:
                    return configuredSensors();
                case MONITORING_TEMP_HEALTH_SENSOR:
                    return sensors(s -> s.getSensorType().equals("temperature"));
                case FAN_SPEED_MONITORING:
                    return sensors(s -> s.getSensorType().equals("fan"));
                default:
                    throw new PluginOperationFailedException("No measurement for " + type);
            }
        });
    }

    public void getSDRData(NodeCommEventHandler h) {
        async(h, () -> {
            session();
            return sensors(s -> true);
        });
    }

    /** The sensors whose readings lie outside their thresholds. */
    public void getGenericHealthData(NodeCommEventHandler h) {
        async(h, () -> {
            session();
            return sensors(s -> true).stream().filter(s -> !s.isHealthy()).toList();
        });
    }

    public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
        for (UnhealthySensorThresholdData t : sensorThresholds)
            thresholds.put(t.sensorName, t);
    }

    public void setNodePowerOnOffStatus(SystemOnStatusData status, boolean isGraceful, NodeCommEventHandler h) {
        async(h, () -> {
            session().setSystemOn(status.isSystemOn);
            return null;
        });
    }

    public void executeNodePowerControl(PowerControlOption option, NodeCommEventHandler h) {
        async(h, () -> {
            session().setSystemOn(option != PowerControlOption.SOFT_POWER_OFF && option != PowerControlOption.HARD_POWER_OFF);
            return null;
        });
    }

    /** Takes a free LAN alert destination; the result is "selector;address". */
    public void setNodeEventsDestinationAddress(InetAddress address, NodeCommEventHandler h) {
        async(h, () -> {
            int selector = session().addDestination(address);
            if (selector < 0)
                throw new PluginOperationFailedException("No free alert destination on " + bmcIp);
            eventResource = selector + ";" + address.getHostAddress();
            return eventResource;
        });
    }

    public void clearNodeEventsDestinationAddress(NodeCommEventHandler h) {
        recycleNodeEventResource(eventResource == null ? "" : eventResource, h);
    }

    public void recycleNodeEventResource(String resource, NodeCommEventHandler h) {
        async(h, () -> {
            String selector = resource.split(";")[0];
            if (!selector.isEmpty())
                session().freeDestination(Integer.parseInt(selector));
            if (resource.equals(eventResource))
                eventResource = null;
            return null;
        });
    }

    public void verifyEventRoute(InetAddress localAddress, NodeCommEventHandler h) {
        async(h, () -> Arrays.asList(session().destinations).contains(localAddress));
    }

    public void registerOnEvents(NodeCapabilityType[] eventTypes, NodeCommEventHandler h) {
        setEventFilters(eventTypes, true, h);
    }

    public void deregisterOnEvents(NodeCapabilityType[] eventTypes, NodeCommEventHandler h) {
        setEventFilters(eventTypes, false, h);
    }

    private void setEventFilters(NodeCapabilityType[] eventTypes, boolean on, NodeCommEventHandler h) {
        async(h, () -> {
            Bmc b = session();
            for (NodeCapabilityType t : eventTypes) {
                Integer sensorType = EVENT_SENSOR_TYPES.get(t);
                if (sensorType == null)
                    throw new PluginIllegalArgumentException(t + " is not an event type");
                synchronized (b) {
                    if (on)
                        b.enabledFilters.add(sensorType);
                    else
                        b.enabledFilters.remove(sensorType);
                }
            }
            return null;
        });
    }

    public void sendTestPlatformEvent(NodeCommEventHandler h) {
        async(h, () -> {
            session().raiseEvent(EVENT_SENSOR_TYPES.get(NodeCapabilityType.TEST_EVENT), 0, 0x6F, 0x00);
            return null;
        });
    }

    /** Decodes a 16-byte SEL event record as the BMC sends it. */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {
        if (rawEvent == null || rawEvent.length < 16)
            throw new PluginIllegalArgumentException("A platform event has 16 bytes, got "
                    + (rawEvent == null ? 0 : rawEvent.length));
        ByteBuffer b = ByteBuffer.wrap(rawEvent).order(ByteOrder.LITTLE_ENDIAN);
        PlatformEventData event = new PlatformEventData();
        event.timestamp = b.getInt(3) & 0xFFFFFFFFL;
        event.sensorType = rawEvent[10] & 0xFF;
        event.sensorNumber = rawEvent[11] & 0xFF;
        EVENT_SENSOR_TYPES.forEach((type, code) -> {
            if (code == event.sensorType)
                event.eventType = type;
        });
        return event;
    }
}
