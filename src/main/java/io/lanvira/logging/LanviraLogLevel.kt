package io.lanvira.logging

/**
 * How much the SDK prints. NONE prints nothing; VERBOSE prints every level; each other level
 * prints only its own messages (see RealLanviraLogger).
 */
public enum class LanviraLogLevel {
    NONE,
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}
