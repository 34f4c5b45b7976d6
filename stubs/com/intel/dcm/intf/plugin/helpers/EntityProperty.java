/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    BMC_ADDRESS, BMC_PORT, BMC_USER, BMC_PASSWORD, BMC_KEY, IPMI_CIPHER_SUITE, REQUESTED_TIMEOUT,
    INBAND_ADDRESS, INBAND_USERNAME, INBAND_PASSWORD, INBAND_OS_TYPE, INBAND_SSH_PORT
}
