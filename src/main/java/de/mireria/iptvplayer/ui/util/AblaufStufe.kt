package de.mireria.iptvplayer.ui.util

/** Dringlichkeit einer Ablauf-Zeile. */
enum class AblaufStufe {
    /**
     * The stages rise in urgency in declaration order.
     */
    Ruhig,
    Bald,
    Vorbei,
}
