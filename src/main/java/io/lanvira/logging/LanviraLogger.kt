package io.lanvira.logging

/**
 * The SDK's log. internal() is for messages meant only for the SDK's own apps.
 */
public interface LanviraLogger {
    fun debug(message: String)

    fun info(message: String)

    fun warning(message: String)

    fun error(message: String, error: Throwable? = null)

    fun internal(message: String)
}
