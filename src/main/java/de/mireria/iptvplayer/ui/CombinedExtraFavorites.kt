@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.mireria.iptvplayer.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/** Wie `combine(list)`: fasst die jeweils letzten Listen aller Flows zu einer Liste zusammen. */
@Suppress("UNCHECKED_CAST")
private class CombinedExtraFavorites(
    private val flowArray: Array<kotlinx.coroutines.flow.Flow<List<String>>>
) : Flow<List<List<String>>> {
    override suspend fun collect(collector: FlowCollector<List<List<String>>>) {
        // Nothing is emitted until every flow has delivered at least once; each slot then holds
        // that flow's latest list.
        combineInternal(collector, flowArray, { arrayOfNulls(flowArray.size) }) {
            emit(it.toList() as List<List<String>>)
        }
    }
}
