/*
 * Sends a category tap one of two ways, based on the edit-mode flag captured when the object is
 * built.
 */
package de.mireria.iptvplayer.ui.screens

/**
 * Al pulsar una categoría: en modo edición alterna su filtro,
 * si no, la selecciona.
 */
internal class CategorySelectionAction(
    private val editMode: Boolean,
    private val onToggleCategoryFilter: (String) -> Unit,
    private val name: String,
    private val onCategorySelected: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // editMode is a val, so a new instance is needed once the mode changes.
        if (editMode) onToggleCategoryFilter(name) else onCategorySelected(name)
    }
}
