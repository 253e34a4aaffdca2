/*
 * Status values for history rows; confirmed is the only one defined.
 */
package com.ixmerio.app.screens

enum class PredictionHistoryStatus {
    CONFIRMED,
}
