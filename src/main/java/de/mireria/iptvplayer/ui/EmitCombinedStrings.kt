package de.mireria.iptvplayer.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<String?>>.emitCombinedStrings(values: Array<String?>) {
    // toList copies the values into a new list, so later changes to the array do not reach it.
    emit(values.toList())
}
