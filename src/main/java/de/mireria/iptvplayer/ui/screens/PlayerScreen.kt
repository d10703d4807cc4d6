package de.mireria.iptvplayer.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import de.mireria.iptvplayer.DeviceCinema
import de.mireria.iptvplayer.data.audio.IntroAudioTap
import de.mireria.iptvplayer.data.audio.IntroFingerprint
import de.mireria.iptvplayer.data.audio.TonVersatzProcessor
import de.mireria.iptvplayer.data.media.NachsichtigeExtractorFabrik
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.model.SeriesEpisode
import de.mireria.iptvplayer.data.net.NachsichtigeLadePolitik
import de.mireria.iptvplayer.data.net.PlayerRenderers
import de.mireria.iptvplayer.data.net.RecordingApi
import de.mireria.iptvplayer.data.net.XtreamUrls
import de.mireria.iptvplayer.data.parser.EpgDescriptionStore
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore
import de.mireria.iptvplayer.data.repository.IntroSkipRepository
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.repository.WatchedRepository
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import de.mireria.iptvplayer.data.util.detectStereo3dLayout
import de.mireria.iptvplayer.ui.components.EPG_GRID_SLOT_MS
import de.mireria.iptvplayer.ui.components.EPG_GRID_WINDOW_MS
import de.mireria.iptvplayer.ui.components.EPG_NOW_LINE_OFFSET_MS
import de.mireria.iptvplayer.ui.components.EpgGrid
import de.mireria.iptvplayer.ui.components.floorToSlot
import de.mireria.iptvplayer.ui.components.rememberEpgBeschreibung
import de.mireria.iptvplayer.ui.theme.accentGold
import de.mireria.iptvplayer.ui.theme.accentOrange
import de.mireria.iptvplayer.ui.theme.textPrimary
import de.mireria.iptvplayer.ui.util.formatEpgTime
import de.mireria.iptvplayer.util.ColorKey
import de.mireria.iptvplayer.util.ColorKeyEvents
import de.mireria.iptvplayer.util.FreezeDiagnostics
import de.mireria.iptvplayer.util.FreezeEvent
import de.mireria.iptvplayer.util.MenuKeyEvents
import de.mireria.iptvplayer.util.PlayPauseKeyEvents
import de.mireria.iptvplayer.util.ScreenPowerEvents
import de.mireria.iptvplayer.util.SeekKeyEvents
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Der Player: spielt [channels] ab [initialIndex] (Live-Sender, Film oder Folgen einer Serie) und legt
 * die Menüs des [PlayerScreenKeyHandler] darüber. Das Bild zeichnet media3s [PlayerView].
 */
