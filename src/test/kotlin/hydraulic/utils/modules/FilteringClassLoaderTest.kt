/*
 * Tests a class loader that lets through classes from allowed JAR names or package prefixes and
 * hides the others.
 */
package hydraulic.utils.modules

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class FilteringClassLoaderTest {
    private val parent = FilteringClassLoaderTest::class.java.classLoader

    @Test
    fun `passes allowed JARs and prefixes, hides the rest`() {
        // kotlin.Unit comes through the allowed kotlin-stdlib JAR, and the Kotlin Logger comes
        // through its prefix. java.lang.String loads although neither allows it.
        // org.tinylog.Logger, outside the prefix, is hidden, and so is kotlin.Unit when no JAR is
        // allowed.
        val loader = FilteringClassLoader(parent, setOf("kotlin-stdlib"), setOf("org.tinylog.kotlin."))
        assertSame(Unit::class.java, loader.loadClass("kotlin.Unit"))
        assertSame(org.tinylog.kotlin.Logger::class.java, loader.loadClass("org.tinylog.kotlin.Logger"))
        assertSame(String::class.java, loader.loadClass("java.lang.String"))
        assertFailsWith<ClassNotFoundException> { loader.loadClass("org.tinylog.Logger") }
        assertFailsWith<ClassNotFoundException> { FilteringClassLoader(parent, emptySet()).loadClass("kotlin.Unit") }
    }
}
