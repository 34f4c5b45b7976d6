/*
 * Starts a Bmc from a properties file (the first argument or a default path) and, when
 * INBAND_USERNAME is set, a NodeOs; it then gives the settings to PluginNm15Impl, runs its jobs in
 * turn and prints the first event each one delivers. The inband getters run only when a NodeOs was
 * started. Disconnect comes before the NodeOs is stopped.
 */
package example;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import node.Bmc;
import node.NodeOs;
import syvira.PluginNm15Impl;

/**
 * The host's part for one node: starts the BMC stand-in (and the node-OS stand-in when inband
 * settings are given), hands the settings to the plugin, runs its jobs and prints each event.
 */
public class HostExample {

    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    /**
     * Waits at most 30 seconds for the job's first event. A timeout is printed rather than thrown,
     * so the later jobs still run.
     */
    private static void run(String name, Job job) throws Exception {
        LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        // The blocking queue lets the handler be called on any thread and still hand its event
        // back to this one.
        job.run((result, error) -> {
            events.add(new Object[] {result, error});
            return 0;
        });
        Object[] event = events.poll(30, TimeUnit.SECONDS);
        if (event == null)
            System.out.println(name + ": no event in 30 s");
        else if (event[1] != null)
            System.out.println(name + ": error: " + event[1]);
        else
            System.out.println(name + ": " + event[0]);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/node.properties")) {
            settings.load(in);
        }
        // BMC_PORT defaults to 623 when absent. A non-numeric value makes parseInt throw before
        // anything is started.
        Bmc.start(settings.getProperty("BMC_ADDRESS"), Integer.parseInt(settings.getProperty("BMC_PORT", "623")),
                "/node/bmc.properties");
        NodeOs nodeOs = null;
        if (settings.containsKey("INBAND_USERNAME")) {
            nodeOs = NodeOs.start(settings.getProperty("INBAND_USERNAME"), settings.getProperty("INBAND_PASSWORD"));
            // The port of the started NodeOs replaces any value from the file. It has to be set
            // before setNodeProperties reads the settings.
            settings.setProperty("INBAND_SSH_PORT", String.valueOf(nodeOs.getPort()));
        }

        PluginNm15Impl plugin = new PluginNm15Impl();
        System.out.println("setNodeProperties: reconnect needed = " + plugin.setNodeProperties(settings));
        run("connect", plugin::connect);
        run("getNodeSysInfo", plugin::getNodeSysInfo);
        run("getNodeCapabilities", plugin::getNodeCapabilities);
        if (nodeOs != null) {
            run("getUtilizationData", plugin::getUtilizationData);
            run("getEstimationData", plugin::getEstimationData);
            run("getPerformanceData", plugin::getPerformanceData);
            run("getDiskIOData", plugin::getDiskIOData);
            run("getSmartData", plugin::getSmartData);
        }
        run("disconnect", plugin::disconnect);
        if (nodeOs != null)
            nodeOs.stop();
    }
}