@Composable
fun PlayerScreen(
    channels: List<Channel>,
    initialIndex: Int,
    epgByChannel: Map<String, List<EpgProgram>>,
    beschreibungen: EpgDescriptionStore?,
    favoriteIds: List<String>,
    activeExtraFavorites: List<List<String>>,
    activeExtraLists: List<String>,
    activeExtraIndices: List<Int>,
    isLive: Boolean,
    line: Line?,
    catchUpProgram: EpgProgram?,
    fastZap: Boolean,
    savedVolumePercent: Int,
    onSaveVolume: (Int) -> Unit,
    roomName: String,
    roomCode: String,
    onJoinRoom: (String) -> Unit,
    onSaveResume: (String, Long, Long) -> Unit,
    seriesId: String?,
    seriesLiveEpisodes: (String) -> List<SeriesEpisode>,
    onSaveIntroSkip: (String, Long) -> Unit,
    onClearIntroSkip: (String) -> Unit,
    seriesIntroSkipEnabled: (String) -> Boolean,
    onSaveIntroFingerprint: (String, String, ByteArray) -> Unit,
    introErkennungEnabled: Boolean,
    tonVersatzMs: Int,
    onSaveTonVersatz: (Int) -> Unit,
    playerContentKeys: List<String>,
    onMarkWatched: (String) -> Unit,
    onToggleFavorite: (Channel) -> Unit,
    onToggleExtraFavorite: (Channel, Int) -> Unit,
    onBack: () -> Unit,
    onChannelClick: (Channel) -> Unit,
    loadResume: suspend (String) -> ResumePoint?,
    loadIntroSkip: suspend (String) -> Long?,
    loadIntroFingerprint: suspend (String) -> IntroFingerprintStore.Stored?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val tonVersatz = remember { TonVersatzProcessor() }
    // Der Mithörer hängt nur im Tonweg, wenn die Erkennung beim Öffnen an ist.
    val introTap = remember { if (introErkennungEnabled) IntroAudioTap() else null }
    val player = remember {
        ExoPlayer.Builder(context, PlayerRenderers.create(context, introTap, tonVersatz))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context, NachsichtigeExtractorFabrik())
                    .setLoadErrorHandlingPolicy(NachsichtigeLadePolitik())
            )
            .apply { if (fastZap) setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(2_000, 30_000, 500, 1_000).build()) }
            .build()
    }
    val currentIndex = remember { mutableIntStateOf(initialIndex.coerceIn(0, (channels.size - 1).coerceAtLeast(0))) }
    val catchUp = remember { mutableStateOf(catchUpProgram) }
    val catchUpForIndex = remember { mutableIntStateOf(currentIndex.intValue) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val playbackStatus = remember { mutableStateOf<PlaybackStatus>(PlaybackStatus.Buffering) }
    val retryTrigger = remember { mutableIntStateOf(0) }
    val endedTrigger = remember { mutableIntStateOf(0) }
    val autoRetriesUsed = remember { mutableIntStateOf(0) }
    val zapStartedAt = remember { mutableLongStateOf(0L) }
    val pendingSeekMs = remember { mutableStateOf(0L) }
    val audioTracks = remember { mutableStateOf<List<AudioTrackOption>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<AudioTrackOption>>(emptyList()) }
    val subtitlesDisabled = remember { mutableStateOf(true) }
    val videoFormatOhneDecoder = remember { mutableStateOf<String?>(null) }
    val audioGivenUp = remember { mutableStateOf(false) }
    val failedAudioTracks = remember { mutableIntStateOf(0) }
    val audioGivenUpNotice = remember { mutableStateOf(false) }
    val recordMenuState = remember { mutableStateOf<RecordMenuState>(RecordMenuState.Closed) }
    val recordOptionHighlight = remember { mutableIntStateOf(0) }
    val recordFeedback = remember { mutableStateOf<String?>(null) }
    val recordTimeInput = remember { mutableStateOf("") }
    val timeshift = remember { mutableStateOf<TimeshiftAufnahme?>(null) }
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    val timeshiftSpielt = remember { mutableStateOf(false) }
    val timeshiftAngehalten = remember { mutableStateOf(false) }
    val timeshiftPausiertSeit = remember { mutableLongStateOf(0L) }
    val subtitleOverlayOpen = remember { mutableStateOf(false) }
    val subtitleHighlight = remember { mutableIntStateOf(0) }
    val audioTrackOverlayOpen = remember { mutableStateOf(false) }
    val audioTrackHighlight = remember { mutableIntStateOf(0) }
    val volumeOverlayOpen = remember { mutableStateOf(false) }
    val volumePercent = remember { mutableIntStateOf(savedVolumePercent) }
    val tonVersatzOverlayOpen = remember { mutableStateOf(false) }
    val tonVersatzWert = remember { mutableIntStateOf(tonVersatzMs) }
    val transportFocus = remember { mutableStateOf<Int?>(null) }
    val transportVisibleUntil = remember { mutableLongStateOf(0L) }
    val introHintUntil = remember { mutableLongStateOf(0L) }
    val introSkipUsedAt = remember { mutableLongStateOf(0L) }
    val introEndMs = remember { mutableLongStateOf(0L) }
    val introCandidateMs = remember { mutableLongStateOf(0L) }
    val isPaused = remember { mutableStateOf(false) }
    val quickMenuHighlight = remember { mutableIntStateOf(0) }
    val quickMenuOpen = remember { mutableStateOf(false) }
    val showChannelList = remember { mutableStateOf(false) }
    val highlightIndex = remember { mutableIntStateOf(0) }
    val epgHighlight = remember { mutableIntStateOf(0) }
    val epgOverlayOpen = remember { mutableStateOf(false) }
    val leinwandGebogen = remember { mutableStateOf(false) }
    val hinweisBand = remember { mutableStateOf<String?>(null) }
    val sitzSchildAn = remember { mutableStateOf(true) }
    val stereoWahl = remember { mutableStateOf(Stereo3dLayout.None) }
    val showOverlay = remember { mutableStateOf(true) }
    val epgGridOpen = remember { mutableStateOf(false) }
    val gridChannelIndex = remember { mutableIntStateOf(0) }
    val gridSelectedTime = remember { mutableLongStateOf(0L) }
    val gridFollowsNow = remember { mutableStateOf(true) }
    val gridPinnedWindowStart = remember { mutableLongStateOf(0L) }
    val resumeOffer = remember { mutableStateOf<ResumePoint?>(null) }
    val resumeCancelled = remember { mutableStateOf(false) }
    val pendingColorKey = remember { mutableStateOf<ColorKey?>(null) }
    val hintergrund = remember { HintergrundPause() }

    val currentChannel = channels.getOrNull(currentIndex.intValue)
    // Nachgeholt wird nur auf dem Sender, für den die Sendung gewählt wurde.
    val laufendesNachholen = catchUp.value?.takeIf { catchUpForIndex.intValue == currentIndex.intValue }
    val currentStreamUrl = catchUpUrl(line, currentChannel, laufendesNachholen) ?: currentChannel?.streamUrl.orEmpty()
    val currentContentKey = playerContentKeys.getOrNull(currentIndex.intValue).orEmpty()
    val channelEpg = currentChannel?.let { epgOf(epgByChannel, it) }.orEmpty()
    val gridWindowStart = if (gridFollowsNow.value) floorToSlot(now.longValue - EPG_NOW_LINE_OFFSET_MS) else gridPinnedWindowStart.longValue
    val introMoeglich = !isLive && seriesId != null && seriesIntroSkipEnabled(seriesId)
    // Die Warteschlange einer Serie steht in derselben Reihenfolge wie ihre Folgen.
    val folge = seriesId?.let { seriesLiveEpisodes(it).getOrNull(currentIndex.intValue) }
    val transportActions = TransportAction.entries
    val quickMenuActions = buildList {
        if (isLive) {
            add(QuickMenuAction.Channels); add(QuickMenuAction.Epg); add(QuickMenuAction.Record)
            if (laufendesNachholen != null || timeshift.value != null) add(QuickMenuAction.ZuLive)
            timeshift.value?.let { add(QuickMenuAction.Zeitversatz("Zeitversatz ${formatDauer(now.longValue - timeshiftPausiertSeit.longValue)}")) }
            add(QuickMenuAction.Favorite)
            activeExtraIndices.forEach { add(QuickMenuAction.ExtraFavorite(it)) }
        }
        add(QuickMenuAction.AudioTrack); add(QuickMenuAction.Subtitles)
        add(QuickMenuAction.TonVersatz); add(QuickMenuAction.Volume)
        if (introMoeglich) { add(QuickMenuAction.IntroMark); add(QuickMenuAction.IntroForget) }
        if (DeviceCinema.AVAILABLE) {
            add(QuickMenuAction.Cinema); add(QuickMenuAction.Leinwand)
            add(QuickMenuAction.Stereo3d); add(QuickMenuAction.SitzSchild)
        }
        add(QuickMenuAction.Exit)
    }
    val setVolume: (Int) -> Unit = { volumePercent.intValue = it; player.volume = it / 100f; onSaveVolume(it) }
    val setTonVersatz: (Int) -> Unit = { tonVersatzWert.intValue = it; tonVersatz.setzeVersatzMs(it); onSaveTonVersatz(it) }
    val clearIntroSkip: (String?) -> Unit = { sid -> sid?.let(onClearIntroSkip) }
    val saveIntroSkip: (String?, Long) -> Unit = { sid, ms -> sid?.let { onSaveIntroSkip(it, ms) } }

    val keyHandler = PlayerScreenKeyHandler(
        transportActions, channels, quickMenuActions, isLive, channelEpg, currentChannel,
        canZap = isLive && channels.size > 1, recordMenuState, recordOptionHighlight, channelEpg,
        currentStreamUrl, player, context, scope, timeshift, playerViewRef, timeshiftSpielt,
        timeshiftAngehalten, timeshiftPausiertSeit, recordFeedback, recordTimeInput, now,
        subtitleOverlayOpen, subtitleTracks, subtitleHighlight, subtitlesDisabled, audioTrackOverlayOpen,
        audioTracks, audioTrackHighlight, volumeOverlayOpen, setVolume, volumePercent.intValue,
        tonVersatzOverlayOpen, setTonVersatz, tonVersatzWert.intValue, transportFocus, transportVisibleUntil,
        introHintUntil, seriesId, clearIntroSkip, positionMs, introSkipUsedAt, introEndMs, introCandidateMs,
        isPaused, quickMenuHighlight, quickMenuOpen, showChannelList, highlightIndex, currentIndex,
        onToggleFavorite, activeExtraIndices, saveIntroSkip, introErkennungEnabled, onBack,
        onToggleExtraFavorite, epgHighlight, epgOverlayOpen, leinwandGebogen, hinweisBand, sitzSchildAn,
        stereoWahl, roomName, roomCode, line, catchUp, retryTrigger, showOverlay, epgGridOpen,
        gridChannelIndex, gridWindowStart, epgByChannel, gridSelectedTime, gridFollowsNow,
        gridPinnedWindowStart, catchUpForIndex, resumeOffer, playbackStatus,
    )

    val listener = remember {
        PlayerListener(
            zapStartedAt, fastZap, autoRetriesUsed, endedTrigger, playbackStatus, audioTracks, subtitleTracks,
            subtitlesDisabled, videoFormatOhneDecoder, player, channels, isLive, scope, audioGivenUp,
            failedAudioTracks, audioGivenUpNotice, currentIndex, pendingSeekMs, retryTrigger,
        )
    }
    DisposableEffect(player) {
        player.addListener(listener)
        player.volume = volumePercent.intValue / 100f
        PlayerReleaseOnDispose(player, listener)
    }
    DisposableEffect(Unit) { TimeshiftEndOnDispose(timeshift) }
    DisposableEffect(lifecycleOwner) {
        // Im Hintergrund angehalten, bei Rückkehr fortgesetzt.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) hintergrund.anhalten(player)
            if (event == Lifecycle.Event.ON_START) hintergrund.fortsetzen(player, isLive)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerLifecycleObserverRemoval(lifecycleOwner, observer)
    }
    val menuOwner = remember { Any() }
    DisposableEffect(menuOwner) {
        MenuKeyEvents.claim(menuOwner)
        MenuKeyDisposable(menuOwner)
    }
    DisposableEffect(currentStreamUrl) {
        resumeCancelled.value = false
        PlayerSaveResumeOnDispose(isLive, currentStreamUrl, player, onSaveResume, currentContentKey, resumeCancelled, onMarkWatched)
    }

    // Abspielen: bei jedem Senderwechsel, Nachholen und jedem neuen Versuch.
    LaunchedEffect(currentStreamUrl, retryTrigger.intValue) {
        timeshift.value?.beenden()
        timeshift.value = null
        timeshiftSpielt.value = false
        timeshiftAngehalten.value = false
        if (currentStreamUrl.isBlank()) return@LaunchedEffect
        zapStartedAt.longValue = android.os.SystemClock.elapsedRealtime()
        playbackStatus.value = PlaybackStatus.Buffering
        player.setMediaItem(MediaItem.fromUri(currentStreamUrl), pendingSeekMs.value.coerceAtLeast(0L))
        pendingSeekMs.value = 0L
        player.prepare()
        player.playWhenReady = true
    }
    LaunchedEffect(currentStreamUrl) {
        audioGivenUp.value = false
        failedAudioTracks.intValue = 0
        stereoWahl.value = detectStereo3dLayout(currentChannel?.name.orEmpty())
        if (isLive) currentChannel?.let(onChannelClick)
        if (isLive || currentStreamUrl.isBlank()) return@LaunchedEffect
        // Gemerkte Stelle anbieten; die Wiedergabe wartet auf die Antwort.
        loadResume(currentStreamUrl)?.takeIf { it.positionMs > 0 }?.let {
            player.playWhenReady = false
            resumeOffer.value = it
        }
        introEndMs.longValue = if (introMoeglich && seriesId != null) loadIntroSkip(seriesId) ?: 0L else 0L
        introCandidateMs.longValue = 0L
        if (introEndMs.longValue > 0) introHintUntil.longValue = System.currentTimeMillis() + 8_000L
        val tap = introTap ?: return@LaunchedEffect
        if (!introMoeglich || seriesId == null || currentContentKey.isBlank()) return@LaunchedEffect
        // Vorspann-Erkennung: den Anfang mithören und mit der vorigen Folge vergleichen.
        tap.start()
        while (!tap.isComplete() && !tap.isInvalid() &&
            player.currentPosition < IntroSkipRepository.learnableWindowMs(player.duration.coerceAtLeast(0L))
        ) delay(1_000L)
        tap.stop()
        val fp = tap.snapshot()?.takeIf { it.size / IntroFingerprint.BYTES_PER_WINDOW >= IntroFingerprint.MIN_USABLE_WINDOWS }
            ?: return@LaunchedEffect
        loadIntroFingerprint(seriesId)?.takeIf { it.episodeKey != currentContentKey }?.let { vorher ->
            matchIntro(vorher, fp)?.let { ende ->
                onSaveIntroSkip(seriesId, ende)
                if (introEndMs.longValue == 0L) introEndMs.longValue = ende
            }
        }
        onSaveIntroFingerprint(seriesId, currentContentKey, fp)
    }
    LaunchedEffect(tonVersatzMs) { tonVersatzWert.intValue = tonVersatzMs; tonVersatz.setzeVersatzMs(tonVersatzMs) }
    LaunchedEffect(roomCode) { if (DeviceCinema.AVAILABLE && roomCode.isNotBlank()) onJoinRoom(roomCode) }
    LaunchedEffect(endedTrigger.intValue) {
        if (endedTrigger.intValue == 0 || isLive) return@LaunchedEffect
        // Zu Ende gesehen: als gesehen merken, keine Fortsetzungsstelle, dann die nächste Folge.
        markWatchedIfDone(isLive, onMarkWatched, currentContentKey, player.duration, player.duration)
        resumeCancelled.value = true
        if (currentIndex.intValue < channels.lastIndex) currentIndex.intValue++ else onBack()
    }
    LaunchedEffect(player) {
        // Uhr, Position und Wachhund im Sekundentakt.
        val masse = WachhundMasse(taktMs = 1_000L, anlaufGrenzeMs = 20_000L, meldeAbMs = 2_000L, ladeAbMs = 10_000L)
        var stand = WachhundStand()
        while (true) {
            delay(masse.taktMs)
            now.longValue = System.currentTimeMillis()
            positionMs.longValue = player.currentPosition
            isPaused.value = !player.playWhenReady
            val schritt = wachhundTakt(
                stand,
                WachhundTakt(
                    laedt = player.playbackState == androidx.media3.common.Player.STATE_BUFFERING,
                    spielt = player.isPlaying,
                    aktiv = !hintergrund.angehalten && playbackStatus.value !is PlaybackStatus.Error,
                    decoderFehlt = videoFormatOhneDecoder.value != null,
                    istLive = isLive && !timeshiftSpielt.value,
                    position = player.currentPosition,
                    bilder = player.videoDecoderCounters?.renderedOutputBufferCount?.toLong(),
                ),
                masse,
            )
            stand = schritt.stand
            for (tat in schritt.taten) {
                val name = channels.getOrNull(currentIndex.intValue)?.name.orEmpty()
                when (tat) {
                    is WachhundTat.Melden ->
                        FreezeDiagnostics.record(FreezeEvent(System.currentTimeMillis(), name, tat.gehaeuft, tat.stillstandMs, false))
                    is WachhundTat.NeuLaden -> {
                        FreezeDiagnostics.record(FreezeEvent(System.currentTimeMillis(), name, tat.zweiterAnlauf, tat.stillstandMs, true))
                        retryTrigger.intValue++
                    }
                }
            }
        }
    }
    LaunchedEffect(showOverlay.value, currentIndex.intValue) {
        if (showOverlay.value) { delay(6_000L); showOverlay.value = false }
    }
    LaunchedEffect(recordFeedback.value, hinweisBand.value) {
        delay(4_000L); recordFeedback.value = null; hinweisBand.value = null
    }
    LaunchedEffect(Unit) { ColorKeyEvents.pressed.collect(PlayerScreenColorKeyCollector(pendingColorKey)) }
    LaunchedEffect(pendingColorKey.value) {
        // Farbtasten: Rot nimmt auf, Grün merkt den Favoriten, Gelb öffnet das Programm-Gitter, Blau die Senderliste.
        val ch = currentChannel
        when (pendingColorKey.value) {
            ColorKey.Red -> if (isLive) { recordOptionHighlight.intValue = 0; recordMenuState.value = RecordMenuState.Options }
            ColorKey.Green -> ch?.let(onToggleFavorite)
            ColorKey.Yellow -> if (isLive) {
                gridChannelIndex.intValue = currentIndex.intValue
                gridSelectedTime.longValue = System.currentTimeMillis()
                gridFollowsNow.value = true
                epgGridOpen.value = true
            }
            ColorKey.Blue -> if (isLive) { highlightIndex.intValue = currentIndex.intValue; showChannelList.value = true }
            null -> {}
        }
        pendingColorKey.value = null
    }
    LaunchedEffect(Unit) {
        MenuKeyEvents.pressed.collect(
            PlayerScreenQuickMenuCollector(
                showChannelList, epgOverlayOpen, epgGridOpen, volumeOverlayOpen, tonVersatzOverlayOpen,
                audioTrackOverlayOpen, subtitleOverlayOpen, recordMenuState, resumeOffer, quickMenuOpen,
                transportFocus, quickMenuHighlight,
            )
        )
    }
    LaunchedEffect(currentStreamUrl) {
        SeekKeyEvents.pressed.collect(
            PlayerScreenSeekCollector(
                isLive, timeshiftSpielt, player, resumeOffer, seriesId, introEndMs, positionMs, introSkipUsedAt,
                transportVisibleUntil, introHintUntil, clearIntroSkip, introCandidateMs,
            )
        )
    }
    LaunchedEffect(currentStreamUrl) {
        PlayPauseKeyEvents.pressed.collect(
            PlayerScreenPlayPauseCollector(
                isLive, currentStreamUrl, player, context, scope, timeshift, playerViewRef, timeshiftSpielt,
                timeshiftAngehalten, timeshiftPausiertSeit, resumeOffer, isPaused, transportVisibleUntil, introHintUntil,
            )
        )
    }
    LaunchedEffect(Unit) { pauseOnScreenOff(hintergrund, player) }
    LaunchedEffect(Unit) { ScreenPowerEvents.screenOn.collect(ResumeCollector(lifecycleOwner, hintergrund, player, isLive)) }

    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus).focusable()
            .onKeyEvent { keyHandler(it) }
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    setKeepContentOnPlayerReset(true)
                }.also { playerViewRef.value = it }
            },
            modifier = Modifier.fillMaxSize(),
        )
        val status = playbackStatus.value
        val statusText = when {
            status is PlaybackStatus.Error -> "Wiedergabe fehlgeschlagen: ${status.message}\nOK: neu versuchen"
            status is PlaybackStatus.Retrying -> "Neuer Versuch ${status.attempt} von ${status.of} · ${status.reason}"
            status is PlaybackStatus.Buffering -> "Lädt …"
            videoFormatOhneDecoder.value != null -> "Kein Decoder für ${videoFormatOhneDecoder.value}"
            audioGivenUpNotice.value -> "Keine abspielbare Tonspur, Ton abgeschaltet"
            timeshiftAngehalten.value -> "Angehalten (Timeshift) · OK setzt fort"
            else -> null
        }
        statusText?.let { Band(it, Modifier.align(Alignment.Center)) }
        (recordFeedback.value ?: hinweisBand.value)?.let { Band(it, Modifier.align(Alignment.TopCenter)) }
        if (introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) != null && now.longValue < introHintUntil.longValue) {
            Band("→ Vorspann überspringen", Modifier.align(Alignment.BottomEnd))
        }
        if (showOverlay.value && currentChannel != null) {
            val laeuft = laufendesNachholen ?: channelEpg.firstOrNull { now.longValue in it.start until it.stop }
            Band(
                listOfNotNull(
                    "${currentIndex.intValue + 1}  ${currentChannel.name}",
                    laeuft?.let { "${formatEpgTime(it.start)}–${formatEpgTime(it.stop)}  ${it.title}" },
                    laeuft?.let { rememberEpgBeschreibung(beschreibungen, it.descStelle).value },
                    folge?.title, folge?.plot,
                ).joinToString("\n"),
                Modifier.align(Alignment.BottomStart),
            )
        }
        if (transportBarVisible(isLive, isPaused, transportFocus, transportVisibleUntil)) {
            Column(Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                Text("${formatDauer(positionMs.longValue)} / ${formatDauer(player.duration.coerceAtLeast(0L))}", color = textPrimary)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    transportActions.forEachIndexed { i, a -> MenuEintrag(transportLabel(a, isPaused.value), transportFocus.value == i) }
                }
            }
        }
        if (showChannelList.value) {
            Liste(channels.map { it.name }, highlightIndex.intValue, Modifier.align(Alignment.CenterStart))
        }
        if (quickMenuOpen.value) {
            Row(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                quickMenuActions.forEachIndexed { i, a -> MenuEintrag(quickMenuLabel(a, activeExtraIndices, activeExtraLists), quickMenuHighlight.intValue == i) }
            }
        }
        if (epgOverlayOpen.value) {
            Liste(channelEpg.map { "${formatEpgTime(it.start)}  ${it.title}" }, epgHighlight.intValue, Modifier.align(Alignment.CenterEnd))
        }
        if (audioTrackOverlayOpen.value) {
            Liste(audioTracks.value.map { it.label }, audioTrackHighlight.intValue, Modifier.align(Alignment.CenterEnd))
        }
        if (subtitleOverlayOpen.value) {
            Liste(listOf("Deaktivieren") + subtitleTracks.value.map { it.label }, subtitleHighlight.intValue, Modifier.align(Alignment.CenterEnd))
        }
        if (volumeOverlayOpen.value) Band("Lautstärke ${volumePercent.intValue} %", Modifier.align(Alignment.CenterEnd))
        if (tonVersatzOverlayOpen.value) Band("Tonversatz ${tonVersatzWert.intValue} ms", Modifier.align(Alignment.CenterEnd))
        when (recordMenuState.value) {
            RecordMenuState.Options -> Liste(RECORD_OPTIONS, recordOptionHighlight.intValue, Modifier.align(Alignment.Center))
            RecordMenuState.EnteringTime ->
                Band("Aufnahme bis (HHMM): ${recordTimeInput.value.padEnd(4, '_')}", Modifier.align(Alignment.Center))
            RecordMenuState.Closed -> {}
        }
        if (epgGridOpen.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f))) {
                EpgGrid(
                    channels = channels,
                    epgByChannel = epgByChannel,
                    selectedChannelIndex = gridChannelIndex.intValue,
                    selectedTime = gridSelectedTime.longValue,
                    windowStart = gridWindowStart,
                    now = now.longValue,
                    modifier = Modifier.pointerInput(Unit) {
                        playerScreenGridTap(channels, gridChannelIndex, epgByChannel, gridSelectedTime, now, currentIndex, catchUpForIndex, catchUp, epgGridOpen)
                    },
                )
                Box(Modifier.align(Alignment.TopEnd).width(48.dp).fillMaxHeight().pointerInput(Unit) { playerScreenEpgCloseTap(epgGridOpen) })
            }
        }
    }
    resumeOffer.value?.let { rp ->
        AlertDialog(
            onDismissRequest = { resumeOffer.value = null; player.playWhenReady = true },
            title = { Text("Fortsetzen?") },
            text = { Text("Weiterschauen bei ${formatDauer(rp.positionMs)}") },
            confirmButton = {
                TextButton(onClick = { resumeOffer.value = null; player.seekTo(rp.positionMs); player.playWhenReady = true }) {
                    Text("Fortsetzen")
                }
            },
            dismissButton = {
                TextButton(onClick = { resumeOffer.value = null; player.seekTo(0L); player.playWhenReady = true }) {
                    Text("Von vorn")
                }
            },
        )
    }
}

