/*
 * Prints messages to standard output with a fixed prefix, filtered by the configured level. Each
 * level method prints only when the level equals its own level or is VERBOSE, so the filter is an
 * exact match and not a threshold; at INFO, for example, errors are suppressed. Internal messages
 * are gated on the ERROR or VERBOSE levels and also need the app id to be in the internal list.
 */
package io.lanvira.logging

import me.tatarka.inject.annotations.Inject

@Inject
public class RealLanviraLogger(
    private val level: LanviraLogLevel,
    private val appId: String
) : LanviraLogger {
    private val internalAppIds = listOf("<INTERNAL_APP_ID_1>", "<INTERNAL_APP_ID_2>")

    /**
     * A level of NONE turns off all output in printMessage, whichever method calls it.
     */
    private val printLogs: Boolean = level != LanviraLogLevel.NONE
    private val printInternalLogs = internalAppIds.contains(appId)

    override fun debug(message: String) {
        if (level == LanviraLogLevel.DEBUG || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun info(message: String) {
        if (level == LanviraLogLevel.INFO || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun warning(message: String) {
        if (level == LanviraLogLevel.WARNING || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun error(message: String, error: Throwable?) {
        if (level == LanviraLogLevel.ERROR || level == LanviraLogLevel.VERBOSE) {
            printMessage(message)
        }
    }

    override fun internal(message: String) {
        if (!printInternalLogs) return

        if (level == LanviraLogLevel.ERROR || level == LanviraLogLevel.VERBOSE) {
            printMessage("(Internal) $message")
        }
    }

    private fun printMessage(message: String) {
        if (!printLogs) return

        println("Lanvira: $message")
    }
}
