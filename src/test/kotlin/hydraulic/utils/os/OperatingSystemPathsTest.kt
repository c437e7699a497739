/*
 * Checks that OperatingSystemPaths picks an implementation from the os.name property and builds
 * app directories from user.home and the vendor and app names. Each check runs inside
 * withProperty, which swaps one system property for a fixed value and then restores the old one.
 */
package hydraulic.utils.os

import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class OperatingSystemPathsTest {
    /**
     * Restores the prior value in finally, so a failing assertion cannot leave the override in
     * place for later tests.
     */
    private fun <T> withProperty(name: String, value: String, body: () -> T): T {
        val previous = System.getProperty(name)
        System.setProperty(name, value)
        try {
            return body()
        } finally {
            System.setProperty(name, previous)
        }
    }

    @Test
    fun `picks the current OS`() {
        assertIs<OperatingSystemPaths.Linux>(withProperty("os.name", "Linux") { OperatingSystemPaths.current("Acme", "App") })
        assertIs<OperatingSystemPaths.MacOS>(withProperty("os.name", "Mac OS X") { OperatingSystemPaths.current("Acme", "App") })
        // A Windows name and an unknown name must fail with different exception types.
        assertFailsWith<IllegalStateException> { withProperty("os.name", "Windows 11") { OperatingSystemPaths.current("Acme", "App") } }
        assertFailsWith<UnsupportedOperationException> { withProperty("os.name", "Plan 9") { OperatingSystemPaths.current("Acme", "App") } }
    }

    @Test
    fun `app directories`() {
        // Surrounding spaces are dropped, letters lowercased and inner spaces turned into hyphens.
        assertEquals("my-app-2.0", OperatingSystemPaths.pathify(" My App 2.0 "))
        withProperty("user.home", "/home/demo") {
            assertEquals(Paths.get("/home/demo"), OperatingSystemPaths.home)
            val mac = OperatingSystemPaths.MacOS("Acme", "My App")
            assertEquals(Paths.get("/home/demo/Library/Caches/Acme/My App"), mac.localCache)
            // A null vendor leaves a "." segment between Preferences and the app name.
            assertEquals(Paths.get("/home/demo/Library/Preferences/./My App"), OperatingSystemPaths.MacOS(null, "My App").configuration)
            val linux = OperatingSystemPaths.Linux("Acme", "My App")
            // Cache and log paths are checked through their parent because they sit one level
            // below the vendor and app segments.
            for (path in listOf(linux.persistent, linux.configuration, linux.localCache.parent, linux.logging.parent))
                assertTrue(path.endsWith("acme/my-app"), path.toString())
        }
        withProperty("user.home", "/srv") {
            val service = OperatingSystemPaths.Linux(null, "My App")
            // The test cannot set environment variables, so the expected value reads
            // STATE_DIRECTORY itself and falls back to /var/lib/my-app.
            assertEquals(System.getenv("STATE_DIRECTORY")?.let(Paths::get) ?: Paths.get("/var/lib/my-app"), service.persistent)
            assertEquals(Paths.get("/etc/my-app"), service.configuration)
        }
    }
}
