/*
 * Enumerates three origin values; declaration order sets each one's ordinal and compareTo.
 */
package com.ixmerio.app.screens

enum class CommunityTokenOrigin {
    CONFIRMED_LAUNCH,
    LINKED_SCAN,
    LOCAL_UI
}
