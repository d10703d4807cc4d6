package de.mireria.iptvplayer.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

/**
 * Kombiniert die Flows zu einer Liste ihrer jeweils letzten Werte.
 */
internal class AppViewModelCombine2(private val flowArray: Array<Flow<Boolean?>>) : Flow<List<Boolean?>> {
    override suspend fun collect(collector: FlowCollector<List<Boolean?>>) {
        // Nothing is emitted until every flow has emitted once. List positions follow the order of
        // flowArray.
        combineTransform(*flowArray) { emitCombinedBooleans(it) }.collect(collector)
    }
}
