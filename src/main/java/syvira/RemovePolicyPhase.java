/*
 * Two ordered steps for removing a policy: disable it, then remove it.
 */
package syvira;

enum RemovePolicyPhase {
    DISABLE_OLD_POLICY,
    REMOVE_POLICY,
}
