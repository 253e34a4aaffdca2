package com.ixmerio.app.data

import kotlin.text.Regex

const val SPXTR_CHAT_ROOM = "spxtr"
private const val MAX_CHAT_PAGE = 50
private const val MAX_CHAT_MESSAGES = 200
private const val MAX_RESPONSE_BYTES = 64 * 1024
/**
 * Cursor is 0 or ≤15 digits without leading zeros, so it fits a Long.
 */
private val NUMERIC_CURSOR = Regex("""(?:0|[1-9][0-9]{0,14})""")
