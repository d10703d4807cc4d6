/*
 * Click action that stores its movie in the shared selectedMovie state; repeated calls just
 * reassign the same value.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.MutableState
import de.mireria.iptvplayer.data.model.VodItem

class SelectMovieAction(
    private val movie: VodItem,
    private val selectedMovie: MutableState<VodItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedMovie.value = movie
    }
}
