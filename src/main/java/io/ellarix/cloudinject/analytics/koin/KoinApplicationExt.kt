package io.ellarix.cloudinject.analytics.koin

import logging.CloudLogger
import org.koin.core.KoinApplication
import org.koin.core.logger.Logger

/**
 * Calling this twice with no argument wraps the earlier wrapper, because Koin's current logger is
 * then the wrapper.
 */
public fun KoinApplication.analyticsLogger(defaultLogger: Logger? = null) {
    // Wrap the given logger, or Koin's current one, and install the wrapper
    koin.setupLogger(CloudLogger(defaultLogger ?: koin.logger))
}
