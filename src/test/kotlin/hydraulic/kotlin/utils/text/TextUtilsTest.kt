/*
 * Tests text helpers for lines, quoting, arrow pairs, truncation, regex group replacement and hex
 * output. Each check pairs an input with its exact expected result.
 */
package hydraulic.kotlin.utils.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TextUtilsTest {
    @Test
    fun lines() {
        // A trailing newline yields a final empty line, and CRLF counts as one line break.
        assertEquals(listOf("a", "b", ""), "a\r\nb\n".splitToLineList())
        // The separator also follows the last item, so two items give "x;y;".
        assertEquals("x;y;", listOf("x", "y").joinToLines(separator = ";"))
        assertEquals("x;y;", sequenceOf("x", "y").joinToLines(separator = ";"))
        assertEquals("  - 1\n  - 2\n", listOf(1, 2).bulletedList("\n", indent = 2, bullet = "-"))
        assertEquals(listOf("a", "b", "c", ""), "c\nb\na".sortLines().splitToLineList())
        assertEquals(-1, "a\nb".compareLines("a\r\nb"))
        assertEquals(1, "a\nb".compareLines("a\nc"))
        assertEquals(1, "a".compareLines("a\nb"))
        assertEquals("a\nb", "a\r\nb".toUNIXLineEndings())
    }

    @Test
    fun `words and quoting`() {
        // splitQuoted pairs each word with the quote character that enclosed it, or with null. A
        // backslash escapes the double quote in d\"e, so the escape itself is dropped.
        assertEquals(listOf("a" to null, "b c" to '\'', "d\"e" to null), "a 'b c' d\\\"e".splitQuoted().toList())
        assertEquals(listOf("a", "\"b c\"", "d"), "a \"b c\" d".splitAroundQuotes())
        assertEquals("plain", "plain".maybeQuote())
        // Text that contains quotes gets wrapped in double quotes, with the inner ones escaped;
        // plain text stays unquoted.
        assertEquals("\"say \\\"hi\\\"\"", "say \"hi\"".maybeQuote())
        assertEquals("a" to "b", splitArrow(" a -> b "))
        assertEquals("a" to null, splitArrow("a"))
        // A lone side fails only when both sides are required, and a second arrow always fails.
        assertFailsWith<IllegalArgumentException> { splitArrow("a", requireBothSides = true) }
        assertFailsWith<IllegalArgumentException> { splitArrow("a -> b -> c") }
        // truncate(6) keeps five characters and adds an ellipsis, so "hello…" is six characters
        // long. Input of up to six characters is returned unchanged.
        assertEquals("hello…", "hello world".truncate(6))
        assertEquals("short", "short".truncate(6))
        // Index 0 selects the parenthesized group, so only the word after each = is upper-cased
        // and the = is kept.
        assertEquals("key=VALUE; k2=V2", Regex("=(\\w+)").replaceGroupMatch("key=value; k2=v2", 0) { it.uppercase() })
    }

    @Test
    fun hex() {
        assertEquals("00ff10", byteArrayOf(0, -1, 16).toHexString())
        // The 18 bytes take two rows of 16. The second row pads its hex column with 42 spaces, 14
        // missing bytes at 3 characters each, so the │ lines up. The newline byte shows as a dot.
        val dump = "ABCDEFGHIJKLMNOPQ\n".toByteArray().toHexDump()
        assertEquals(
            "00000000: 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 │ ABCDEFGHIJKLMNOP\n" +
                "00000010: 51 0a ${" ".repeat(42)}│ Q.\n",
            dump
        )
    }
}
