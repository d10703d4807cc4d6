/*
 * Keeps the program guide (EPG) and the movie (VOD) catalog for one line as state flows, each
 * loaded by at most one coroutine job in viewModelScope. Both loaders show a saved copy first when
 * they can, then fetch from the network only if that copy is missing or too old. A failed fetch
 * never replaces data that is already on screen. Each loader keeps its own timestamps or filter so
 * that later calls can tell whether the shown data is still current.
 */
package de.mireria.iptvplayer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.net.EpgFetcher
import de.mireria.iptvplayer.data.net.XtreamUrls
import de.mireria.iptvplayer.data.net.XtreamVodFetcher
import de.mireria.iptvplayer.data.parser.EpgCache
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.CatalogCacheRepository
import de.mireria.iptvplayer.util.MemoryBudget
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _epgState = MutableStateFlow<EpgUiState>(EpgUiState.Idle)
    /**
     * Set when a saved guide is shown and again after a successful fetch, whereas
     * epgAbrufVersuchAm records the start of every network attempt, including failed ones.
     */
    private var epgGeladenAm = 0L
    private var epgAbrufVersuchAm = 0L
    private var epgLadeJob: Job? = null

    private val _vodState = MutableStateFlow<VodUiState>(VodUiState.Idle)
    private var vodLoadJob: Job? = null
    /**
     * The category filter behind the catalog that is shown now; null until the first catalog is
     * loaded.
     */
    private var vodLoadedFilter: Set<String>? = null
    private fun epgLaden(line: Line, zwischenspeicherZuerst: Boolean) {
        // Cancelling the earlier job keeps two runs from writing the guide state out of order.
        epgLadeJob?.cancel()
        if (zwischenspeicherZuerst) epgEinzelnBeenden()
        epgLadeJob = viewModelScope.launch {
            val context = getApplication<Application>()
            val dateienOrdner = context.filesDir
            val beschreibungsOrdner = EpgDescriptionStore.ordner(dateienOrdner)
            // Nur für Tests: ein Marker im Dateien-Ordner überspringt den
            // Zwischenspeicher und lässt den Abruf scheitern, so dass der
            // Sicherheitsnetz-Weg (einzeln nachladen) geprüft werden kann.
            val dateiFehlerSimuliert = File(dateienOrdner, "epg_einzeln_test").exists()

            // Zwischengespeicherte Programmzeitschrift zuerst zeigen.
            var geladen: EpgCache.Ladung? = null
            if (zwischenspeicherZuerst && !dateiFehlerSimuliert) {
                geladen = withContext(Dispatchers.IO) {
                    EpgCache.laden(dateienOrdner, line.id, beschreibungsOrdner)
                }
            }
            if (geladen != null) {
                setzeEpg(EpgUiState.Loaded(geladen.byChannel, geladen.beschreibungen))
                epgGeladenAm = geladen.gespeichertAm
                // A saved guide that EpgCache.brauchtNeu still accepts ends the run without any
                // network request.
                if (!EpgCache.brauchtNeu(geladen.byChannel, geladen.gespeichertAm)) return@launch
            }
            // A guide already on screen stays visible during the refresh, except on weak devices,
            // where it gives way to Loading.
            if (_epgState.value !is EpgUiState.Loaded || MemoryBudget.istSchwachesGeraet(context)) {
                setzeEpg(EpgUiState.Loading)
            }
            epgAbrufVersuchAm = System.currentTimeMillis()

            val neu: EpgUiState = try {
                if (dateiFehlerSimuliert) throw IOException("Test: Programmdatei verweigert")
                val neuerKurzname = EpgCache.neueKennung(line.id)
                // The fetch is given a fresh short name from neueKennung rather than the line id,
                // so its files are not the ones the saved copy was read from.
                val engine = EpgFetcher.fetchEpg(XtreamUrls.epg(line), dateienOrdner, neuerKurzname)
                withContext(Dispatchers.IO) { EpgCache.speichern(dateienOrdner, line.id, engine) }
                epgGeladenAm = System.currentTimeMillis()
                EpgUiState.Loaded(engine.byChannel, engine.beschreibungen)
            } catch (e: Exception) {
                EpgUiState.Error(e.message ?: "Unbekannter Fehler beim Laden des EPG")
            } catch (e: OutOfMemoryError) {
                // Sehr große Programmzeitschriften sprengen den Arbeitsspeicher –
                // sauber als Fehler melden.
                EpgUiState.Error("Zu wenig Speicher, um die Programmzeitschrift zu laden")
            }
            // Eine bereits angezeigte Programmzeitschrift bleibt bei einem Fehler stehen.
            if (neu is EpgUiState.Error && _epgState.value is EpgUiState.Loaded) return@launch
            // Sicherheitsnetz: Scheitert der Gesamt-EPG, wird einzeln nachgeladen.
            if (neu is EpgUiState.Error) {
                // With no guide on screen, a failed full fetch falls back to loading channels one
                // by one, and this run leaves the state to that fallback.
                epgEinzelnStarten(line)
                return@launch
            }
            // Stops any running per-channel loading before the full guide replaces it.
            epgEinzelnBeenden()
            setzeEpg(neu)
        }
    }
    /**
     * Without force, a saved catalog counts as fresh for 604 800 000 ms, which is 7 × 24 × 3 600
     * 000 ms, or seven days.
     */
    fun loadVodIfNeeded(line: Line, force: Boolean = false) {
        // Any call made while a load is running is dropped, even one with force set.
        if (vodLoadJob?.isActive == true) return
        vodLoadJob = viewModelScope.launch {
            val filter = categoryFilterRepository.selectedCategories(line.id, "vod").first()
            // A non-idle state built with the same filter needs no reload. After the user changes
            // categories, vodLoadedFilter no longer equals filter, so the loader runs again.
            if (!force && _vodState.value !is VodUiState.Idle && vodLoadedFilter == filter) return@launch

            val zwischengespeichert = if (force) null else {
                // A saved catalog built with a different filter is treated as missing.
                catalogCacheRepository.readVod(line.id)?.takeIf { it.filter == filter }
            }
            if (zwischengespeichert != null) {
                _vodState.value = VodUiState.Loaded(zwischengespeichert.items, zwischengespeichert.categoryCounts)
                vodLoadedFilter = filter
                // Zwischenspeicher jünger als 7 Tage: kein neuer Abruf
                if (System.currentTimeMillis() - zwischengespeichert.savedAt < 604_800_000L) return@launch
            } else {
                _vodState.value = VodUiState.Loading
            }

            try {
                val catalog = XtreamVodFetcher.fetchVod(line, filter)
                // The filter is recorded before the catalog is published, so a later call compares
                // against this load.
                vodLoadedFilter = filter
                _vodState.value = VodUiState.Loaded(catalog.items, catalog.categoryCounts)
                catalogCacheRepository.saveVod(
                    line.id,
                    CatalogCacheRepository.CachedVod(
                        catalog.items, catalog.categoryCounts, filter, System.currentTimeMillis(),
                    ),
                )
            } catch (e: Exception) {
                // If a saved catalog is already shown, it stays on screen and the error is not
                // shown.
                if (zwischengespeichert == null) {
                    _vodState.value = VodUiState.Error(e.message ?: "Unbekannter Fehler beim Laden der Filme")
                }
            } catch (e: OutOfMemoryError) {
                if (zwischengespeichert == null) {
                    _vodState.value = VodUiState.Error("Zu wenig Speicher, um den Filme-Katalog zu laden")
                }
            }
        }
    }
}
