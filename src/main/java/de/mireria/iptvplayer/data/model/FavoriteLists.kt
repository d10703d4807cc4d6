package de.mireria.iptvplayer.data.model

/**
 * Storage keys for the favorite lists.
 */
object FavoriteLists {
    /** Storage key of the main list. */
    const val MAIN_KEY = "live"

    /**
     * extraKey indexes this list, so valid indices are 0 until EXTRA_COUNT.
     */
    val EXTRA_KEYS = listOf("second", "third", "fourth")

    val EXTRA_COUNT: Int get() = EXTRA_KEYS.size

    fun extraKey(index: Int): String = EXTRA_KEYS[index]
}
