package de.mireria.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.ui.AppViewModel
import de.mireria.iptvplayer.ui.screens.FavoritesListsScreen
import de.mireria.iptvplayer.ui.screens.ParentalLockSettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.favoritesListsScreenContent(
    navController: NavHostController,
    viewModel: AppViewModel,
    currentLine: MutableState<Line?>,
    extraListNames: State<List<String>>,
    extraListEnabled: State<List<Boolean>>,
    editingExtraListIndex: MutableState<Int>,
    mediaFavoritesType: MutableState<String>,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry
) {
    val line = currentLine.value
    // Keyed on line?.id so a new favorites flow is built only when the selected line changes. With
    // no line, an empty flow keeps the count at 0.
    val favIds by remember(line?.id) {
        line?.let { viewModel.favoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val extraFavIdsLists by remember(line?.id) {
        line?.let { viewModel.allExtraFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val filmFavIds by remember(line?.id) {
        line?.let { viewModel.vodFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val serienFavIds by remember(line?.id) {
        line?.let { viewModel.seriesFavoritesFor(it.id) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // These callbacks are keyed only on navController. The MutableState holders they write to are
    // captured by reference, so later values still reach them.
    val onEditMainFavorites = remember(navController) {
        { navController.navigate("favorites_edit") }
    }
    val onEditExtraList = remember(navController) {
        { index: Int ->
            editingExtraListIndex.value = index
            navController.navigate("extra_favorites_edit")
        }
    }
    val onRenameExtraList = remember(navController) {
        { index: Int ->
            editingExtraListIndex.value = index
            navController.navigate("extra_favorites_name")
        }
    }
    val onEditFilmFavorites = remember(navController) {
        {
            // Both media buttons lead to the same route, and this type string is the only thing
            // that tells the destination to show films or series, so it must be set first.
            mediaFavoritesType.value = "vod"
            navController.navigate("media_favorites_edit")
        }
    }
    val onEditSerienFavorites = remember(navController) {
        {
            mediaFavoritesType.value = "series"
            navController.navigate("media_favorites_edit")
        }
    }
    // Keyed on line, not just its id, so the callback captures the current Line object. Without a
    // line, or for any type other than 1 or 2, nothing is loaded.
    val onRequestMediaFavoritesData = remember(line, viewModel) {
        { type: Int ->
            if (line != null) {
                // 1 = films (VOD), 2 = series
                when (type) {
                    1 -> viewModel.loadVodIfNeeded(line)
                    2 -> viewModel.loadSeriesListIfNeeded(line)
                }
            }
            // Ends the lambda with Unit so its type stays (Int) -> Unit whatever the when branches
            // return.
            Unit
        }
    }
    FavoritesListsScreen(
        mainFavoritesCount = favIds.size,
        extraListNames = extraListNames.value,
        extraListCounts = extraFavIdsLists.map { it.size },
        extraListEnabled = extraListEnabled.value,
        onOpenMainFavorites = onEditMainFavorites,
        onOpenExtraFavorites = onEditExtraList,
        onRenameExtraFavorites = onRenameExtraList,
        onToggleExtraListEnabled = remember(viewModel) {
            { index: Int, enabled: Boolean -> viewModel.setExtraFavoritesListEnabled(index, enabled) }
        },
        filmFavoritenAnzahl = filmFavIds.size,
        serienFavoritenAnzahl = serienFavIds.size,
        onSortFilmFavoriten = onEditFilmFavorites,
        onSortSerienFavoriten = onEditSerienFavorites,
        onBereichGewaehlt = onRequestMediaFavoritesData
    )
}

@Composable
internal fun AnimatedContentScope.parentalLockContent(
    viewModel: AppViewModel,
    scope: CoroutineScope,
    parentalLockActive: State<Boolean>,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry
) {
    // Reading it as state makes the screen recompose when a new recovery code is issued or
    // dismissed.
    val lastRecoveryCode by viewModel.lastRecoveryCode.collectAsState()
    // The explicit type lets the lambda be passed to onVerifyPin directly. The result reaches the
    // screen through the callback, not a return value.
    val onVerifyPin: (String, (Boolean) -> Unit) -> Unit = remember(scope, viewModel) {
        { pin: String, callback: (Boolean) -> Unit -> scope.launch { removeParentalLockAndReport(callback, viewModel, pin) }; Unit }
    }
    ParentalLockSettingsScreen(
        lockActive = parentalLockActive.value,
        recoveryCode = lastRecoveryCode,
        onSetPin = remember(viewModel) { { pin: String -> viewModel.setParentalPin(pin) } },
        onRemoveLock = onVerifyPin,
        onDismissRecoveryCode = remember(viewModel) { { viewModel.dismissRecoveryCode() } }
    )
}
