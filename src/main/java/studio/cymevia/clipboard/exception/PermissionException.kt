/*
 * Unchecked exception with a fixed message for missing needed permissions.
 */
package studio.cymevia.clipboard.exception

class PermissionException() : RuntimeException("Do not have all needed permissions.") {}
