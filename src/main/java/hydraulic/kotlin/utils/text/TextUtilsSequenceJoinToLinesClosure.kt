/*
 * A function object that turns any value into its string form, with null giving "null".
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsSequenceJoinToLinesClosure : (Any?) -> String by { "$it" }
