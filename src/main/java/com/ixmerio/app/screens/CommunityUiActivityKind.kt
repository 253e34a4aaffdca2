/*
 * Three activity kinds; declaration order sets each value's ordinal.
 */
package com.ixmerio.app.screens

enum class CommunityUiActivityKind {
    MINT,
    BUY,
    SELL
}
