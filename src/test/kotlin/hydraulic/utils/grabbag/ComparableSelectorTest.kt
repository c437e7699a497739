/*
 * Tests picking a map entry by key. It picks the equal key, or else the smallest greater key, or
 * else the largest key, whatever order the map iterates in.
 */
package hydraulic.utils.grabbag

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ComparableSelectorTest {
    @Test
    fun `selects the equal key, else the nearest greater, else the greatest`() {
        // The same entries in two insertion orders show that the result doesn't depend on
        // iteration order.
        for (map in listOf(mapOf(1 to "a", 5 to "b", 10 to "c"), mapOf(10 to "c", 1 to "a", 5 to "b"))) {
            assertEquals(5 to "b", map.selectNearestPreferringGreater(5))
            assertEquals(5 to "b", map.selectNearestPreferringGreater(2))
            // A key below every entry gets the smallest key, 1. A key above every entry falls back
            // to the largest, 10.
            assertEquals(1 to "a", map.selectNearestPreferringGreater(0))
            assertEquals(10 to "c", map.selectNearestPreferringGreater(11))
        }
        // An empty map has nothing to select and throws IllegalStateException.
        assertFailsWith<IllegalStateException> { emptyMap<Int, String>().selectNearestPreferringGreater(1) }
    }
}
