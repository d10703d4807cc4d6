/*
 * Detail of one series: its card (poster, genre, year, plot), a chip per season and the episodes
 * of the chosen season. OK plays an episode (the caller queues the whole season list), the star
 * beside an episode toggles its favourite, and watched episodes carry a check mark. Focus returns
 * to the last opened episode.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.model.VodDetail
import de.mireria.iptvplayer.ui.SeriesDetailUiState
import de.mireria.iptvplayer.ui.components.FocusableIconButton
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.accentTeal
import de.mireria.iptvplayer.ui.theme.knopfFuellungRuhe
import de.mireria.iptvplayer.ui.theme.statusGreen
import de.mireria.iptvplayer.ui.theme.textSecondary
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * Draws the background, then a header card, then a body chosen by state. The card uses detail
 * (which may be null) and the series favourite. Season, visible episodes and focus target are
 * worked out again on every recomposition from the parameters. The only thing kept between
 * recompositions is the focus requester, and every user action goes out through a callback.
 */
@Composable
fun SeriesDetailScreen(
    state: SeriesDetailUiState,
    onEpisodeSelected: (SeriesEpisode) -> Unit,
    seriesName: String,
    isSeriesFavorite: Boolean,
    onToggleSeriesFavorite: () -> Unit,
    episodeFavorites: List<String>,
    onToggleEpisodeFavorite: (SeriesEpisode) -> Unit,
    episodeFavoriteKey: (SeriesEpisode) -> String,
    detail: VodDetail?,
    selectedSeason: Int?,
    onSeasonSelected: (Int) -> Unit,
    /** "staffel_folge" der zuletzt gestarteten Folge, z.B. "2_5". */
    lastOpenedEpisodeKey: String?,
    watchedKeys: Set<String>,
    watchedKeyOf: (SeriesEpisode) -> String,
) {
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so the Column is laid over this image at 75 % opacity.
        Image(
            painter = painterResource(de.mireria.iptvplayer.R.drawable.bg_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.75f,
        )
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                detail?.posterUrl?.let {
                    // The width is set before the padding, so the whole slot is 120 dp: the image
                    // gets 104 dp and a 16 dp gap follows it.
                    AsyncImage(model = it, contentDescription = null, modifier = Modifier.width(120.dp).padding(end = 16.dp))
                }
                Column {
                    Text(seriesName, style = MaterialTheme.typography.headlineSmall)
                    // For example, genre "Drama" and date "2019" show as "Drama · 2019". With both
                    // null the joined text is empty, and the line is left out.
                    listOfNotNull(detail?.genre, detail?.releaseDate).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                        Text(it, color = accentGold, style = MaterialTheme.typography.labelLarge)
                    }
                    detail?.plot?.let {
                        Text(it, color = textSecondary, maxLines = 5, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Only the label follows isSeriesFavorite; the caller flips the stored state.
                    TvKnopf(onToggleSeriesFavorite, Modifier.padding(top = 8.dp)) {
                        Text(if (isSeriesFavorite) "Favorit entfernen" else "Favorit speichern")
                    }
                }
            }
            // Idle and Loading both show a centred spinner over the remaining space.
            when (state) {
                is SeriesDetailUiState.Idle, is SeriesDetailUiState.Loading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                is SeriesDetailUiState.Error -> Column(Modifier.padding(top = 16.dp)) {
                    Text("Folgen konnten nicht geladen werden", style = MaterialTheme.typography.titleMedium)
                    // The raw message from the state appears under a fixed headline.
                    Text(state.message, color = accentOrange, style = MaterialTheme.typography.bodyMedium)
                }
                is SeriesDetailUiState.Loaded -> {
                    // distinct() keeps first-appearance order, so the chips follow the episode
                    // list rather than a sorted order: seasons [2, 2, 1] give chips 2 and 1.
                    val seasons = state.episodes.map { it.season }.distinct()
                    // Ohne Wahl: die Staffel der zuletzt gestarteten Folge, sonst die erste.
                    val season = selectedSeason?.takeIf { it in seasons }
                        ?: lastOpenedEpisodeKey?.substringBefore('_')?.toIntOrNull()?.takeIf { it in seasons }
                        ?: seasons.firstOrNull()
                    // With no episodes at all, season is null, nothing matches, and the empty text
                    // below appears with no chips.
                    val episodes = state.episodes.filter { it.season == season }
                    if (episodes.isEmpty()) {
                        Text("Keine Folgen vorhanden", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
                    }
                    // The chip equal to season is filled teal. A click only reports s, so the
                    // highlight moves only once the caller passes it back as selectedSeason.
                    FlowRow(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        seasons.forEach { s ->
                            TvKnopf({ onSeasonSelected(s) }, ruheFuellung = if (s == season) accentTeal else knopfFuellungRuhe) {
                                Text("Staffel $s")
                            }
                        }
                    }
                    // remember has no key, so the same requester survives recompositions and
                    // season changes. It is attached to one row at most.
                    val fokus = remember { FocusRequester() }
                    // Takes the last opened episode if it is in the shown season, otherwise the
                    // first episode. With key "2_5" while season 1 is shown, the first episode of
                    // season 1 gets focus. The result is null for an empty season, and then no row
                    // holds the requester.
                    val fokusKey = lastOpenedEpisodeKey?.takeIf { key -> episodes.any { "${it.season}_${it.episodeNumber}" == key } }
                        ?: episodes.firstOrNull()?.let { "${it.season}_${it.episodeNumber}" }
                    // Keyed on season, so focus is requested when the list first appears and again
                    // after each season switch, not on every recomposition.
                    LaunchedEffect(season) { fokus.requestFocusWhenReady() }
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Keys use the same "season_episode" form as lastOpenedEpisodeKey. Episode
                        // numbers must be unique within a season, because LazyColumn does not
                        // accept duplicate keys.
                        items(episodes, key = { "${it.season}_${it.episodeNumber}" }) { episode ->
                            val key = "${episode.season}_${episode.episodeNumber}"
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) gives the row all width the star button leaves, and
                                // the requester goes only to the row whose key equals fokusKey.
                                FocusableRow(
                                    onClick = { onEpisodeSelected(episode) },
                                    modifier = Modifier.weight(1f).then(if (key == fokusKey) Modifier.focusRequester(fokus) else Modifier),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Watched state uses the caller's watchedKeyOf, not the
                                        // list key built above.
                                        if (watchedKeyOf(episode) in watchedKeys) {
                                            Icon(Icons.Filled.CheckCircle, "Gesehen", Modifier.padding(end = 8.dp).size(18.dp), tint = statusGreen)
                                        }
                                        Text("E${episode.episodeNumber} · ${episode.title}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                                // A linear search of the favourites list, made for each visible
                                // row.
                                val favorit = episodeFavoriteKey(episode) in episodeFavorites
                                FocusableIconButton({ onToggleEpisodeFavorite(episode) }, Modifier.padding(start = 8.dp)) {
                                    Icon(
                                        if (favorit) Icons.Filled.Star else Icons.Outlined.StarOutline,
                                        if (favorit) "Favorit entfernen" else "Favorit speichern",
                                        tint = if (favorit) accentTeal else textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
