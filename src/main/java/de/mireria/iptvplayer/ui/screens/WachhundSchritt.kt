package de.mireria.iptvplayer.ui.screens

/** Was ein Takt an Bilanz zieht und was daraus folgt. */
internal data class WachhundSchritt(
    val stand: WachhundStand,
    val taten: List<WachhundTat> = emptyList(),
)
