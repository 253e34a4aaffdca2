/*
 * Distinguishes adding funds to the balance from withdrawing them.
 */
package com.ixmerio.app.screens

enum class PredictionBalanceTransferDirection { ADD, WITHDRAW }
