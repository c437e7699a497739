/*
 * Loads classes by asking the parent for every name, then either keeps the parent's class or loads
 * the same name again from the parent's own parent. A parent's class is kept when it comes from a
 * local file whose versionless name is allowed or is "main", or when its name starts with an
 * allowed prefix.
 */
package hydraulic.utils.modules

import java.io.File

class FilteringClassLoader(
    parent: ClassLoader,
    private val allowedJARNames: Set<String>,
    private val allowedClassNamePrefixes: Set<String> = emptySet(),
    name: String? = "FilteringClassLoader"
) : ClassLoader(name, parent) {

    /**
     * The parent's parent serves every class the filters reject, so those classes skip the
     * parent's own class path.
     */
    private val skipLevel = parent.parent

    init {
        registerAsParallelCapable()
    }

    // Classes from allowed JARs or with allowed name prefixes come from the parent, all others from the parent's parent.
    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        synchronized(getClassLoadingLock(name)) {
            val c = findLoadedClass(name)
            if (c == null) {
                // The parent is asked first, even for names that end up rejected, and any
                // exception it throws is not caught here.
                val classFromParent = parent.loadClass(name)
                if (matchesAllowedJARNames(classFromParent))
                    return classFromParent
                if (matchesAllowedClassNamePrefixes(name))
                    return classFromParent
                return skipLevel.loadClass(name)
            }
            if (resolve) resolveClass(c)
            c
        }

    private fun matchesAllowedClassNamePrefixes(name: String) =
        allowedClassNamePrefixes.any(name::startsWith)

    private fun matchesAllowedJARNames(
        classFromParent: Class<*>
    ) = classFromParent.protectionDomain.codeSource
        ?.let { codeSource ->
            val uri = codeSource.location.toURI()
            // Classes with no code source or a location that is not a file, such as a jrt: module,
            // count as not allowed and fall through to the prefix check.
            uri.scheme == "file" && testClassPathEntry(
                File(uri.path),
                allowedJARNames
            )
        } ?: false

    /**
     * Version parts are dropped from the first dash-separated part that does not start with a
     * letter, so "foo-1.2-sources.jar" gives just "foo".
     */
    private companion object {
        // Compares the file name without its version suffix and ".jar", e.g. "foo-bar-1.2.jar" and "foo-bar.jar" become "foo-bar".
        fun testClassPathEntry(
            element: File,
            against: Set<String>
        ): Boolean = element.name.removeSuffix(".jar")
            .split('-')
            .takeWhile { it.first().isLetter() }
            .joinToString("-")
            .let { element.name == "main" || against.contains(it) }
    }
}
