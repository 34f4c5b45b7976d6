/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/** Carries the IPMI completion code when the failure came from one (0 otherwise). */
public class PluginOperationFailedException extends Exception {
    private final byte completionCode;

    public PluginOperationFailedException(String message) {
        this(message, (byte) 0);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        this(message + " (" + reason + ")", (byte) 0);
    }

    public PluginOperationFailedException(String message, byte completionCode) {
        super(message);
        this.completionCode = completionCode;
    }

    public byte getOperationFailureCompletionCode() { return completionCode; }
}
