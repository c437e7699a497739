/*
 * Tests an exception for a missing path. Its message names the reason the path was needed and
 * lists the nearest existing parent directory. It also offers the most similar existing name and
 * lets callers limit where contents may be listed.
 */
package hydraulic.utils.error

import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ExtendedNoSuchFileExceptionTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `names the justification, lists the nearest parent and suggests a name`() {
        dir.resolve("settings.yaml").createFile()
        dir.resolve("data").createDirectory()
        val missing = dir.resolve("setings.yaml")
        // setings.yaml is one letter away from settings.yaml, so that name is suggested. The
        // message lower-cases the reason's first letter after "required because" and bullets the
        // entries in name order.
        val e = assertFailsWith<ExtendedNoSuchFileException> { ExtendedNoSuchFileException.assert_(missing, "The app reads its options there") }
        assertEquals(
            "$missing, required because the app reads its options there\n" +
                "Contents of containing directory:\n• data\n• settings.yaml\n",
            e.message.replace(System.lineSeparator(), "\n")
        )
        assertEquals("settings.yaml", e.mostSimilarFileName)
        // An existing path is returned as it is, and a null reason is allowed.
        assertEquals(dir, ExtendedNoSuchFileException.assert_(dir, null))
    }

    @Test
    fun `finds the nearest existing parent and lists only where allowed`() {
        dir.resolve("kitten").createFile()
        dir.resolve("sit").createFile()
        // Because a and b are missing, the nearest parent is dir, three levels above sitting,
        // hence "../../..". The exception is built here without being thrown.
        val e = ExtendedNoSuchFileException(dir.resolve("a/b/sitting"), null)
        assertEquals(dir, e.nearestParent)
        assertEquals("../../..", e.descriptionOfRelativePath)
        // Between kitten and sit, kitten is judged closer to sitting.
        assertEquals("kitten", e.mostSimilarFileName)
        assertTrue(e.message.endsWith("• kitten\n• sit\n".replace("\n", System.lineSeparator())))

        // Listing is allowed only under a, which is not the nearest parent, so the message shrinks
        // to the bare path.
        e.parentsInWhichContentsLoggingIsOK = setOf(dir.resolve("a"))
        assertFalse(e.isOKToLogContents)
        assertEquals(dir.resolve("a/b/sitting").toString(), e.message)
    }
}
