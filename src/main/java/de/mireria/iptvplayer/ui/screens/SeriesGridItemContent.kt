/*
 * Composes one poster tile of a lazy series grid for a given index: it works out the favorite and
 * started flags, attaches focus requesters, and builds the focus, select and optional remove
 * callbacks before calling SeriesPosterTile. The callbacks are cached in the composer's remembered
 * slots and rebuilt only when what they capture changes. Shared MutableStates link the tiles:
 * focusing one writes previewedSeries, and removing one sets nachLoeschenId, so the chosen
 * neighbor attaches nachLoeschenFokus on the next composition.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import de.mireria.iptvplayer.data.model.SeriesItem

/**
 * Every field is the same for all tiles of one grid; only scope and index vary per call.
 */
private class SeriesGridItemContent(
    private val items: List<SeriesItem>,
    private val favorites: List<String?>,
    private val startedSeriesIds: Set<String?>,
    private val nachLoeschenFokus: FocusRequester,
    private val lastSelectedId: String?,
    private val restoreFocusRequester: FocusRequester,
    private val topFocusRequester: FocusRequester,
    private val onSeriesSelected: (SeriesItem) -> Unit,
    private val onRemoveFromRecent: ((SeriesItem) -> Unit)?,
    private val nachLoeschenId: MutableState<String?>,
    private val previewedSeries: MutableState<SeriesItem?>,
    private val visible: State<List<SeriesItem>>,
    private val geloeschteId: MutableState<String?>,
    private val feedback: MutableState<String?>,
) : (LazyGridItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C498@21519L26:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Unless the caller already reported scope in bits 0x6, ask the composer and mark 0x4 for
        // changed or 0x2 for unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // The same for index in bits 0x30: 0x20 means changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skipping needs dirty masked with 0x93 to equal 0x92, which includes both unchanged marks
        // 0x2 and 0x10; the tile then keeps its last output.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1229287273, dirty, -1, "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)")
            }
            val item = items[index]
            // Keeps only the scope and index bits, so the 0x380 bits tested for the item below are
            // always zero.
            val itemChanged = dirty and 0xe or (dirty and 0x70)
            composer.startReplaceGroup(-1297829206)
            sourceInformation(composer, "C*395@21585L52,396@21689L28,362@19383L3021:SeriesListScreen.kt#gqdm84")
            // Membership is by seriesId; favorites is a List, so this is a linear scan per tile.
            val istFavorit = favorites.contains(item.seriesId)
            val hatBegonnen = startedSeriesIds.contains(item.seriesId)
            // Up to three requesters can stack: the first tile whose id is also lastSelectedId
            // carries both restoreFocusRequester and topFocusRequester.
            val fokusModifier = Modifier.then(
                if (item.seriesId == nachLoeschenId.value) Modifier.focusRequester(
                    nachLoeschenFokus
                ) else Modifier
            ).then(
                if (item.seriesId == lastSelectedId) Modifier.focusRequester(
                    restoreFocusRequester
                ) else Modifier
            ).then(if (index == 0) Modifier.focusRequester(topFocusRequester) else Modifier)
            sourceInformationMarkerStart(composer, -734532082, "CC(remember):SeriesListScreen.kt#9igjgp")
            // With the 0x380 bits zero, 0x180 > 0x100 holds and the 0x100 test fails, so this
            // reduces to composer.changed(item).
            val focusInvalid = itemChanged and 0x380 xor 0x180 > 0x100 && composer.changed(item) || itemChanged and 0x180 == 0x100
            var focusRemembered = composer.rememberedValue()
            if (focusInvalid || focusRemembered === Composer.Companion.Empty) {
                focusRemembered = PreviewOnFocus(item, previewedSeries)
                composer.updateRememberedValue(focusRemembered)
            }
            val onFocus = focusRemembered as (Boolean) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -734528778, "CC(remember):SeriesListScreen.kt#9igjgp")
            // Boolean or does not short-circuit, so composer.changed(onSeriesSelected) runs on
            // every composition, even when the item test is already true.
            val selectInvalid = composer.changed(onSeriesSelected) or (itemChanged and 0x380 xor 0x180 > 0x100 && composer.changed(item) || itemChanged and 0x180 == 0x100)
            var selectRemembered = composer.rememberedValue()
            if (selectInvalid || selectRemembered === Composer.Companion.Empty) {
                selectRemembered = SelectSeriesAction(onSeriesSelected, item)
                composer.updateRememberedValue(selectRemembered)
            }
            val onSelect = selectRemembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Separate replace-group keys keep the branches apart, so the remembered remove action
            // lives only in the non-null branch; without onRemoveFromRecent the tile gets null.
            val onRemove = if (onRemoveFromRecent == null) {
                composer.startReplaceGroup(-1295438488)
                composer.endReplaceGroup()
                null
            } else {
                composer.startReplaceGroup(-1295438487)
                sourceInformation(composer, "*398@21850L473")
                val remove: (SeriesItem) -> Unit = onRemoveFromRecent
                sourceInformationMarkerStart(composer, 502086715, "CC(remember):SeriesListScreen.kt#9igjgp")
                // The index term is true when index carries 0x20 and false with 0x10 alone. For
                // example, when an earlier tile is removed, this item moves to a new index and
                // gets a new action, since the action uses its index to pick the next focus.
                val removeInvalid = composer.changed(visible) or (itemChanged and 0x70 xor 0x30 > 0x20 && composer.changed(index) || itemChanged and 0x30 == 0x20) or (itemChanged and 0x380 xor 0x180 > 0x100 && composer.changed(item) || itemChanged and 0x180 == 0x100) or composer.changed(remove)
                var removeRemembered = composer.rememberedValue()
                if (removeInvalid || removeRemembered === Composer.Companion.Empty) {
                    removeRemembered = RemoveFromRecentAction(index, item, remove, visible, nachLoeschenId, geloeschteId, feedback)
                    composer.updateRememberedValue(removeRemembered)
                }
                val action = removeRemembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
                action
            }
            // itemChanged shr 0x6 and 0xe is 0 here, because itemChanged holds no bits above 0x70.
            SeriesPosterTile(item, istFavorit, hatBegonnen, fokusModifier, onFocus, onSelect, onRemove, composer, itemChanged shr 0x6 and 0xe, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
