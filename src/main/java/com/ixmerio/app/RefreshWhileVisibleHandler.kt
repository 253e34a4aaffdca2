package com.ixmerio.app

/** What the market stream does with a failure before it reconnects: the model hears of it. */
internal class RefreshWhileVisibleHandler(
    private val model: ElevenViewModel,
) : suspend (Exception) -> Unit {
    override suspend fun invoke(failure: Exception) = model.handleStreamFailure(failure)
}