private val RECORD_OPTIONS = listOf("Laufende Sendung aufnehmen", "Aufnehmen bis Uhrzeit …", "Aufnehmen ohne Ende", "Zeitversetzt ansehen")

@Composable
private fun Band(text: String, modifier: Modifier) {
    Text(text, modifier.padding(24.dp).background(Color.Black.copy(alpha = 0.7f)).padding(12.dp), color = textPrimary)
}

@Composable
private fun MenuEintrag(text: String, hervorgehoben: Boolean) {
    Text(
        text,
        Modifier.background(if (hervorgehoben) accentGold else Color.Black.copy(alpha = 0.7f)).padding(10.dp),
        color = if (hervorgehoben) Color.Black else textPrimary,
    )
}

@Composable
private fun Liste(eintraege: List<String>, markiert: Int, modifier: Modifier) {
    // Ein Fenster von zwölf Zeilen um die markierte.
    val ab = (markiert - 5).coerceIn(0, (eintraege.size - 12).coerceAtLeast(0))
    Column(modifier.padding(24.dp).background(Color.Black.copy(alpha = 0.8f)).padding(8.dp)) {
        eintraege.drop(ab).take(12).forEachIndexed { i, t ->
            Text(t, Modifier.fillMaxWidth(0.4f).padding(4.dp), color = if (ab + i == markiert) accentOrange else textPrimary)
        }
    }
}

