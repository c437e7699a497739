/*
 * Works out the directories an app uses for cache, persistent data, logs and settings, and
 * `current` picks one of three platform classes from the OS check. Each class computes its four
 * paths once, in its constructor, from the `home` getter, environment variables and the shared
 * `fs` file system. Changing `fs` therefore only affects objects built after the change. Windows
 * and macOS use the vendor and app names as given, while Linux first runs both through `pathify`
 * and chooses between XDG and service directories.
 */
package hydraulic.utils.os

import hydraulic.utils.error.UserError
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Provides information about important directories for your app, like where to
 * store cache files, persistent files, log files and application settings.
 *
 * On Linux the XDG environment variables are used, falling back to system
 * service directories when the home directory is not under /home.
 */
interface OperatingSystemPaths {
    val localCache: Path
    val persistent: Path
    val logging: Path
    val configuration: Path

    companion object {
        internal var fs: FileSystem = FileSystems.getDefault()

        /**
         * Checks Windows, then macOS, then Linux, and builds the matching paths object. Any other
         * OS throws, with the os.name value in the message.
         */
        @JvmStatic
        fun current(vendor: String?, appName: String) =
            when {
                CurrentOperatingSystem.isRunningOnWindows() ->
                    Windows(
                        vendor = vendor,
                        appName = appName
                    )
                CurrentOperatingSystem.isRunningOnMac() ->
                    MacOS(
                        vendor = vendor,
                        appName = appName
                    )
                CurrentOperatingSystem.isRunningOnLinux() ->
                    Linux(
                        vendor = vendor,
                        appName = appName
                    )
                else -> {
                    throw UnsupportedOperationException(
                        "Unknown OS: " + System.getProperty("os.name")
                    )
                }
            }

        @JvmStatic
        val home: Path
            get() {
                val readOSSetting = System.getProperty("user.home")
                // user.home is used unless it is missing, "?" or "/". Otherwise HOME and then
                // USERPROFILE are tried, and an IllegalStateException is thrown when both are
                // unset.
                val homeDir =
                    if (readOSSetting != null && readOSSetting != "?" && readOSSetting != "/") readOSSetting
                    else System.getenv("HOME")
                    ?: System.getenv("USERPROFILE")
                    ?: error("Could not read a home directory, neither ${'$'}HOME nor %USERPROFILE% are set.")
                val path = fs.getPath(homeDir)
                // A home that equals a file system root, such as "/" taken from HOME, is checked
                // against the root directories with `UserError.verify`.
                UserError.verify(
                    fs.rootDirectories.none { it == path },
                    "Could not establish the home directory. It is either not supplied by the OS or a root directory. If running inside Docker or a systemd service, try ensuring ${'$'}HOME points to a writeable directory under /home."
                )
                return path
            }

        private val acceptablePathChars = setOf('-', '_', '.')

        /**
         * Lowercases letters and digits and keeps '-', '_' and '.'. Each run of other characters
         * becomes a single dash, but never at the start, so " My App!! 2 " gives "my-app-2" and
         * "App!" gives "app-".
         */
        @JvmStatic
        fun pathify(name: String): String = buildString {
            for (char in name.trim()) {
                when {
                    acceptablePathChars.contains(char) || char.isLetterOrDigit() ->
                        append(char.lowercaseChar())
                    else ->
                        if (isNotEmpty() && last() != '-') append('-')
                }
            }
        }

        /**
         * Used by every `toString` here. It prints the implementing class's simple name followed
         * by the four paths.
         */
        internal fun str(paths: OperatingSystemPaths): String = """
            ${paths::class.java.simpleName} Paths:
            - Cache: ${paths.localCache}
            - Persistent: ${paths.persistent}
            - Logging: ${paths.logging}
            - User settings: ${paths.configuration}
        """.trimIndent()
    }

    /**
     * Stores the various directories on MacOS
     */
    class MacOS(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            val library = home.resolve("Library")

            // When vendor is null, the "." segment stays in the path because it is not normalized,
            // e.g. ~/Library/Caches/./App. With a vendor it gives ~/Library/Caches/Vendor/App.
            fun lib(name: String): Path = library.resolve(name).resolve(vendor ?: ".").resolve(appName)

            localCache = lib("Caches")
            persistent = lib("Application Support")
            logging = lib("Logs")
            configuration = lib("Preferences")
        }

        override fun toString(): String = str(this)
    }

    /**
     * Stores the various directories on Windows
     */
    class Windows(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // A missing LOCALAPPDATA or APPDATA throws an IllegalStateException before any path is
            // set.
            val localAppData = fs.getPath(
                System.getenv("LOCALAPPDATA")
                    ?: error("%LOCALAPPDATA% environment variable not found.")
            )
            val appData = fs.getPath(
                System.getenv("APPDATA")
                    ?: error("%APPDATA% environment variable not found.")
            )

            // A null vendor becomes ".", which `normalize` removes, giving e.g.
            // %LOCALAPPDATA%\App\Cache. Cache and logs go under LOCALAPPDATA, persistent data
            // under APPDATA, and settings under the home directory.
            val v = vendor ?: "."

            localCache = localAppData.resolve(v).resolve(appName).resolve("Cache").normalize()
            persistent = appData.resolve(v).resolve(appName).normalize()
            logging = localAppData.resolve(v).resolve(appName).resolve("Logs").normalize()
            configuration = home.resolve(v).resolve(appName).normalize()
        }

        override fun toString(): String = str(this)
    }

    class Linux(vendor: String?, appName: String) : OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // Vendor "My Co" and app "Tool" give "my-co/tool", and the slash adds a nested
            // directory level.
            val appDir = if (vendor != null) "${pathify(vendor)}/${pathify(appName)}" else pathify(appName)
            // Reads the `home` getter once, so its lookups and checks run a single time for all
            // the paths below.
            val home = home

            fun envPath(name: String) = System.getenv(name)?.let { fs.getPath(it) }

            // XDG buckets
            val xdgDataDir = (envPath("XDG_DATA_HOME") ?: home.resolve(".local").resolve("share")).resolve(appDir)
            // Cache and logs share the XDG cache directory, split into its "cache" and "logs"
            // subdirectories.
            val xdgCache = (envPath("XDG_CACHE_HOME") ?: home.resolve(".cache")).resolve(appDir)
            val xdgCacheDir = xdgCache.resolve("cache")
            val xdgLogsDir = xdgCache.resolve("logs")
            val xdgConfigDir = (envPath("XDG_CONFIG_HOME") ?: home.resolve(".config")).resolve(appDir)

            // Service fallback buckets
            val serviceDataDir = envPath("STATE_DIRECTORY") ?: fs.getPath("/var/lib/$appDir")
            val serviceCacheDir = envPath("CACHE_DIRECTORY") ?: fs.getPath("/var/cache/$appDir")
            val serviceLogsDir = envPath("LOGS_DIRECTORY") ?: fs.getPath("/var/log/$appDir")
            val serviceConfigDir = fs.getPath("/etc/$appDir")

            // `Path.startsWith` compares whole name elements, so /home/alice counts as a user
            // home, while /homes/alice, /root or /var/lib/app select the service directories.
            val isService = !home.startsWith("/home/")

            persistent = if (isService) serviceDataDir else xdgDataDir
            localCache = if (isService) serviceCacheDir else xdgCacheDir
            logging = if (isService) serviceLogsDir else xdgLogsDir
            configuration = if (isService) serviceConfigDir else xdgConfigDir
        }

        override fun toString(): String = str(this)
    }
}
