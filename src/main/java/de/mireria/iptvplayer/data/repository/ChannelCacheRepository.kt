package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.mireria.iptvplayer.data.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.channelCacheDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "channel_cache",
)

/**
 * Persistently caches the parsed channel list per line id.
 */
class ChannelCacheRepository(private val context: Context) {

    // Unknown keys are ignored so cached JSON holding fields Channel no longer has still decodes.
    private val json = Json { ignoreUnknownKeys = true }

    /** Cached channel list for [lineId]; null when nothing is cached or it cannot be decoded. */
    fun channelsFor(lineId: String): Flow<List<Channel>?> =
        context.channelCacheDataStore.data.map { prefs ->
            prefs[key(lineId)]?.let { raw ->
                runCatching { json.decodeFromString<List<Channel>>(raw) }.getOrNull()
            }
        }

    /** Replaces the cached reduced channel list for [lineId]. */
    suspend fun save(lineId: String, channels: List<Channel>) {
        // Only this line id's key is written; other lines' cached lists are left untouched.
        context.channelCacheDataStore.edit { prefs ->
            prefs[key(lineId)] = json.encodeToString(channels)
        }
    }

    // One JSON string value per line id.
    private fun key(lineId: String) = stringPreferencesKey("channels_$lineId")
}
