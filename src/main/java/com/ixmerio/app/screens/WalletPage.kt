/*
 * Names the three wallet pages: receive, send and home.
 */
package com.ixmerio.app.screens

enum class WalletPage { RECEIVE, SEND, HOME }
