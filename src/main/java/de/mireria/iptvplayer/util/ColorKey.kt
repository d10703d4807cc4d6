package de.mireria.iptvplayer.util

/**
 * Die vier farbigen Fernbedienungstasten (Rot/Grün/Gelb/Blau).
 */
enum class ColorKey { Red, Green, Yellow, Blue }
