/*
 * Converts each value, null included, to its string-template text.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsJoinToLinesClosure : (Any?) -> String by { "$it" }
