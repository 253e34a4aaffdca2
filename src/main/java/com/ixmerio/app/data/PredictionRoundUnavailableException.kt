package com.ixmerio.app.data

import java.io.IOException

/**
 * Thrown when the terms of a prediction round are unavailable. The feed skips
 * such a round instead of backing off as though the feed failed.
 */
class PredictionRoundUnavailableException : IOException("Prediction round unavailable")
