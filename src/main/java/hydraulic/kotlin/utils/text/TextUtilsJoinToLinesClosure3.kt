package hydraulic.kotlin.utils.text

internal object TextUtilsJoinToLinesClosure3 : (Any?) -> String by { "$it" }
