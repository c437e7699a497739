package hydraulic.utils.os

/** Tells which operating system this JVM runs on, from the `os.name` system property. */
object CurrentOperatingSystem {
    private val osName: String
        get() = System.getProperty("os.name").orEmpty().lowercase()

    @JvmStatic
    fun isRunningOnWindows(): Boolean = osName.startsWith("windows")

    @JvmStatic
    fun isRunningOnMac(): Boolean = osName.startsWith("mac")

    @JvmStatic
    fun isRunningOnLinux(): Boolean = osName.startsWith("linux")
}
