/*
 * Declares a shared constant for the empty string.
 */
package pellevan.shared.util

const val emptyString = ""
