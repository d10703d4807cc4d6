/*
 * Holds app-level state for the UI and builds its own store and repositories from the application
 * context. Category-filter actions are forwarded to a repository in viewModelScope coroutines. The
 * update flow is a state machine in one MutableStateFlow: a check ends in up-to-date, available or
 * error, and a download reports progress, then ready-to-install or error. The UI then marks the
 * install as started or resets the state to idle.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.ApkDownloader
import de.mireria.iptvplayer.data.net.UpdateChecker
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.CategoryFilterRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import de.mireria.iptvplayer.data.store.LineStore
import de.mireria.iptvplayer.util.istNeuereVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val store = LineStore(context)
    private val repository = LineRepository(store)
    private val categoryFilterRepository = CategoryFilterRepository(store)
    /**
     * The resolver may return null; orEmpty turns that into a non-null string for the update
     * check.
     */
    private val deviceId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ).orEmpty()

    fun clearCategoryFilter(lineId: String, mediaType: String) {
        viewModelScope.launch { categoryFilterRepository.clear(lineId, mediaType) }
    }

    fun preselectGermanCategories(lineId: String, mediaType: String, allCategories: List<String>) {
        viewModelScope.launch { categoryFilterRepository.preselectGerman(lineId, mediaType, allCategories) }
    }

    // App-Update
    private val _updateState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)

    fun checkForUpdate() {
        viewModelScope.launch {
            _updateState.value = UpdateUiState.Checking
            _updateState.value = try {
                // The same hard-coded version label is sent to the server and compared below, so
                // both must be changed together.
                val meta = UpdateChecker.fetchLatestMeta("3.71.21-solo", deviceId)
                // Order matters: a missing APK and a blank label are caught before the comparison,
                // so only a strictly newer label yields Available.
                when {
                    meta == null -> UpdateUiState.Error("Auf dem Update-Server liegt noch keine APK.")
                    meta.versionLabel.isBlank() -> UpdateUiState.Error("Die hochgeladene APK hat keine Versionsbezeichnung.")
                    !istNeuereVersion(meta.versionLabel, "3.71.21-solo") -> UpdateUiState.UpToDate
                    else -> UpdateUiState.Available(meta.versionLabel)
                }
            } catch (e: Exception) {
                UpdateUiState.Error(e.message ?: "Update-Server nicht erreichbar")
            }
        }
    }

    fun downloadUpdate() {
        viewModelScope.launch {
            // Every download targets this same path in the cache directory.
            val ziel = File(getApplication<Application>().cacheDir, "update.apk")
            _updateState.value = UpdateUiState.Downloading(0f)
            _updateState.value = try {
                // The callback posts intermediate progress states; once download returns, the
                // outer assignment replaces the last one with ReadyToInstall.
                val datei = ApkDownloader.download(ziel) { fortschritt ->
                    _updateState.value = UpdateUiState.Downloading(fortschritt)
                }
                UpdateUiState.ReadyToInstall(datei)
            } catch (e: Exception) {
                UpdateUiState.Error(e.message ?: "Download fehlgeschlagen")
            }
        }
    }

    /**
     * Runs synchronously without a coroutine, so the UI sees the change at once.
     */
    fun resetUpdateState() {
        _updateState.value = UpdateUiState.Idle
    }

    fun markInstallStarted(file: File) {
        _updateState.value = UpdateUiState.InstallStarted(file)
    }

    /**
     * Per-line EPG holder: the concurrent collections let several coroutines store programme lists
     * and record requested keys at the same time.
     */
    private class EpgEinzeln(
        val line: Line,
        val schreiber: EpgDescriptionStore.Schreiber,
    ) {
        val programme = ConcurrentHashMap<String, List<EpgProgram>>()
        val angefragt: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