private fun transportLabel(a: TransportAction, paused: Boolean) = when (a) {
    TransportAction.Back5 -> "−5 s"
    TransportAction.Back30 -> "−30 s"
    TransportAction.PlayPause -> if (paused) "▶" else "❚❚"
    TransportAction.Fwd30 -> "+30 s"
    TransportAction.Fwd5 -> "+5 s"
    TransportAction.Volume -> "Lautstärke"
    TransportAction.Menu -> "Menü"
}

private fun quickMenuLabel(a: QuickMenuAction, extraIndices: List<Int>, extraNames: List<String>) = when (a) {
    QuickMenuAction.Channels -> "Sender"
    QuickMenuAction.Record -> "Aufnahme"
    QuickMenuAction.ZuLive -> "Zu Live"
    QuickMenuAction.Leinwand -> "Leinwand"
    QuickMenuAction.AudioTrack -> "Tonspur"
    QuickMenuAction.Subtitles -> "Untertitel"
    QuickMenuAction.TonVersatz -> "Tonversatz"
    QuickMenuAction.Volume -> "Lautstärke"
    QuickMenuAction.IntroMark -> "Vorspann endet hier"
    QuickMenuAction.IntroForget -> "Vorspann vergessen"
    QuickMenuAction.Epg -> "Programm"
    is QuickMenuAction.Zeitversatz -> a.text
    is QuickMenuAction.ExtraFavorite -> extraNames.getOrNull(extraIndices.indexOf(a.listIndex)) ?: "Liste ${a.listIndex + 1}"
    QuickMenuAction.Stereo3d -> "3D"
    QuickMenuAction.Cinema -> "Kino"
    QuickMenuAction.Exit -> "Beenden"
    QuickMenuAction.Settings -> "Einstellungen"
    QuickMenuAction.Favorite -> "Favorit"
    QuickMenuAction.SitzSchild -> "Sitzschild"
}

