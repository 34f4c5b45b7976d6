/* Replacement of the IPMI library (ni.ipmilib): only the members this plugin calls. */
package ni.ipmilib.utils;

/**
 * One sensor data record: a full sensor record (type 01h) with its reading and thresholds, or a
 * FRU device locator (type 11h).
 */
public class IpmiSdr {
    private final int recordType;
    private final int sensorNumber;
    private final String deviceString;
    private final String sensorType;
    private final int reading;
    private final int lowerThreshold;
    private final int upperThreshold;
    private final byte fruDeviceId;

    public IpmiSdr(int recordType, int sensorNumber, String deviceString, String sensorType, int reading,
            int lowerThreshold, int upperThreshold, byte fruDeviceId) {
        this.recordType = recordType;
        this.sensorNumber = sensorNumber;
        this.deviceString = deviceString;
        this.sensorType = sensorType;
        this.reading = reading;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.fruDeviceId = fruDeviceId;
    }

    /** The same sensor judged against other thresholds. */
    public IpmiSdr withThresholds(int lower, int upper) {
        return new IpmiSdr(recordType, sensorNumber, deviceString, sensorType, reading, lower, upper, fruDeviceId);
    }

    public int getRecordType() { return recordType; }
    public int getSensorNumber() { return sensorNumber; }
    public String getDeviceString() { return deviceString; }
    public String getSensorType() { return sensorType; }
    public int getReading() { return reading; }
    public byte getFruDeviceId() { return fruDeviceId; }

    public boolean isHealthy() {
        return reading >= lowerThreshold && reading <= upperThreshold;
    }

    @Override
    public String toString() {
        return recordType == 0x11 ? "FRU " + fruDeviceId + " " + deviceString
                : "#" + sensorNumber + " " + deviceString + " (" + sensorType + ") = " + reading
                        + " [" + lowerThreshold + ".." + upperThreshold + "]" + (isHealthy() ? "" : " UNHEALTHY");
    }
}
