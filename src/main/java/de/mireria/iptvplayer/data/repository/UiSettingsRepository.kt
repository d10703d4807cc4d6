package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.mireria.iptvplayer.data.audio.TonVersatzProcessor
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Erweiterung für den [Context] zur Bereitstellung des DataStore für UI-Einstellungen.
 *
 * One DataStore per process for this file name; this delegate must stay the only one declaring
 * "ui_settings".
 */
private val Context.uiSettingsDataStore by preferencesDataStore("ui_settings")

class UiSettingsRepository(
    private val context: Context,
) {
    private val rowFocusScaleKey = intPreferencesKey("row_focus_scale_percent")
    val rowFocusScalePercent: Flow<Int> =
        context.uiSettingsDataStore.data.map {
            // Values are clamped on read as well as on write, so an out-of-range stored value
            // still yields 1..25; e.g. 40 reads as 25.
            it[rowFocusScaleKey]?.coerceIn(MIN_ROW_FOCUS_SCALE_PERCENT, MAX_ROW_FOCUS_SCALE_PERCENT)
                ?: DEFAULT_ROW_FOCUS_SCALE_PERCENT
        }

    suspend fun setRowFocusScalePercent(value: Int) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[rowFocusScaleKey] = value.coerceIn(MIN_ROW_FOCUS_SCALE_PERCENT, MAX_ROW_FOCUS_SCALE_PERCENT)
        }
    }

    /** Namen der zusätzlichen Favoritenlisten. Index 0 heißt per
     * Voreinstellung "Bundesliga". */
    private fun extraListNameKey(index: Int) =
        stringPreferencesKey(if (index == 0) "second_favorites_list_name" else "favorites_list_name_$index")

    fun extraFavoritesListName(index: Int): Flow<String> =
        context.uiSettingsDataStore.data.map {
            // Index 0 uses its own key name while other indices use favorites_list_name_N;
            // changing either would orphan names already stored.
            it[extraListNameKey(index)] ?: defaultExtraListName(index)
        }

    suspend fun setExtraFavoritesListName(index: Int, value: String) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[extraListNameKey(index)] = value.ifBlank { defaultExtraListName(index) }
        }
    }

    /** Aktivierung je zusätzlicher Favoritenliste; ohne gespeicherten Wert ist nur die erste an. */
    private fun extraListEnabledKey(index: Int) =
        booleanPreferencesKey("favorites_list_enabled_$index")

    fun extraFavoritesListEnabled(index: Int): Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[extraListEnabledKey(index)] ?: (index == 0) }

    suspend fun setExtraFavoritesListEnabled(index: Int, enabled: Boolean) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[extraListEnabledKey(index)] = enabled
        }
    }

    // --- Sortierung pro Medientyp ---
    private fun sortModeKey(mediaType: String) = stringPreferencesKey("sort_mode_$mediaType")

    fun sortMode(mediaType: String): Flow<String> =
        context.uiSettingsDataStore.data.map { it[sortModeKey(mediaType)] ?: "source" }

    suspend fun setSortMode(mediaType: String, value: String) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[sortModeKey(mediaType)] = value
        }
    }

    // --- Eltern-PIN ---
    private val parentalPinHashKey = stringPreferencesKey("parental_pin_hash")
    private val parentalRecoveryHashKey = stringPreferencesKey("parental_recovery_hash")
    val parentalPinHash: Flow<String?> =
        context.uiSettingsDataStore.data.map { it[parentalPinHashKey] }

    suspend fun setParentalPin(pin: String, recoveryCode: String) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[parentalPinHashKey] = hashPin(pin)
            // Both hashes are written in one edit, so readers never see a new PIN with an old
            // recovery code.
            preferences[parentalRecoveryHashKey] = hashPin(recoveryCode)
        }
    }

    suspend fun matchesParentalPin(input: String): Boolean {
        val stored = context.uiSettingsDataStore.data.map { it[parentalPinHashKey] }.first()
        // A missing hash yields false, so with no PIN set every input is rejected rather than
        // accepted.
        return stored != null && stored == hashPin(input)
    }

    suspend fun matchesRecoveryCode(input: String): Boolean {
        val stored = context.uiSettingsDataStore.data.map { it[parentalRecoveryHashKey] }.first()
        // Führende/abschließende Leerzeichen sowie Groß-/Kleinschreibung ignorieren.
        val normalized = input.trim().uppercase(Locale.ROOT)
        // The stored recovery hash must come from the same trim-and-uppercase form, or a correct
        // code never matches; setParentalPin hashes recoveryCode as given, so callers must pass it
        // already normalized.
        return stored != null && stored == hashPin(normalized)
    }

    suspend fun clearParentalPin() {
        context.uiSettingsDataStore.edit { preferences ->
            preferences.remove(parentalPinHashKey)
            // Both keys are removed together so no recovery code outlives its PIN.
            preferences.remove(parentalRecoveryHashKey)
        }
    }

    private fun hashPin(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so a SHA-256 hash is always a 64-character
        // string; toByteArray uses UTF-8.
        return digest.digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // --- Schnell-Zap ---
    private val fastZapKey = booleanPreferencesKey("fast_zap")
    val fastZap: Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[fastZapKey] ?: false }

    suspend fun setFastZap(value: Boolean) {
        context.uiSettingsDataStore.edit { preferences -> preferences[fastZapKey] = value }
    }

    // --- Player-Lautstärke (0..100) ---
    private val playerVolumePercentKey = intPreferencesKey("player_volume_percent")
    val playerVolumePercent: Flow<Int> =
        context.uiSettingsDataStore.data.map {
            it[playerVolumePercentKey]?.coerceIn(0, 100) ?: DEFAULT_PLAYER_VOLUME_PERCENT
        }

    suspend fun setPlayerVolumePercent(value: Int) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[playerVolumePercentKey] = value.coerceIn(0, 100)
        }
    }

    // --- Vorspann-Erkennung ---
    private val vorspannErkennungKey = booleanPreferencesKey("intro_detection")
    // A missing key, for example on first start before anything was saved, counts as false
    // rather than ending the flow.
    // Emits once per upstream Preferences value, even when only some other key changed. No
    // duplicates are filtered here.
    val vorspannErkennung: Flow<Boolean> =
        context.uiSettingsDataStore.data.map { it[vorspannErkennungKey] ?: false }

    suspend fun setVorspannErkennung(value: Boolean) {
        context.uiSettingsDataStore.edit { preferences -> preferences[vorspannErkennungKey] = value }
    }

    // --- Ton-Versatz (in Millisekunden, -500..500) ---
    private val tonVersatzMsKey = intPreferencesKey("ton_versatz_ms")
    // An unset key yields 0, so an audio offset that was never saved behaves like no offset at
    // all. Any stored Int, negative ones included, passes through unchanged.
    // Repeats the offset for every Preferences update, including updates that left it
    // unchanged.
    val tonVersatzMs: Flow<Int> =
        context.uiSettingsDataStore.data.map { it[tonVersatzMsKey] ?: 0 }

    suspend fun setTonVersatzMs(value: Int) {
        context.uiSettingsDataStore.edit { preferences ->
            preferences[tonVersatzMsKey] = value.coerceIn(TonVersatzProcessor.MIN_VERSATZ_MS, TonVersatzProcessor.MAX_VERSATZ_MS)
        }
    }

    // --- Kino-Raum (Name und Code) ---
    private val roomNameKey = stringPreferencesKey("cinema_room_name")
    private val roomCodeKey = stringPreferencesKey("cinema_room_code")
    // A missing key becomes an empty string. Downstream therefore cannot tell "never set"
    // apart from a name deliberately saved as empty.
    // Emits on every Preferences update, even when the name stayed the same.
    val roomName: Flow<String> = context.uiSettingsDataStore.data.map { it[roomNameKey].orEmpty() }
    // A missing key becomes an empty string. An unset code cannot be told apart from one saved
    // as empty.
    // Emits on every Preferences update, even when the code stayed the same.
    val roomCode: Flow<String> = context.uiSettingsDataStore.data.map { it[roomCodeKey].orEmpty() }

    suspend fun setRoomName(value: String) {
        // Names are trimmed and cut to 40 characters; a name of only spaces is stored as an empty
        // string.
        context.uiSettingsDataStore.edit { preferences -> preferences[roomNameKey] = value.trim().take(40) }
    }

    suspend fun setRoomCode(value: String) {
        // Codes are trimmed and cut to 64 characters; roomCode reads an unset value as "".
        context.uiSettingsDataStore.edit { preferences -> preferences[roomCodeKey] = value.trim().take(64) }
    }

    companion object {
        const val MIN_ROW_FOCUS_SCALE_PERCENT = 1
        const val MAX_ROW_FOCUS_SCALE_PERCENT = 25
        const val DEFAULT_ROW_FOCUS_SCALE_PERCENT = 3
        // Standardname der ersten zusätzlichen Liste.
        const val DEFAULT_SECOND_FAVORITES_LIST_NAME = "Bundesliga"
        const val DEFAULT_PLAYER_VOLUME_PERCENT = 100

        /**
         * Index 0 gets the fixed default, other indices are numbered one higher for display, e.g.
         * index 1 becomes "Liste 2".
         */
        fun defaultExtraListName(index: Int): String =
            if (index == 0) DEFAULT_SECOND_FAVORITES_LIST_NAME else "Liste ${index + 1}"
    }
}
