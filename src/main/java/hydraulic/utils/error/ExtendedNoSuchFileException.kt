package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.editDistance

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrNull

class ExtendedNoSuchFileException(path: Path, val requiredBecause: String?) : NoSuchFileException(path.toString()) {
	companion object {
		/**
		 * Shorthand for throwing an [ExtendedNoSuchFileException] if [path] does not exist.
		 *
		 * @param path the path to test
		 * @param requiredBecause a justification for this assertion, describing what would happen/fail if this does not exist
		 */
		@JvmStatic
		fun assert_(path: Path, requiredBecause: String?): Path = if (Files.notExists(path)) throw ExtendedNoSuchFileException(path, requiredBecause) else path
	}

	val path: Path = path.toAbsolutePath().normalize()
	val nearestParent: Path
	val contentsOfNearestParent: List<Path>
	var parentsInWhichContentsLoggingIsOK: Set<Path>? = null
	val messagePlusJustification: String

	override val message: String
		get() = if (!isOKToLogContents) messagePlusJustification else
			messagePlusJustification + "\n" +
					"Contents of $descriptionOfRelativePath:" + "\n" +
					contentsOfNearestParent.bulletedList { it.name }

	val descriptionOfRelativePath: String
		get() = path.relativize(nearestParent).let { if (it.toString() == "..") "containing directory" else it.toString() }

	val isOKToLogContents: Boolean
		get() = (parentsInWhichContentsLoggingIsOK ?: defaultFSRootDirs).also {
			assert(it.all { candidate -> Files.notExists(candidate) || Files.isDirectory(candidate) })
		}.any { it.fileSystem == nearestParent.fileSystem && nearestParent.relativeToOrNull(it)?.startsWith("..") == false }

	val mostSimilarFileName: String?
		get() =
			path.fileName.toString().let { fileName ->
				contentsOfNearestParent.minByOrNull { it.fileName.toString().editDistance(fileName) }
			}?.let { it.relativeTo(nearestParent) }?.toString()

	init {
		// closest existing ancestor, or the path itself if none exists
		nearestParent = generateSequence(this.path.parent) { it.parent }.firstOrNull { Files.exists(it) } ?: this.path
		contentsOfNearestParent = nearestParent.listDirectoryEntries().sorted()
		messagePlusJustification =
			if (this.requiredBecause != null) super.message + ", required because " + this.requiredBecause.replaceFirstChar { it.lowercase() } else super.message!!
	}
}

// The root directories of the default file system: by default, contents are listed for any path on it.
private val defaultFSRootDirs: Set<Path> = FileSystems.getDefault().rootDirectories.toSet()
