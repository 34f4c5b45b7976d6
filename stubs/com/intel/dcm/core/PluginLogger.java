/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginLogger {
    private static final Logger LOG = Logger.getLogger("syvira");

    public static void trace(String msg) { LOG.log(Level.FINEST, msg); }
    public static void debug(String msg) { LOG.log(Level.FINE, msg); }
    public static void warn(String msg) { LOG.log(Level.WARNING, msg); }
    public static void error(String msg) { LOG.log(Level.SEVERE, msg); }
}
