package de.mireria.iptvplayer.ui.screens

/**
 * Momentaufnahme der Speicherwerte, alle Angaben in MB.
 *
 *  - [maxMb]/[belegtMb]: Obergrenze und belegter Speicher.
 *  - [cacheMb]/[cacheMaxMb]: belegter Cache und seine Obergrenze.
 *  - [pufferJetztMb]: was der Puffer gerade hält.
 *  - [pufferVergebenMb]: was für den Puffer vergeben ist.
 */
private data class Messwerte(
    val maxMb: Int,
    val belegtMb: Int,
    val klasseMb: Int,
    val cacheMb: Int,
    val cacheMaxMb: Int,
    val pufferJetztMb: Int,
    val pufferVergebenMb: Int,
)
