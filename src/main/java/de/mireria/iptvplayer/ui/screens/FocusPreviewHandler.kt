/*
 * Sets the shared previewedMovie state to this movie whenever its tile gains focus; losing focus
 * leaves the state unchanged.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.VodItem

class FocusPreviewHandler(
    private val movie: VodItem,
    private val previewedMovie: MutableState<VodItem?>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) previewedMovie.value = movie
    }
}
