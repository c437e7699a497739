package hydraulic.utils.error

import dev.hydraulic.types.mimetyped.MimeTypedString

import kotlin.reflect.KClass

import org.jetbrains.annotations.Contract

/**
 * An exception representing an error that can be presented to the user in a simple manner - i.e. can be reduced down to a simple string message, without needing
 * to see a technical stacktrace or other info.
 */
open class UserError(message: String, cause: Throwable? = null, private val markdown: Boolean = false) : RuntimeException(message, cause) {
	override var message: String = message

	val prettyMessage: CharSequence
		get() =
			if (markdown)
				MimeTypedString.markdown(localizedMessage)
			else
				localizedMessage

	constructor(cause: Throwable, markdown: Boolean = false) : this(cause.localizedMessage ?: cause.message ?: cause.javaClass.name, cause, markdown)

	companion object {
		private const val serialVersionUID = 3225196550210736040L

		@JvmStatic
		fun verify(condition: Boolean, message: String) {
			if (!condition)
				throw UserError(message)
		}

		@JvmStatic
		@Contract("value -> !null")
		fun <T> verifyNotNull(value: T?, message: String): T {
			return value ?: throw UserError(message)
		}

		/**
		 * Run the given block, and if it throws an instance of [exceptionClass], wrap it into a [UserError] with the given message.
		 * A [UserError] thrown by the block is rethrown as is.
		 *
		 * @param exceptionClass the exception class to match against
		 * @param message the message of the [UserError]. If this is null, the message is taken from the exception
		 * @param block the block to run
		 */
		inline fun <T> rethrow(exceptionClass: KClass<out Throwable>, message: String? = null, block: () -> T): T =
			try {
				block()
			} catch (e: Throwable) {
				when {
					e is UserError -> throw e // rethrow as is
					exceptionClass.java.isInstance(e) ->
						if (message != null)
							throw UserError(message, e)
						else throw UserError(e)
					else -> throw e
				}
			}

		/**
		 * Run the given block, and if it throws an instance of [exceptionClass] or of any of [exceptionClasses], wrap it into a [UserError].
		 * A [UserError] thrown by the block is rethrown as is.
		 *
		 * @param exceptionClass the first exception class to match against
		 * @param exceptionClasses further exception classes to match against
		 * @param block the block to run
		 */
		inline fun <T> rethrow(exceptionClass: KClass<out Throwable>, vararg exceptionClasses: KClass<out Throwable>, block: () -> T): T =
			try {
				block()
			} catch (e: Throwable) {
				when {
					e is UserError -> throw e // rethrow as is
					exceptionClass.java.isInstance(e) || exceptionClasses.any { it.java.isInstance(e) } -> throw UserError(e)
					else -> throw e
				}
			}
	}
}
