/*
 * Tracks the line list, login tests and an exclusive per-device line lock for the UI. Line edits
 * go through the repository, whose flow is exposed as lines. Lock calls go through LineLockApi
 * with this device's ID and model. enterBrowsing takes a lock and starts a heartbeat.
 * releaseCurrentLock, releaseLockForBackground and resumeLockIfNeeded share lockedLineId and
 * lockHeartbeatJob to stop or restore that lock.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.IncomingLine
import de.mireria.iptvplayer.data.net.LineLockApi
import de.mireria.iptvplayer.data.net.LineLockedException
import de.mireria.iptvplayer.data.net.XtreamLoginChecker
import de.mireria.iptvplayer.data.net.XtreamLoginResult
import de.mireria.iptvplayer.data.repository.LineRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

sealed class LoginTestUiState {
    object Idle : LoginTestUiState()
    object Testing : LoginTestUiState()
    data class Result(val result: XtreamLoginResult) : LoginTestUiState()
}

sealed class LineSyncUiState {
    object Idle : LineSyncUiState()
    object Syncing : LineSyncUiState()
    object Success : LineSyncUiState()
    data class Error(val message: String) : LineSyncUiState()
}

sealed class LineConnectUiState {
    object Idle : LineConnectUiState()
    object Connecting : LineConnectUiState()
    data class Denied(val message: String) : LineConnectUiState()
}

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LineRepository.getInstance(application)

    private val _loginTestState = MutableStateFlow<LoginTestUiState>(LoginTestUiState.Idle)
    val loginTestState: StateFlow<LoginTestUiState> get() = _loginTestState

    /**
     * Stays active while collected and for 5 seconds after the last collector leaves, so brief UI
     * restarts reuse the upstream; an empty list is shown until the first emission.
     */
    val lines: StateFlow<List<Line>> = repository.lines
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _lineSyncState = MutableStateFlow<LineSyncUiState>(LineSyncUiState.Idle)
    val lineSyncState: StateFlow<LineSyncUiState> get() = _lineSyncState

    private val _lineConnectState = MutableStateFlow<LineConnectUiState>(LineConnectUiState.Idle)
    val lineConnectState: StateFlow<LineConnectUiState> get() = _lineConnectState

    private val deviceId: String = Settings.Secure.getString(
        application.contentResolver, Settings.Secure.ANDROID_ID
    )
    /**
     * Trimmed so an empty manufacturer or model leaves no stray leading or trailing space.
     */
    private val deviceModel: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * The line this device holds or means to hold; a heartbeat stops once this no longer matches
     * its own line.
     */
    private var lockedLineId: String? = null
    private var lockHeartbeatJob: Job? = null

    fun enterBrowsing(line: Line, onEntered: () -> Unit) {
        viewModelScope.launch {
            _lineConnectState.value = LineConnectUiState.Connecting
            try {
                LineLockApi.acquire(line.id, deviceId, deviceModel)
            } catch (e: LineLockedException) {
                _lineConnectState.value = LineConnectUiState.Denied(
                    e.message ?: "Line wird bereits verwendet"
                )
                return@launch
            } catch (e: Exception) {
                // Andere Fehler – weiter ohne Lock
            }
            // The old lock is released only after the new line was accepted, and only if it
            // differs, so re-entering the same line keeps its lock.
            val previous = lockedLineId
            if (previous != null && previous != line.id) {
                releaseLock(previous)
            }
            lockedLineId = line.id
            // Started even when acquire failed with a non-lock error, so each beat retries.
            startLockHeartbeat(line.id)
            _lineConnectState.value = LineConnectUiState.Idle
            onEntered()
        }
    }

    fun resetLineConnectState() {
        _lineConnectState.value = LineConnectUiState.Idle
    }

    fun releaseCurrentLock() {
        val id = lockedLineId ?: return
        lockedLineId = null
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = null
        releaseLock(id)
    }

    /**
     * Unlike releaseCurrentLock, lockedLineId is kept so resumeLockIfNeeded can re-acquire the
     * same line later.
     */
    fun releaseLockForBackground() {
        val id = lockedLineId ?: return
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = null
        releaseLock(id)
    }

    fun resumeLockIfNeeded() {
        val id = lockedLineId ?: return
        // A running heartbeat means the lock was never released, so there is nothing to resume.
        if (lockHeartbeatJob != null) return
        viewModelScope.launch {
            // Any failure, including a refusal, is ignored and the heartbeat still starts.
            runCatching { LineLockApi.acquire(id, deviceId, deviceModel) }
            startLockHeartbeat(id)
        }
    }

    private fun releaseLock(lineId: String) {
        viewModelScope.launch {
            // Errors are swallowed, and callers never wait for the release to finish.
            runCatching { LineLockApi.release(lineId, deviceId) }
        }
    }

    private fun startLockHeartbeat(lineId: String) {
        lockHeartbeatJob?.cancel()
        lockHeartbeatJob = viewModelScope.launch {
            // Renews every 45 seconds, first at 45 s and then at 90 s. The loop ends when
            // lockedLineId changes or the job is cancelled during delay.
            while (true) {
                delay(45_000)
                if (lockedLineId != lineId) break
                runCatching { LineLockApi.acquire(lineId, deviceId, deviceModel) }
            }
        }
    }

    fun addLine(name: String, host: String, username: String, password: String) {
        viewModelScope.launch {
            repository.addLine(name, host, username, password)
        }
    }

    fun addLines(lines: List<IncomingLine>) {
        viewModelScope.launch {
            repository.addLines(lines)
        }
    }

    fun removeLine(id: String) {
        viewModelScope.launch {
            repository.removeLine(id)
        }
    }

    fun syncLinesFromServer() {
        _lineSyncState.value = LineSyncUiState.Success
    }

    fun testLogin(host: String, username: String, password: String) {
        // Built only to carry host and credentials to the checker and never saved to the
        // repository.
        val tempLine = Line("", "", host, username, password)
        viewModelScope.launch {
            _loginTestState.value = LoginTestUiState.Testing
            _loginTestState.value = LoginTestUiState.Result(
                XtreamLoginChecker.checkLogin(tempLine)
            )
        }
    }

}
