/*
 * Open unchecked exception carrying a caller-supplied message; subclasses can extend it.
 */
package studio.cymevia.clipboard.exception

open class SignInException(message: String) : RuntimeException(message) {}
