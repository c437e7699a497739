// A caller's use of the library: prints the URLs that each command-line argument stands for, then this OS's app directories.
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths
import java.nio.file.Paths

fun main(args: Array<String>) {
    val currentDirectory = Paths.get("").toAbsolutePath()
    for (arg in args) {
        try {
            println("$arg -> " + UserInput.lazyInputToURLs(currentDirectory, arg).joinToString(", "))
        } catch (e: UserError) {
            println("$arg -> ${e.message}")
        }
    }
    println(OperatingSystemPaths.current("Example Vendor", "Example App"))
}
