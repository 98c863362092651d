/*
 * Unchecked exception with a fixed message for a failed access revoke.
 */
package studio.cymevia.clipboard.exception

class SignOutException() : RuntimeException("Revoke access failed.") {}
