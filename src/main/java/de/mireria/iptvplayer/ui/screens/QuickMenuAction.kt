/*
 * A closed set of actions a quick menu can offer, so a when over an action can be exhaustive. Most
 * entries are singletons with no data. Zeitversatz carries a text string and ExtraFavorite a list
 * index. @Immutable tells Compose these values never change, so it can skip recomposition when an
 * equal action is passed again.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.runtime.Immutable

@Immutable
sealed interface QuickMenuAction {
    @Immutable data object Channels : QuickMenuAction

    @Immutable data object Record : QuickMenuAction

    @Immutable data object ZuLive : QuickMenuAction

    @Immutable data object Leinwand : QuickMenuAction

    @Immutable data object AudioTrack : QuickMenuAction

    @Immutable data object Subtitles : QuickMenuAction

    @Immutable data object TonVersatz : QuickMenuAction

    @Immutable data object Volume : QuickMenuAction

    @Immutable data object IntroMark : QuickMenuAction

    @Immutable data object IntroForget : QuickMenuAction

    @Immutable data object Epg : QuickMenuAction

    @Immutable data class Zeitversatz(
        val text: String,
    ) : QuickMenuAction

    /**
     * Equality comes from the data class, so two ExtraFavorite values with the same listIndex are
     * equal.
     */
    @Immutable
    data class ExtraFavorite(
        val listIndex: Int,
    ) : QuickMenuAction

    @Immutable data object Stereo3d : QuickMenuAction

    @Immutable data object Cinema : QuickMenuAction

    @Immutable data object Exit : QuickMenuAction

    @Immutable data object Settings : QuickMenuAction

    @Immutable data object Favorite : QuickMenuAction

    @Immutable data object SitzSchild : QuickMenuAction
}