private fun formatDauer(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Sendungen eines Senders; der EPG ist nach der tvg-id geordnet. */
internal fun epgOf(epgByChannel: Map<String, List<EpgProgram>>, channel: Channel): List<EpgProgram> =
    channel.tvgId?.let { epgByChannel[it] }.orEmpty()

/** Nachhol-Adresse des Anbieters für eine vergangene Sendung, sonst null. */
internal fun catchUpUrl(line: Line?, channel: Channel?, program: EpgProgram?): String? {
    val streamId = channel?.streamId ?: return null
    if (line == null || program == null) return null
    val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT).format(program.start)
    return XtreamUrls.timeshiftUrl(line, streamId, start, ((program.stop - program.start) / 60_000L).toInt())
}

internal val RETRYABLE_IO_ERRORS = setOf(
    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
)

internal fun describeFailure(error: PlaybackException): String =
    generateSequence<Throwable>(error) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()?.let { "HTTP ${it.responseCode}" }
        ?: error.cause?.message ?: error.message ?: error.errorCodeName

internal fun audioTrackLabel(format: Format): String =
    listOfNotNull(
        format.label ?: format.language?.let { Locale(it).displayLanguage },
        format.sampleMimeType?.substringAfter('/')?.uppercase(),
        format.channelCount.takeIf { it > 0 }?.let { "$it Kanäle" },
    ).joinToString(" · ").ifEmpty { "Spur" }

