/*
 * Forwards the dependency-injection framework's log messages to the SDK's event logger, with a
 * mapped level and the calling thread's name, then optionally to a delegate logger.
 */
package logging

import analytics.LogLevel
import io.ellarix.cloudinject.CloudInjectSDK
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

class CloudLogger(val delegate: Logger?) : Logger(level = Level.DEBUG) {

    val sdkLogger by lazy {
        CloudInjectSDK.getService()
    }

    override fun display(level: Level, msg: String) {

        val threadName = Thread.currentThread().name

        // Any level without a match here is sent as LogLevel.NONE.
        val sdkLevel = when (level) {
            Level.DEBUG -> LogLevel.DEBUG
            Level.INFO -> LogLevel.INFO
            Level.WARNING -> LogLevel.WARN
            Level.ERROR -> LogLevel.ERROR
            else -> LogLevel.NONE
        }

        sdkLogger.logKoinEvent(sdkLevel, msg, threadName)

        // The delegate only gets messages at or above its own level.
        if (delegate != null && level >= delegate.level) {
            delegate.display(level, msg)
        }
    }

}
