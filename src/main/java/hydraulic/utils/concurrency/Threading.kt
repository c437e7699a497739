/*
 * Creates thread factories that number their threads and log uncaught errors, and provides helpers
 * that set the current thread's name or its logging-scope context entry only while a block runs.
 * Each helper saves the previous value and restores it in a finally block, so nested scopes unwind
 * correctly even when the block throws.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import org.tinylog.ThreadContext
import org.tinylog.kotlin.Logger

fun threadFactory(name: String, isDaemon: Boolean = true, priority: Int = Thread.NORM_PRIORITY, onError: Thread.UncaughtExceptionHandler = logThreadError) = object : ThreadFactory {
	private val count = AtomicInteger()
	// The counter starts at zero and is incremented before use, so threads are named "name 1",
	// "name 2", and so on; they are left unstarted for the caller.
	override fun newThread(r: Runnable) = thread(start = false, isDaemon = isDaemon, name = "$name ${count.incrementAndGet()}",
												  priority = priority, block = ThreadingThreadFactoryNewThreadClosure(r)).apply {
		uncaughtExceptionHandler = onError
	}
}

private val logThreadError = Thread.UncaughtExceptionHandler { t, e ->
	Logger.error(e, "Error in background thread ${t.name}")
}

const val LOGGING_SCOPE_THREAD_CONTEXT_KEY = "scope-name"

/**
 * This method runs the given body with a temporary name for the thread until the lambda returns (normally or exceptionally) and restores the original name afterwards.
 */
inline fun <T> Thread.renameForScope(name: String, body: () -> T): T {
	val previousName = this.name
	this.name = name
	try {
		return body()
	} finally {
		this.name = previousName
	}
}

fun <T> runWithLoggingScope(scopeName: String?, block: Callable<T>): T {
	val loggerContext = ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
	ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, scopeName)
	try {
		return block.call()
	} finally {
		// Restoring the saved outer scope, or removing the key when none existed, keeps nested
		// calls from leaking their scope name.
		if (loggerContext != null)
			ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, loggerContext)
		else
			ThreadContext.remove(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
	}
}

fun runWithLoggingScope(scopeName: String?, block: Runnable) = runWithLoggingScope<Unit>(scopeName) { block.run() }

val currentLoggingScopeName: String?
	get() = ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