/** Das Videoformat, für das kein Decoder da ist, sonst null. */
internal fun unspielbaresVideoformat(tracks: Tracks): String? =
    tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && !it.isSupported }
        ?.getTrackFormat(0)?.sampleMimeType

internal fun markWatchedIfDone(isLive: Boolean, onWatched: (String) -> Unit, contentKey: String, pos: Long, dur: Long) {
    if (!isLive && contentKey.isNotBlank() && dur > 0 && pos >= dur * WatchedRepository.WATCHED_FRACTION) onWatched(contentKey)
}

internal fun disableSubtitles(player: ExoPlayer, subtitlesDisabled: MutableState<Boolean>, open: MutableState<Boolean>) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    subtitlesDisabled.value = true
    open.value = false
}

internal fun selectSubtitleTrack(
    player: ExoPlayer, subtitlesDisabled: MutableState<Boolean>, open: MutableState<Boolean>, option: AudioTrackOption,
) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(option.group, option.indexInGroup)).build()
    subtitlesDisabled.value = false
    open.value = false
}

internal fun selectAudioTrack(player: ExoPlayer, open: MutableState<Boolean>, option: AudioTrackOption) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
        .setOverrideForType(TrackSelectionOverride(option.group, option.indexInGroup)).build()
    open.value = false
}

internal fun changeVolume(onChange: ((Int) -> Unit)?, volumePercent: Int, open: MutableState<Boolean>, delta: Int) {
    onChange?.invoke((volumePercent + delta).coerceIn(0, 100))
}

internal fun changeTonVersatz(onChange: ((Int) -> Unit)?, tonVersatzMs: Int, open: MutableState<Boolean>, delta: Int) {
    onChange?.invoke((tonVersatzMs + delta).coerceIn(TonVersatzProcessor.MIN_VERSATZ_MS, TonVersatzProcessor.MAX_VERSATZ_MS))
}

/** Zeigt die Knopfleiste fünf Sekunden lang; der Vorspann-Hinweis weicht ihr. */
internal fun showTransport(transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState) {
    transportVisibleUntil.longValue = System.currentTimeMillis() + 5_000L
    introHintUntil.longValue = 0L
}

internal fun transportBarVisible(
    isLive: Boolean, isPaused: MutableState<Boolean>, transportFocus: MutableState<Int?>, transportVisibleUntil: MutableLongState,
): Boolean = !isLive && (isPaused.value || transportFocus.value != null || System.currentTimeMillis() < transportVisibleUntil.longValue)

internal fun togglePause(
    player: ExoPlayer, isPaused: MutableState<Boolean>, transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState,
) {
    player.playWhenReady = !player.playWhenReady
    isPaused.value = !player.playWhenReady
    showTransport(transportVisibleUntil, introHintUntil)
}

internal fun seekBy(
    player: ExoPlayer, seriesId: String?, isLive: Boolean, clearIntroSkip: (String?) -> Unit,
    positionMs: MutableLongState, transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState,
    introSkipUsedAt: MutableLongState, introEndMs: MutableLongState, introCandidateMs: MutableLongState, deltaMs: Long,
) {
    if (isLive) return
    val dauer = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
    val ziel = (player.currentPosition + deltaMs).coerceIn(0L, dauer)
    // Zurück kurz nach einem Vorspann-Sprung: die Marke lag falsch und wird vergessen.
    if (deltaMs < 0 && seriesId != null && introSkipUsedAt.longValue > 0 &&
        System.currentTimeMillis() - introSkipUsedAt.longValue < 10_000L
    ) {
        clearIntroSkip(seriesId)
        introEndMs.longValue = 0L
        introSkipUsedAt.longValue = 0L
    }
    // Vorwärts am Anfang einer Folge: die Landestelle ist ein Kandidat für das Vorspann-Ende.
    if (deltaMs > 0 && seriesId != null && ziel <= IntroSkipRepository.MAX_START_MS) introCandidateMs.longValue = ziel
    player.seekTo(ziel)
    positionMs.longValue = ziel
    showTransport(transportVisibleUntil, introHintUntil)
}

internal fun timeshiftSpulen(player: ExoPlayer, deltaMs: Long) {
    player.seekTo((player.currentPosition + deltaMs).coerceAtLeast(0L))
}

/** Das Vorspann-Ende, wenn ein Sprung dorthin jetzt möglich ist, sonst null. */
internal fun introSkipTargetOrNull(
    isLive: Boolean, seriesId: String?, resumeOffer: MutableState<ResumePoint?>, introEndMs: MutableLongState, player: ExoPlayer,
): Long? = introEndMs.longValue.takeIf {
    !isLive && seriesId != null && resumeOffer.value == null && it > player.currentPosition &&
        it - player.currentPosition <= IntroSkipRepository.MAX_JUMP_MS
}

internal fun skipIntro(
    player: ExoPlayer, isLive: Boolean, seriesId: String?, resumeOffer: MutableState<ResumePoint?>,
    introEndMs: MutableLongState, positionMs: MutableLongState, introSkipUsedAt: MutableLongState,
    transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState,
) {
    val ziel = introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) ?: return
    player.seekTo(ziel)
    positionMs.longValue = ziel
    introSkipUsedAt.longValue = System.currentTimeMillis()
    showTransport(transportVisibleUntil, introHintUntil)
}

/**
 * Timeshift-Taste: der erste Druck hält das Live-Bild an und nimmt ab da auf, der zweite spielt die
 * Aufnahme ab der Pause, danach hält sie an oder setzt fort.
 */
