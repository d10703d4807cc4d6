/*
 * Holds the UI state for one selected line as state flows and fills it from a local channel cache,
 * the server and a programme guide. loadChannels is the entry point: it resets every dependent
 * state, shows cached channels, refreshes them from the server, starts the guide load and starts a
 * repeating watcher that refreshes the guide at most once an hour. A separate per-channel guide
 * mode is started by epgEinzelnStarten and ended by epgEinzelnBeenden. While that mode is active,
 * epgFuerSender fetches short guides for the given channels and epgEinzelnZeigen publishes merged
 * snapshots. All guide updates go through setzeEpg.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.XtreamLiveFetcher
import de.mireria.iptvplayer.data.parser.EpgCache
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.ChannelCacheRepository
import de.mireria.iptvplayer.data.repository.LineRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: LineRepository
    private val channelCacheRepository: ChannelCacheRepository

    private val _channelsState = MutableStateFlow<ChannelsUiState>(ChannelsUiState.Loading)
    private val _epgState = MutableStateFlow<EpgUiState>(EpgUiState.Idle)
    private val _loginTestState = MutableStateFlow<LoginTestUiState>(LoginTestUiState.Idle)
    private val _vodState = MutableStateFlow<VodUiState>(VodUiState.Idle)
    private val _seriesState = MutableStateFlow<SeriesUiState>(SeriesUiState.Idle)
    private val _seriesDetailState = MutableStateFlow<SeriesDetailUiState>(SeriesDetailUiState.Idle)

    /**
     * The watcher checks this job so that a refresh never starts while a guide load is still
     * active.
     */
    private var epgLadeJob: Job? = null

    /**
     * Both filters are reset to null on every loadChannels call, so nothing loaded for the
     * previous line carries over.
     */
    private var seriesLoadedFilter: Set<String>? = null

    private var vodLoadedFilter: Set<String>? = null

    /**
     * Volatile so that reads in epgFuerSender and epgEinzelnZeigen see the latest assignment.
     * epgEinzelnZeigen compares the identity of this object to discard results from a replaced or
     * ended run.
     */
    @Volatile
    private var epgEinzeln: EpgEinzeln? = null
    private var epgEinzelnJob: Job? = null
    /**
     * The watcher passes this value to EpgCache.brauchtNeu together with the loaded data.
     */
    private var epgGeladenAm: Long = 0

    /** Letzter EPG-Abrufversuch, um die Nachprüfung im Hintergrund zu drosseln. */
    private var epgAbrufVersuchAm: Long = 0

    private var epgWachJob: Job? = null

    private val _epgEinzelnAktiv = MutableStateFlow(false)

    /** Ob gerade die Einzelsender-Daten gelten. */
    val epgEinzelnAktiv: StateFlow<Boolean> = _epgEinzelnAktiv.asStateFlow()

    fun resetLoginTest() {
        _loginTestState.value = LoginTestUiState.Idle
    }

    fun loadChannels(line: Line) {
        // Saving the last line id runs in its own coroutine, so it does not delay the resets
        // below.
        viewModelScope.launch { repository.setLastLineId(line.id) }
        setzeEpg(EpgUiState.Idle)
        _vodState.value = VodUiState.Idle
        _seriesState.value = SeriesUiState.Idle
        _seriesDetailState.value = SeriesDetailUiState.Idle
        vodLoadedFilter = null
        seriesLoadedFilter = null

        viewModelScope.launch {
            // Gecachte Kanalliste zuerst anzeigen (falls vorhanden) ...
            val cached = channelCacheRepository.channelsFor(line.id).first()
            _channelsState.value = if (cached != null)
                ChannelsUiState.Loaded(cached)
            else
                ChannelsUiState.Loading
            // ... und danach vom Server aktualisieren.
            try {
                val channels = XtreamLiveFetcher.fetchLiveChannels(line)
                _channelsState.value = ChannelsUiState.Loaded(channels)
                channelCacheRepository.save(line.id, channels)
            } catch (e: Exception) {
                // Nur als Fehler zeigen, wenn gar nichts im Cache war.
                if (cached == null) {
                    _channelsState.value = ChannelsUiState.Error(
                        e.message ?: "Unbekannter Fehler beim Laden der Kanäle"
                    )
                }
            } catch (e: OutOfMemoryError) {
                // Zu wenig Speicher: Fehlermeldung statt Absturz zeigen
                // (gecachte Liste bleibt nutzbar).
                if (cached == null) {
                    _channelsState.value = ChannelsUiState.Error(
                        "Zu wenig Speicher, um die Kanalliste zu laden"
                    )
                }
            }
        }

        // Programmübersicht laden, zuerst aus dem Zwischenspeicher.
        epgLaden(line, zwischenspeicherZuerst = true)

        // Programmübersicht frisch halten: alle 15 Minuten prüfen und bei Bedarf still neu
        // laden, aber höchstens einen Abrufversuch pro Stunde.
        epgWachJob?.cancel()
        // The previous watcher is cancelled first, so only one watcher runs, tied to the most
        // recent line.
        epgWachJob = viewModelScope.launch {
            while (true) {
                // 15 * 60_000 is 900,000 ms between checks.
                delay(15 * 60_000L)
                // A tick is skipped while the guide is not in the Loaded state.
                val aktuell = _epgState.value as? EpgUiState.Loaded ?: continue
                val laeuft = epgLadeJob?.isActive == true
                val brachliegendAbgebrochen =
                    System.currentTimeMillis() - epgAbrufVersuchAm < 60 * 60_000L
                if (!laeuft && !brachliegendAbgebrochen && EpgCache.brauchtNeu(aktuell.byChannel, epgGeladenAm)) {
                    epgLaden(line, zwischenspeicherZuerst = false)
                }
            }
        }
    }

    private fun epgEinzelnStarten(line: Line) {
        val ordner = EpgDescriptionStore.ordner(getApplication<Application>().filesDir)
        val kennung = EpgCache.neueKennung(line.id) + "_einzeln"
        // Übrig gebliebene Einzelsender-Dateien früherer Abrufe entfernen
        ordner.listFiles()?.filter { it.name.endsWith("_einzeln.bin") }?.forEach { it.delete() }
        // The writer is created after the cleanup, so the cleanup removes only files from earlier
        // runs.
        val neu = EpgEinzeln(line, EpgDescriptionStore.schreiber(ordner, kennung))
        epgEinzeln = neu
        // The mode starts with an empty programme map and is filled per channel by epgFuerSender.
        setzeEpg(EpgUiState.Loaded(emptyMap(), neu.schreiber.lesbar()))
        _epgEinzelnAktiv.value = true
    }

    private fun epgEinzelnBeenden() {
        epgEinzelnJob?.cancel()
        // Ein Fehler beim Abschließen des Schreibers darf das Beenden nicht verhindern
        epgEinzeln?.schreiber?.let { runCatching { it.fertig() } }
        epgEinzeln = null
        _epgEinzelnAktiv.value = false
    }

    fun epgFuerSender(channels: List<Channel>) {
        // Returns at once when per-channel mode is not active.
        val e = epgEinzeln ?: return
        // Sender, deren Programm noch fehlt und noch nicht angefragt wurde
        val offen = channels.asSequence()
            .filter {
                // A channel qualifies only if it has both ids and was neither fetched nor
                // requested. distinctBy keeps the first channel per tvgId, and take(200) caps one
                // batch.
                it.streamId != null && it.tvgId != null && !e.programme.containsKey(it.tvgId) &&
                    !e.angefragt.contains(it.streamId)
            }
            .distinctBy { it.tvgId }
            .take(200)
            .toList()
        // Returning here leaves any running batch untouched.
        if (offen.isEmpty()) return
        // The previous batch is cancelled. Ids it already requested stay in angefragt.
        epgEinzelnJob?.cancel()
        epgEinzelnJob = viewModelScope.launch {
            // Höchstens vier Abrufe gleichzeitig
            val takt = Semaphore(4)
            var gezeigt = 0L
            // coroutineScope waits for every child fetch before the final display at the end.
            coroutineScope {
                for (channel in offen) {
                    val streamId = channel.streamId ?: continue
                    val tvgId = channel.tvgId ?: continue
                    launch {
                        takt.withPermit {
                            // The id is marked before the fetch, so later calls never request this
                            // channel again, even if this fetch fails.
                            e.angefragt.add(streamId)
                            // A failed fetch yields null and skips storing, but the display below
                            // still runs.
                            val sendungen = runCatching {
                                XtreamLiveFetcher.fetchShortEpg(e.line, streamId)
                            }.getOrNull() ?: return@withPermit
                            e.programme[tvgId] = sendungen
                        }
                        gezeigt = System.currentTimeMillis()
                        // Publishing after each finished fetch makes results appear one channel at
                        // a time.
                        epgEinzelnZeigen(e)
                    }
                }
            }
            epgEinzelnZeigen(e)
        }
    }

    private fun epgEinzelnZeigen(e: EpgEinzeln) {
        // Nur anzeigen, solange dieser Einzelsender-Abruf noch gilt
        if (epgEinzeln !== e) return
        // The HashMap copy gives the state a snapshot that later writes to e.programme do not
        // change.
        setzeEpg(EpgUiState.Loaded(HashMap(e.programme), e.schreiber.lesbar()))
    }
}
