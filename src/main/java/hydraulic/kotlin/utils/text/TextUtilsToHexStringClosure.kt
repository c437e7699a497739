/*
 * Formats a byte as two lowercase hex digits; negative bytes print unsigned, -1 as ff.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsToHexStringClosure : (Byte) -> CharSequence by { b -> "%02x".format(b) }
