/*
 * Converts any value, null included, to its string-template text.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsBulletedListClosure : (Any?) -> String by { "$it" }
