/*
 * Three prediction directions, each paired with the label shown for it.
 */
package com.ixmerio.app.screens

enum class PredictionDirection(val label: String) {
    ABOVE("Above"),
    AROUND("Range"),
    BELOW("Below"),
}
