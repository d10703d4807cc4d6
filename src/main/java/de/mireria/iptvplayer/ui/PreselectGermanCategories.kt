package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.util.isGermanCategoryName

/**
 * Wählt für den Medientyp der Line alle deutschen Kategorien aus
 * [allCategories] vor und speichert diese Auswahl.
 */
internal suspend fun AppViewModel.preselectGermanCategories(
    allCategories: List<String>,
    lineId: String,
    mediaType: String,
) {
    // toSet drops duplicate names. An empty or all-foreign list stores an empty selection.
    val deutsch = allCategories.filter { isGermanCategoryName(it) }.toSet()
    categoryFilterRepository.setSelected(lineId, mediaType, deutsch)
}
