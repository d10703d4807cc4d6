/*
 * Copies each color key from a collected flow into a Compose state, overwriting the previous
 * pending value, null included.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState

import de.mireria.iptvplayer.util.ColorKey

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerScreenColorKeyCollector(
    private val pendingColorKey: MutableState<ColorKey?>,
) : FlowCollector<ColorKey?> {
    override suspend fun emit(value: ColorKey?) {
        pendingColorKey.value = value
    }
}