internal fun timeshiftTaste(
    currentStreamUrl: String?, player: ExoPlayer, context: Context, scope: CoroutineScope,
    timeshift: MutableState<TimeshiftAufnahme?>, playerView: MutableState<PlayerView?>,
    timeshiftSpielt: MutableState<Boolean>, timeshiftAngehalten: MutableState<Boolean>, timeshiftPausiertSeit: MutableLongState,
) {
    val aufnahme = timeshift.value
    when {
        aufnahme == null -> {
            if (currentStreamUrl.isNullOrBlank()) return
            timeshift.value = TimeshiftAufnahme(currentStreamUrl, TimeshiftAufnahme.ordner(context)).also { it.start() }
            // Das letzte Bild bleibt stehen, während der Anbieter-Strom an die Aufnahme geht.
            playerView.value?.setKeepContentOnPlayerReset(true)
            player.stop()
            timeshiftAngehalten.value = true
            timeshiftPausiertSeit.longValue = System.currentTimeMillis()
        }
        timeshiftSpielt.value -> {
            player.playWhenReady = !player.playWhenReady
            timeshiftAngehalten.value = !player.playWhenReady
        }
        else -> scope.launch {
            // Die Liste entsteht mit dem ersten fertigen Stück.
            while (!aufnahme.liste.exists() && timeshift.value === aufnahme) delay(500L)
            if (timeshift.value !== aufnahme) return@launch
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(aufnahme.liste)), 0L)
            player.prepare()
            player.playWhenReady = true
            timeshiftSpielt.value = true
            timeshiftAngehalten.value = false
        }
    }
}

/** Nächster Zeitpunkt [h]:[mi] ab [now]. */
internal fun nextOccurrenceOfTime(h: Int, mi: Int, now: Long): Long {
    val c = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, mi); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_MONTH, 1)
    return c.timeInMillis
}

internal fun startRecordingAction(
    channel: Channel?, scope: CoroutineScope, feedback: MutableState<String?>,
    menuState: MutableState<RecordMenuState>, stopAt: Long?, label: String,
) {
    menuState.value = RecordMenuState.Closed
    val ch = channel ?: return
    scope.launch {
        feedback.value = try {
            "Aufnahme läuft$label" + (RecordingApi.startRecording(ch.name, ch.streamUrl, stopAt)?.let { " ($it)" } ?: "")
        } catch (e: Exception) {
            "Aufnahme fehlgeschlagen: " + (e.message ?: "unbekannter Fehler")
        }
    }
}

internal fun performRecordOption(
    epg: List<EpgProgram>, menuState: MutableState<RecordMenuState>, streamUrl: String?, player: ExoPlayer,
    context: Context, scope: CoroutineScope, timeshift: MutableState<TimeshiftAufnahme?>, playerView: MutableState<PlayerView?>,
    timeshiftSpielt: MutableState<Boolean>, timeshiftAngehalten: MutableState<Boolean>, timeshiftPausiertSeit: MutableLongState,
    currentChannel: Channel?, feedback: MutableState<String?>, timeInput: MutableState<String>, now: MutableLongState, index: Int,
) {
    when (index) {
        0 -> {
            val laeuft = epg.firstOrNull { now.longValue in it.start until it.stop }
            startRecordingAction(currentChannel, scope, feedback, menuState, laeuft?.stop, laeuft?.let { " bis ${formatEpgTime(it.stop)}" } ?: "")
        }
        1 -> {
            timeInput.value = ""
            menuState.value = RecordMenuState.EnteringTime
        }
        2 -> startRecordingAction(currentChannel, scope, feedback, menuState, null, "")
        else -> {
            menuState.value = RecordMenuState.Closed
            timeshiftTaste(streamUrl, player, context, scope, timeshift, playerView, timeshiftSpielt, timeshiftAngehalten, timeshiftPausiertSeit)
        }
    }
}

internal fun performTransportAction(
    player: ExoPlayer, seriesId: String?, isLive: Boolean, clearIntroSkip: (String?) -> Unit, positionMs: MutableLongState,
    transportVisibleUntil: MutableLongState, introHintUntil: MutableLongState, introSkipUsedAt: MutableLongState,
    introEndMs: MutableLongState, introCandidateMs: MutableLongState, isPaused: MutableState<Boolean>,
    transportFocus: MutableState<Int?>, volumeOverlayOpen: MutableState<Boolean>, quickMenuHighlight: MutableIntState,
    quickMenuOpen: MutableState<Boolean>, action: TransportAction,
) {
    val schritt = when (action) {
        TransportAction.Back5 -> -5_000L
        TransportAction.Back30 -> -30_000L
        TransportAction.Fwd30 -> 30_000L
        TransportAction.Fwd5 -> 5_000L
        else -> 0L
    }
    when (action) {
        TransportAction.PlayPause -> togglePause(player, isPaused, transportVisibleUntil, introHintUntil)
        TransportAction.Volume -> { transportFocus.value = null; volumeOverlayOpen.value = true }
        TransportAction.Menu -> { transportFocus.value = null; quickMenuHighlight.intValue = 0; quickMenuOpen.value = true }
        else -> seekBy(
            player, seriesId, isLive, clearIntroSkip, positionMs, transportVisibleUntil, introHintUntil,
            introSkipUsedAt, introEndMs, introCandidateMs, schritt,
        )
    }
}

internal fun moveGridTime(
    windowStart: Long, channelIndex: MutableIntState, channels: List<Channel>, epgByChannel: Map<String, List<EpgProgram>>,
    selected: MutableLongState, followsNow: MutableState<Boolean>, pinnedWindowStart: MutableLongState,
    now: MutableLongState, forward: Boolean,
) {
    // Zur nächsten bzw. vorigen Sendung des Senders, ohne Programm um einen Slot.
    val sendungen = channels.getOrNull(channelIndex.intValue)?.let { epgOf(epgByChannel, it) }.orEmpty()
    val t = selected.longValue.takeIf { it > 0 } ?: now.longValue
    val ziel = if (forward) sendungen.firstOrNull { it.start > t }?.start ?: (t + EPG_GRID_SLOT_MS)
    else sendungen.lastOrNull { it.stop <= t }?.start ?: (t - EPG_GRID_SLOT_MS)
    selected.longValue = ziel
    followsNow.value = false
    pinnedWindowStart.longValue =
        if (ziel in windowStart until windowStart + EPG_GRID_WINDOW_MS) windowStart else floorToSlot(ziel)
}

