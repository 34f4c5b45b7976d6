package syvira;

/**
 * Phases of Nm15GetSysInfoHandler, in the order the requests are sent.
 */
enum GetNodeSysInfoPhase {
    GET_MAC_ADDRESS,
    GET_DEVICE_MODEL,
    GET_PRODUCT_SERIAL,
    GET_USER_DEFINED_TAG,
    GET_SYSTEM_GUID,
    GET_FRU_DATA
}
