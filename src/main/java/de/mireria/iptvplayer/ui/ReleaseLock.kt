package de.mireria.iptvplayer.ui

import de.mireria.iptvplayer.data.net.LineLockApi

/**
 * Gibt den Lock dieser Line für dieses Gerät frei.
 */
internal suspend fun AppViewModel.releaseLock(lineId: String) {
    LineLockApi.release(lineId, deviceId)
}
