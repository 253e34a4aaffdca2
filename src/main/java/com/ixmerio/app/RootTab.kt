/*
 * Top-level navigation tabs, each paired with a string icon key.
 */
package com.ixmerio.app

enum class RootTab(val icon: String) {
    Home("home"),
    Markets("markets"),
    Predictions("predictions"),
    Community("community"),
    Account("account")
}
