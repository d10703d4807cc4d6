package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.VodItem

class ItemContentTypeLambda(
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
