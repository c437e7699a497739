/*
 * Strips one trailing carriage return so CRLF lines match LF lines.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsSplitToLineSequenceClosure : (String) -> String by { line ->
  if (line.isNotEmpty() && line.last() == '\r') line.dropLast(1) else line
}
