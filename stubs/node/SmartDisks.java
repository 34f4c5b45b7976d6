/* Stand-in for smartctl: answers --scan and -H from the data file /node/smart.properties. */
package node;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class SmartDisks {
    private SmartDisks() {
    }

    /** Writes smartctl's plain text answer to command into out and returns smartctl's exit status. */
    public static int answer(String command, StringBuilder out) {
        Properties data = load();
        List<String> disks = Arrays.asList(data.getProperty("disks", "").split("\\s*,\\s*"));
        String[] a = command.trim().split("\\s+");
        if (a.length == 2 && a[1].equals("--scan")) {
            for (String d : disks) {
                if (!d.isEmpty()) {
                    // Every listed disk is reported with -d ata as an ATA device, whatever type it
                    // would really be.
                    out.append(d).append(" -d ata # ").append(d).append(", ATA device\n");
                }
            }
            return 0;
        }
        // A fixed banner stands in for smartctl's usual version header.
        out.append("smartctl (stand-in, node.SmartDisks)\n\n");
        // Only the exact form smartctl -H device is answered; other option orders or added options
        // give status 1 here, although real smartctl accepts them.
        if (a.length == 3 && a[1].equals("-H")) {
            String health = disks.contains(a[2]) ? data.getProperty(a[2] + ".health") : null;
            if (health == null) {
                out.append("Smartctl open device: ").append(a[2]).append(" failed: No such device\n");
                return 2;
            }
            out.append("=== START OF READ SMART DATA SECTION ===\n")
                    .append("SMART overall-health self-assessment test result: ").append(health).append('\n');
            return health.equals("PASSED") ? 0 : 8;
        }
        out.append("=======> UNRECOGNIZED OPTION OR ARGUMENTS: ").append(command.trim()).append('\n');
        return 1;
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = SmartDisks.class.getResourceAsStream("/node/smart.properties")) {
            if (in == null) {
                throw new IOException("/node/smart.properties not on the classpath");
            }
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
