/*
 * Adapts the toggle callback to a Boolean change handler for one category name.
 */
package de.mireria.iptvplayer.ui.screens

/**
 * Ignora el valor recibido y delega en [onToggleCategoryFilter].
 */
internal class CategoryFilterToggle(
    private val onToggleCategoryFilter: (String) -> Unit,
    private val name: String,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The checked value is ignored, so each change just flips this category's filter.
        onToggleCategoryFilter(name)
    }
}
