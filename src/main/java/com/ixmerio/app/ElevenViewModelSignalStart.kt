package com.ixmerio.app

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Unit>.emitStartSignal() {
    // A single Unit that carries no data; only its arrival matters.
    emit(Unit)
}