internal fun activateGridSelection(
    channels: List<Channel>, channelIndex: MutableIntState, epgByChannel: Map<String, List<EpgProgram>>,
    selected: MutableLongState, now: MutableLongState, currentIndex: MutableIntState, catchUpForIndex: MutableIntState,
    catchUpProgram: MutableState<EpgProgram?>, epgGridOpen: MutableState<Boolean>,
) {
    val ch = channels.getOrNull(channelIndex.intValue) ?: return
    val sendung = epgOf(epgByChannel, ch).firstOrNull { selected.longValue in it.start until it.stop }
    // Eine vergangene Sendung eines Senders mit Archiv wird nachgeholt, sonst läuft der Sender live.
    if (sendung != null && ch.tvArchive && sendung.stop <= now.longValue) {
        catchUpForIndex.intValue = channelIndex.intValue
        catchUpProgram.value = sendung
    } else {
        catchUpProgram.value = null
    }
    currentIndex.intValue = channelIndex.intValue
    epgGridOpen.value = false
}

internal fun performQuickMenuAction(
    currentChannel: Channel?, onToggleFavorite: (Channel) -> Unit, extraFavoritesListIndices: List<Int>,
    epgEntries: List<EpgProgram>, seriesId: String?, player: ExoPlayer,
    saveIntroSkip: (String?, Long) -> Unit, clearIntroSkip: (String?) -> Unit, introErkennung: Boolean,
    onBack: () -> Unit, onToggleExtraFavorite: ((Channel, Int) -> Unit)?, currentIndex: MutableIntState,
    highlightIndex: MutableIntState, showChannelList: MutableState<Boolean>, recordOptionHighlight: MutableIntState,
    recordMenuState: MutableState<RecordMenuState>, epg: List<EpgProgram>, now: MutableLongState,
    epgHighlight: MutableIntState, epgOverlayOpen: MutableState<Boolean>, volumeOverlayOpen: MutableState<Boolean>,
    tonVersatzOverlayOpen: MutableState<Boolean>, leinwandGebogen: MutableState<Boolean>, hinweisBand: MutableState<String?>,
    sitzSchildAn: MutableState<Boolean>, stereoWahl: MutableState<Stereo3dLayout>,
    audioTracks: MutableState<List<AudioTrackOption>>, audioTrackHighlight: MutableIntState,
    audioTrackOverlayOpen: MutableState<Boolean>, subtitleTracks: MutableState<List<AudioTrackOption>>,
    subtitleHighlight: MutableIntState, subtitleOverlayOpen: MutableState<Boolean>, isLive: Boolean, context: Context,
    roomName: String?, roomCode: String?, line: Line?, catchUpProgram: MutableState<EpgProgram?>,
    introEndMs: MutableLongState, introCandidateMs: MutableLongState, quickMenuOpen: MutableState<Boolean>,
    currentStreamUrl: String?, coroutineScope: CoroutineScope, timeshift: MutableState<TimeshiftAufnahme?>,
    playerViewRef: MutableState<PlayerView?>, timeshiftSpielt: MutableState<Boolean>,
    timeshiftAngehalten: MutableState<Boolean>, timeshiftPausiertSeit: MutableLongState, retryTrigger: MutableIntState,
    action: QuickMenuAction?,
) {
    quickMenuOpen.value = false
    when (action) {
        QuickMenuAction.Channels -> { highlightIndex.intValue = currentIndex.intValue; showChannelList.value = true }
        QuickMenuAction.Record -> { recordOptionHighlight.intValue = 0; recordMenuState.value = RecordMenuState.Options }
        QuickMenuAction.ZuLive -> {
            catchUpProgram.value = null
            if (timeshift.value != null) retryTrigger.intValue++
        }
        QuickMenuAction.Leinwand -> {
            leinwandGebogen.value = !leinwandGebogen.value
            hinweisBand.value = if (leinwandGebogen.value) "Leinwand gebogen" else "Leinwand flach"
        }
        QuickMenuAction.AudioTrack -> {
            audioTrackHighlight.intValue = audioTracks.value.indexOfFirst { it.selected }.coerceAtLeast(0)
            audioTrackOverlayOpen.value = true
        }
        QuickMenuAction.Subtitles -> {
            subtitleHighlight.intValue = subtitleTracks.value.indexOfFirst { it.selected } + 1
            subtitleOverlayOpen.value = true
        }
        QuickMenuAction.TonVersatz -> tonVersatzOverlayOpen.value = true
        QuickMenuAction.Volume -> volumeOverlayOpen.value = true
        QuickMenuAction.IntroMark -> {
            // Von Hand gesetzt braucht die Marke keine Erkennung.
            val ende = player.currentPosition
            saveIntroSkip(seriesId, ende)
            introEndMs.longValue = ende
            introCandidateMs.longValue = 0L
            hinweisBand.value = "Vorspann endet bei ${formatDauer(ende)}"
        }
        QuickMenuAction.IntroForget -> {
            clearIntroSkip(seriesId)
            introEndMs.longValue = 0L
            hinweisBand.value = if (introErkennung) "Vorspann vergessen, wird neu erkannt" else "Vorspann vergessen"
        }
        QuickMenuAction.Epg -> {
            epgHighlight.intValue = epgEntries.indexOfFirst { now.longValue in it.start until it.stop }.coerceAtLeast(0)
            epgOverlayOpen.value = true
        }
        is QuickMenuAction.Zeitversatz ->
            timeshiftTaste(currentStreamUrl, player, context, coroutineScope, timeshift, playerViewRef, timeshiftSpielt, timeshiftAngehalten, timeshiftPausiertSeit)
        is QuickMenuAction.ExtraFavorite -> currentChannel?.let { onToggleExtraFavorite?.invoke(it, action.listIndex) }
        QuickMenuAction.Stereo3d -> {
            stereoWahl.value = Stereo3dLayout.entries[(stereoWahl.value.ordinal + 1) % Stereo3dLayout.entries.size]
            hinweisBand.value = "3D: ${stereoWahl.value}"
        }
        QuickMenuAction.Cinema -> {
            if (!roomCode.isNullOrBlank()) DeviceCinema.joinRoom(context, roomName.orEmpty(), roomCode)
            currentStreamUrl?.let { DeviceCinema.start(context, it, stereoWahl.value, leinwandGebogen.value, sitzSchildAn.value) }
        }
        QuickMenuAction.Exit -> onBack()
        QuickMenuAction.Favorite -> currentChannel?.let(onToggleFavorite)
        QuickMenuAction.SitzSchild -> sitzSchildAn.value = !sitzSchildAn.value
        QuickMenuAction.Settings, null -> {}
    }
}
