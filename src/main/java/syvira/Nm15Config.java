package syvira;

/**
 * Plugin settings. thermalSensorNum is the IPMI sensor read for thermal data when NM has no
 * thermal statistics; -1 means none is configured. It is read once from the system property
 * syvira.thermalSensorNum.
 */
public class Nm15Config {
    public static int thermalSensorNum = Integer.getInteger("syvira.thermalSensorNum", -1);
}
