package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.audio.IntroFingerprint
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore

/**
 * Vergleicht einen gespeicherten Vorspann-Fingerabdruck mit dem aktuellen.
 */
internal suspend fun matchIntro(
	previous: IntroFingerprintStore.Stored,
	current: ByteArray,
): Long? = IntroFingerprint.match(previous.data, current)
