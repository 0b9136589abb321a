/*
 * Uncaught exceptions are recorded here: the error is logged, the thread name and full stack trace
 * are saved through the tracker service, and then the exception goes to the previous handler, if
 * there was one.
 */
package app.tracking

import io.ellarix.cloudinject.CloudInjectSDK

class CrashReporter(
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    private val tracker = lazy { CloudInjectSDK.getService() }
    /**
     * A missing logger throws only when the first crash is handled, inside the handler itself.
     */
    private val logger = lazy { CloudInjectSDK.logger ?: throw IllegalStateException("No Logger") }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logger.value.logError("Unhandled exception: ${throwable.message}", throwable)
        tracker.value.saveOnError(threadName = thread.name, content = throwable.stackTraceToString())
        // Chaining to the earlier handler keeps its normal crash handling; with null, nothing
        // further runs.
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
