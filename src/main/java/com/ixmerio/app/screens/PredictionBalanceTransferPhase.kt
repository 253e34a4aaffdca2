/*
 * Transfer lifecycle stages, from submission through confirmation or failure.
 */
package com.ixmerio.app.screens

enum class PredictionBalanceTransferPhase { SUBMITTING, CONFIRMING, CONFIRMED, FAILED }
