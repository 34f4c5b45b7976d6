/*
 * Ordered steps that Nm15SetNodePowerEfficientPolicyHandler moves through; its start may skip the
 * first two.
 */
package syvira;

enum SetPolicyPhase {
    ENABLE_GLOBAL_POLICY,
    ENABLE_DOMAIN_POLICY,
    DISABLE_OLD_POLICY,
    SET_NEW_POLICY
}
