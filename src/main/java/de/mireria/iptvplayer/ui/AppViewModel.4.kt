/*
 * Holds app-wide state for an Android app by wrapping repositories built from the Application.
 * Write operations launch in viewModelScope and return at once, so callers never learn when they
 * finish. Load and check operations are suspend functions that the caller must run inside a
 * coroutine. Setting a parental PIN produces a recovery code, which is held in a state flow until
 * it is dismissed.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.IntroSkipRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.ResumeRepository
import de.mireria.iptvplayer.data.repository.UiSettingsRepository
import de.mireria.iptvplayer.data.repository.WatchedRepository
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each repository is built once per ViewModel and receives the Application, so it can outlive
     * individual screens.
     */
    private val repository = LineRepository(application)
    private val uiSettingsRepository = UiSettingsRepository(application)
    private val resumeRepository = ResumeRepository(application)
    private val introSkipRepository = IntroSkipRepository(application)
    private val introFingerprintStore = IntroFingerprintStore(application)
    private val watchedRepository = WatchedRepository(application)

    /** The most recently generated recovery code, or null once dismissed. */
    private val _lastRecoveryCode = MutableStateFlow<String?>(null)

    /** Keys of items marked as watched. */
    val watchedKeys: StateFlow<Set<String>> = watchedRepository.watchedKeys.stateIn(
        viewModelScope, SharingStarted.Eagerly, emptySet()
    )

    /** Set a new parental PIN. Generates, persists, and exposes a recovery code. */
    fun setParentalPin(pin: String) {
        viewModelScope.launch {
            // The pool has 32 symbols and 8 are drawn, giving 32^8 = 2^40 possible codes.
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // 32 unambiguous chars, no 0/O/1/I
            // SecureRandom is adapted to a Kotlin Random so that chars.random draws each symbol
            // from a cryptographic source.
            val random = SecureRandom().asKotlinRandom()
            val code = (1..8).map { chars.random(random) }.joinToString("")
            uiSettingsRepository.setParentalPin(pin, code)
            // The code is published only after setParentalPin has returned, so the code shown to
            // the user is one that has already been stored.
            _lastRecoveryCode.value = code
        }
    }
    fun dismissRecoveryCode() { _lastRecoveryCode.value = null }
    suspend fun checkParentalPin(input: String) = uiSettingsRepository.matchesParentalPin(input)
    /** Accepts either the PIN or the recovery code to remove the parental lock. */
    suspend fun removeParentalLock(pinOrRecovery: String): Boolean {
        // The || short-circuits, so the recovery code is compared only when the input does not
        // match the PIN.
        val valid = uiSettingsRepository.matchesParentalPin(pinOrRecovery) ||
            uiSettingsRepository.matchesRecoveryCode(pinOrRecovery)
        // On a failed match the lock is left in place and false is returned.
        if (valid) uiSettingsRepository.clearParentalPin()
        return valid
    }

    /** Saved resume position for a stream. */
    suspend fun loadResume(streamUrl: String): ResumePoint? = resumeRepository.load(streamUrl)
    fun saveResume(streamUrl: String, positionMs: Long, durationMs: Long) {
        // This is fire-and-forget: a loadResume issued right afterwards may run before the save
        // completes.
        viewModelScope.launch { resumeRepository.save(streamUrl, positionMs, durationMs) }
    }

    /** Detected intro end position for a series. */
    suspend fun loadIntroSkip(seriesId: String): Long? = introSkipRepository.load(seriesId)
    fun saveIntroSkip(seriesId: String, endMs: Long) {
        viewModelScope.launch { introSkipRepository.save(seriesId, endMs) }
    }
    fun clearIntroSkip(seriesId: String) {
        viewModelScope.launch { introSkipRepository.clear(seriesId) }
    }
    suspend fun loadIntroFingerprint(seriesId: String) = introFingerprintStore.load(seriesId)
    fun saveIntroFingerprint(seriesId: String, episodeKey: String, data: ByteArray) {
        viewModelScope.launch { introFingerprintStore.save(seriesId, episodeKey, data) }
    }

    /** Marks an item as watched. */
    fun markWatched(key: String) {
        // Any change then reaches watchedKeys through the repository flow.
        viewModelScope.launch { watchedRepository.mark(key) }
    }

}
