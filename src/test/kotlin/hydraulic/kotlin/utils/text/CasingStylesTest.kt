/*
 * Tests casing styles. It detects the style of a name, splits a name into words and joins words in
 * a style. It also converts between styles and rejects input that fits no style.
 */
package hydraulic.kotlin.utils.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CasingStylesTest {
    @Test
    fun `detects, splits, joins and converts`() {
        // The run XML stays one word. The split falls before the capital that begins the following
        // lower-case word, "File".
        assertEquals(CasingStyle.CAMEL_CASE, CasingStyle.detect("parseXMLFile"))
        assertEquals(listOf("parse", "XML", "File"), "parseXMLFile".splitByStyle(CasingStyle.CAMEL_CASE))
        // Joining in Pascal case capitalizes only the first letter of each word and keeps the rest
        // of each word as given, so "XML" stays in capitals.
        assertEquals("ParseXMLFile", listOf("parse", "XML", "file").joinWithCasingStyle(CasingStyle.PASCAL_CASE))
        assertEquals("parse-xml-file", "parseXMLFile".toCasingStyle(CasingStyle.KEBAB_CASE))
        // Natural case capitalizes only the first word. Natural title case leaves the given
        // capitals as they are.
        assertEquals("Parse xml file", "parse-xml-file".toCasingStyle(CasingStyle.NATURAL_CASE))
        assertEquals("Parse XML File", "Parse XML File".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
    }

    @Test
    fun `rejects what matches no style`() {
        // A name with underscores fits none of the styles, and a space-separated phrase can't be
        // split as kebab case.
        assertFailsWith<IllegalArgumentException> { CasingStyle.detect("not_any_style") }
        assertFailsWith<IllegalArgumentException> { "hello world".splitByStyle(CasingStyle.KEBAB_CASE) }
    }
}
