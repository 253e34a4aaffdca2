package com.ixmerio.app.screens

/**
 * File-private, so only code in this file uses these states.
 */
private enum class BalanceView { HOME, AMOUNT, PROCESSING, SUCCESS }
