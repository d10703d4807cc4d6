/*
 * Translates D-pad and remote key-down events on the player screen into state changes and playback
 * calls. Each call walks a fixed priority chain and the first open layer handles the key and
 * returns. The order is the record menu, then the subtitle, audio track, volume and audio-offset
 * overlays, then transport-bar focus, channel list, quick menu, EPG grid and EPG strip, and only
 * then normal mode. Most inputs are MutableState holders shared with the screen, so a write such
 * as quickMenuOpen.value = true decides which branch the next key reaches. Returning true consumes
 * the event; false lets it propagate.
 */
package de.mireria.iptvplayer.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import de.mireria.iptvplayer.data.audio.TonVersatzProcessor
import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.data.model.EpgProgram
import de.mireria.iptvplayer.data.model.Line
import de.mireria.iptvplayer.data.repository.ResumePoint
import de.mireria.iptvplayer.data.timeshift.TimeshiftAufnahme
import de.mireria.iptvplayer.data.util.Stereo3dLayout
import kotlinx.coroutines.CoroutineScope

/**
 * Tastenbehandlung des Player-Bildschirms (D-Pad/Fernbedienung). Offene modale Menüs haben Vorrang vor dem
 * normalen Modus; gibt `true` zurück, wenn die Taste verbraucht wurde.
 */
@Suppress("DEPRECATION")
internal class PlayerScreenKeyHandler(
    private val transportActions: List<TransportAction>,
    private val channels: List<Channel>,
    private val quickMenuActions: List<QuickMenuAction>,
    private val isLive: Boolean,
    private val epgEntries: List<EpgProgram>,
    private val currentChannel: Channel?,
    private val canZap: Boolean,
    private val recordMenuState: MutableState<RecordMenuState>,
    private val recordOptionHighlight: MutableIntState,
    private val channelEpg: List<EpgProgram>,
    private val currentStreamUrl: String?,
    private val player: ExoPlayer,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val timeshift: MutableState<TimeshiftAufnahme?>,
    private val playerViewRef: MutableState<PlayerView?>,
    private val timeshiftSpielt: MutableState<Boolean>,
    private val timeshiftAngehalten: MutableState<Boolean>,
    private val timeshiftPausiertSeit: MutableLongState,
    private val recordFeedback: MutableState<String?>,
    private val recordTimeInput: MutableState<String>,
    private val now: MutableLongState,
    private val subtitleOverlayOpen: MutableState<Boolean>,
    private val subtitleTracks: MutableState<List<AudioTrackOption>>,
    private val subtitleHighlight: MutableIntState,
    private val subtitlesDisabled: MutableState<Boolean>,
    private val audioTrackOverlayOpen: MutableState<Boolean>,
    private val audioTracks: MutableState<List<AudioTrackOption>>,
    private val audioTrackHighlight: MutableIntState,
    private val volumeOverlayOpen: MutableState<Boolean>,
    private val onVolumePercentChange: ((Int) -> Unit)?,
    private val volumePercent: Int,
    private val tonVersatzOverlayOpen: MutableState<Boolean>,
    private val onTonVersatzMsChange: ((Int) -> Unit)?,
    private val tonVersatzMs: Int,
    private val transportFocus: MutableState<Int?>,
    private val transportVisibleUntil: MutableLongState,
    private val introHintUntil: MutableLongState,
    private val seriesId: String?,
    private val clearIntroSkip: (String?) -> Unit,
    private val positionMs: MutableLongState,
    private val introSkipUsedAt: MutableLongState,
    private val introEndMs: MutableLongState,
    private val introCandidateMs: MutableLongState,
    private val isPaused: MutableState<Boolean>,
    private val quickMenuHighlight: MutableIntState,
    private val quickMenuOpen: MutableState<Boolean>,
    private val showChannelList: MutableState<Boolean>,
    private val highlightIndex: MutableIntState,
    private val currentIndex: MutableIntState,
    private val onToggleFavorite: (Channel) -> Unit,
    private val extraFavoritesListIndices: List<Int>,
    private val saveIntroSkip: (String?, Long) -> Unit,
    private val introErkennung: Boolean,
    private val onBack: () -> Unit,
    private val onToggleExtraFavorite: ((Channel, Int) -> Unit)?,
    private val epgHighlight: MutableIntState,
    private val epgOverlayOpen: MutableState<Boolean>,
    private val leinwandGebogen: MutableState<Boolean>,
    private val hinweisBand: MutableState<String?>,
    private val sitzSchildAn: MutableState<Boolean>,
    private val stereoWahl: MutableState<Stereo3dLayout>,
    private val roomName: String?,
    private val roomCode: String?,
    private val line: Line?,
    private val catchUpProgram: MutableState<EpgProgram?>,
    private val retryTrigger: MutableIntState,
    private val showOverlay: MutableState<Boolean>,
    private val epgGridOpen: MutableState<Boolean>,
    private val gridChannelIndex: MutableIntState,
    private val gridWindowStart: Long,
    private val epgByChannel: Map<String, List<EpgProgram>>,
    private val gridSelectedTime: MutableLongState,
    private val gridFollowsNow: MutableState<Boolean>,
    private val gridPinnedWindowStart: MutableLongState,
    private val catchUpForIndex: MutableIntState,
    private val resumeOffer: MutableState<ResumePoint?>,
    private val playbackStatus: MutableState<PlaybackStatus>,
) : (KeyEvent) -> Boolean {
    // Checks each modal layer in a fixed order and returns early from the first open one. Because
    // of that order, an open record menu swallows keys even while, say, the quick menu flag is
    // also set. Only the channel-list layer and normal mode can return false for a key they do not
    // handle.
    override operator fun invoke(keyEvent: KeyEvent): Boolean {
        // Nur KeyDown wird behandelt; KeyUp und andere Ereignisse bleiben unverbraucht.
        if (keyEvent.type != KeyEventType.KeyDown) return false

        // 1) Aufnahme-Menü hat höchste Priorität (modal)
        when (recordMenuState.value) {
            is RecordMenuState.Options -> {
                // The options menu has exactly four entries, hard-wired as the modulus below; the
                // highlight wraps, so Up from 0 gives (0 - 1 + 4) % 4 = 3.
                when (keyEvent.key) {
                    Key.DirectionUp -> recordOptionHighlight.value = (recordOptionHighlight.value - 1 + 4) % 4
                    Key.DirectionDown -> recordOptionHighlight.value = (recordOptionHighlight.value + 1) % 4
                    // Confirming hands the current highlight index to performRecordOption together
                    // with every piece of recording and timeshift state, so that function alone
                    // decides what each of the four indices does.
                    Key.DirectionCenter, Key.Enter -> performRecordOption(
                        epg = channelEpg, menuState = recordMenuState, streamUrl = currentStreamUrl,
                        player = player, context = context, scope = coroutineScope, timeshift = timeshift,
                        playerView = playerViewRef, timeshiftSpielt = timeshiftSpielt,
                        timeshiftAngehalten = timeshiftAngehalten, timeshiftPausiertSeit = timeshiftPausiertSeit,
                        currentChannel = currentChannel, feedback = recordFeedback, timeInput = recordTimeInput,
                        now = now,
                        index = recordOptionHighlight.value,
                    )
                    // Back closes the menu entirely rather than stepping back a level; only the
                    // time-entry state has a step back to Options.
                    Key.Back -> recordMenuState.value = RecordMenuState.Closed
                    else -> {}
                }
                // Every key is consumed while the options menu is open, including ones that fall
                // into the empty else branch.
                return true
            }
            is RecordMenuState.EnteringTime -> {
                when (keyEvent.key) {
                    // Confirm only acts on exactly four typed digits; shorter input leaves the
                    // menu open and changes nothing, so the user can keep typing.
                    Key.DirectionCenter, Key.Enter -> {
                        if (recordTimeInput.value.length == 4) {
                            // Only digits can be appended to recordTimeInput, so the two-character
                            // slices always parse; e.g. "0730" gives h = 7 and mi = 30.
                            val h = recordTimeInput.value.substring(0, 2).toInt()
                            val mi = recordTimeInput.value.substring(2, 4).toInt()
                            // Out-of-range values are silently ignored: "2561" parses to 25 and 61
                            // and fails this check, leaving the input as typed for correction with
                            // Back.
                            if (h in 0..23 && mi in 0..59) {
                                // The stop time is derived from the entered hour and minute and
                                // the shared now clock, not from the player position.
                                val stopAt = nextOccurrenceOfTime(h, mi, now.value)
                                // The label suffix is rebuilt from the raw digits, so "0730" shows
                                // as " bis 07:30" with leading zeros kept.
                                startRecordingAction(
                                    currentChannel, coroutineScope, recordFeedback,
                                    recordMenuState, stopAt,
                                    " bis ${recordTimeInput.value.substring(0, 2)}:${recordTimeInput.value.substring(2, 4)}"
                                )
                            }
                        }
                    }
                    Key.Back -> {
                        // Back works as a backspace while there is input and only leaves time
                        // entry once the field is empty, returning to the options list rather than
                        // closing.
                        if (recordTimeInput.value.isNotEmpty()) {
                            recordTimeInput.value = recordTimeInput.value.dropLast(1)
                        } else {
                            recordMenuState.value = RecordMenuState.Options
                        }
                    }
                    else -> {
                        // Ziffer 0-9? android.view.KeyEvent.KEYCODE_0 ist 7, KEYCODE_9 ist 16
                        val code = keyEvent.key.nativeKeyCode - android.view.KeyEvent.KEYCODE_0
                        // Subtracting KEYCODE_0 maps digit keys onto 0..9 (the 5 key yields 5);
                        // any other key lands outside that range and is ignored, as is a fifth
                        // digit.
                        if (code in 0..9 && recordTimeInput.value.length < 4) {
                            recordTimeInput.value = recordTimeInput.value + code.toString()
                        }
                    }
                }
                // All keys are consumed during time entry so stray presses cannot zap channels
                // behind the open menu.
                return true
            }
            else -> {}
        }

        // 2) Untertitel-Spur-Menü (modal)
        if (subtitleOverlayOpen.value) {
            // Index 0 is the disable entry and index i selects track i - 1; with two tracks total
            // is 3, and Up from 0 wraps to 2, the second track.
            val total = subtitleTracks.value.size + 1  // +1 für "Deaktivieren"
            when (keyEvent.key) {
                Key.DirectionUp ->
                    subtitleHighlight.value = (subtitleHighlight.value - 1 + total) % total
                Key.DirectionDown ->
                    subtitleHighlight.value = (subtitleHighlight.value + 1) % total
                Key.DirectionCenter, Key.Enter -> {
                    if (subtitleHighlight.value == 0) {
                        // Disabling goes through disableSubtitles, which receives both the
                        // disabled flag and the overlay flag so it can update them alongside the
                        // player.
                        disableSubtitles(player, subtitlesDisabled, subtitleOverlayOpen)
                    } else {
                        // getOrNull guards against the highlight pointing past a track list that
                        // shrank while the overlay was open; then Enter does nothing.
                        subtitleTracks.value.getOrNull(subtitleHighlight.value - 1)?.let {
                            selectSubtitleTrack(player, subtitlesDisabled, subtitleOverlayOpen, it)
                        }
                    }
                }
                Key.Back -> subtitleOverlayOpen.value = false
                else -> {}
            }
            // Every key is consumed while the subtitle menu is open.
            return true
        }

        // 2b) Tonspur-Menü (modal) — Hoch/Runter wählt, OK übernimmt, Zurück schließt
        if (audioTrackOverlayOpen.value) {
            when (keyEvent.key) {
                // The isNotEmpty guard keeps the modulo from dividing by zero when no audio tracks
                // are known; Up then does nothing.
                Key.DirectionUp -> if (audioTracks.value.isNotEmpty()) {
                    audioTrackHighlight.value =
                        (audioTrackHighlight.value - 1 + audioTracks.value.size) % audioTracks.value.size
                }
                Key.DirectionDown -> if (audioTracks.value.isNotEmpty()) {
                    audioTrackHighlight.value = (audioTrackHighlight.value + 1) % audioTracks.value.size
                }
                Key.DirectionCenter, Key.Enter -> {
                    // Here the highlight maps straight onto the track list, with no extra entry,
                    // unlike the subtitle menu.
                    audioTracks.value.getOrNull(audioTrackHighlight.value)?.let {
                        selectAudioTrack(player, audioTrackOverlayOpen, it)
                    }
                }
                Key.Back -> audioTrackOverlayOpen.value = false
                else -> {}
            }
            return true
        }

        // 2c) Lautstärke-Regler (modal) — links/rechts stufenweise, OK/Zurück schließt
        if (volumeOverlayOpen.value) {
            when (keyEvent.key) {
                // Left and Down both lower the volume in steps of 5 percent from the volumePercent
                // value captured when this handler was built; any limits are left to changeVolume.
                Key.DirectionLeft, Key.DirectionDown ->
                    changeVolume(
                        onVolumePercentChange, volumePercent, volumeOverlayOpen,
                        -5
                    )
                Key.DirectionRight, Key.DirectionUp ->
                    changeVolume(
                        onVolumePercentChange, volumePercent, volumeOverlayOpen,
                        5
                    )
                // Confirm and Back both just close the slider, because each step has already been
                // applied through the callback.
                Key.DirectionCenter, Key.Enter, Key.Back -> volumeOverlayOpen.value = false
                else -> {}
            }
            return true
        }

        // Audio-offset slider, modal like the volume slider: Left/Down and Right/Up shift by one
        // TonVersatzProcessor.SCHRITT_MS step from the captured tonVersatzMs, and Confirm or Back
        // closes it.
        if (tonVersatzOverlayOpen.value) {
            when (keyEvent.key) {
                Key.DirectionLeft, Key.DirectionDown ->
                    changeTonVersatz(
                        onTonVersatzMsChange, tonVersatzMs, tonVersatzOverlayOpen,
                        -TonVersatzProcessor.SCHRITT_MS
                    )
                Key.DirectionRight, Key.DirectionUp ->
                    changeTonVersatz(
                        onTonVersatzMsChange, tonVersatzMs, tonVersatzOverlayOpen,
                        TonVersatzProcessor.SCHRITT_MS
                    )
                // Closing keeps the offset already set, since every step was passed on immediately
                // through onTonVersatzMsChange.
                Key.DirectionCenter, Key.Enter, Key.Back -> tonVersatzOverlayOpen.value = false
                else -> {}
            }
            return true
        }

        // 2d) Knopfleisten-Fokus (modal) — links/rechts den Fokus, OK führt den fokussierten Knopf aus,
        //     hoch/Zurück verlässt die Leiste ohne etwas zu tun.
        if (transportFocus.value != null) {
            // The null check above makes the elvis fallback unreachable in practice; it only gives
            // focus a non-null type.
            val focus = transportFocus.value ?: 0
            when (keyEvent.key) {
                Key.DirectionLeft -> {
                    // Focus wraps around the button row; with five actions, Left from 0 gives (0 -
                    // 1 + 5) % 5 = 4.
                    transportFocus.value = (focus - 1 + transportActions.size) % transportActions.size
                    // Each focus move calls showTransport with the visibility timestamps, so
                    // navigating the bar keeps it on screen.
                    showTransport(transportVisibleUntil, introHintUntil)
                }
                Key.DirectionRight -> {
                    transportFocus.value = (focus + 1) % transportActions.size
                    showTransport(transportVisibleUntil, introHintUntil)
                }
                // The focused button is looked up by index in transportActions and passed to
                // performTransportAction; focus is not cleared here, so the bar stays focused
                // unless that function changes transportFocus.
                Key.DirectionCenter, Key.Enter -> performTransportAction(
                    player = player, seriesId = seriesId, isLive = isLive,
                    clearIntroSkip = clearIntroSkip, positionMs = positionMs,
                    transportVisibleUntil = transportVisibleUntil,
                    introHintUntil = introHintUntil,
                    introSkipUsedAt = introSkipUsedAt, introEndMs = introEndMs,
                    introCandidateMs = introCandidateMs, isPaused = isPaused,
                    transportFocus = transportFocus, volumeOverlayOpen = volumeOverlayOpen,
                    quickMenuHighlight = quickMenuHighlight, quickMenuOpen = quickMenuOpen,
                    action = transportActions[focus],
                )
                Key.DirectionUp, Key.Back -> {
                    // Clearing focus to null is what ends this modal layer; the next key goes to
                    // the lower layers again.
                    transportFocus.value = null
                    showTransport(transportVisibleUntil, introHintUntil)
                }
                else -> {}
            }
            return true
        }

        // 2b) Kanalliste offen → Pfeiltasten navigieren darin; OK tuned um; Zurück oder Links schließt.
        if (showChannelList.value) {
            // This is the one modal layer that returns false for unhandled keys, so keys like Menu
            // or Info pass through to other handlers while the list is open.
            when (keyEvent.key) {
                // Up and Down wrap through all channels; with 10 channels, Up from index 0 gives
                // index 9.
                Key.DirectionUp ->
                    if (channels.isNotEmpty()) highlightIndex.value =
                        (highlightIndex.value - 1 + channels.size) % channels.size
                Key.DirectionDown ->
                    if (channels.isNotEmpty()) highlightIndex.value =
                        (highlightIndex.value + 1) % channels.size
                Key.DirectionCenter, Key.Enter -> {
                    // Hervorgehobenen Sender übernehmen und Liste schließen.
                    currentIndex.value = highlightIndex.value
                    showChannelList.value = false
                }
                // Left closes the list as well, mirroring normal mode, where Left opens it.
                Key.Back, Key.DirectionLeft -> showChannelList.value = false
                else -> return false
            }
            return true
        }

        // 2c) Schnellmenü offen → Links/Rechts wählt eine Aktion, Zurück schließt.
        if (quickMenuOpen.value) {
            when (keyEvent.key) {
                // Left and Right cycle the actions with wrap-around and do nothing when the list
                // is empty, which avoids a modulo by zero.
                Key.DirectionLeft -> if (quickMenuActions.isNotEmpty()) {
                    quickMenuHighlight.value = (quickMenuHighlight.value - 1 + quickMenuActions.size) % quickMenuActions.size
                }
                Key.DirectionRight -> if (quickMenuActions.isNotEmpty()) {
                    quickMenuHighlight.value = (quickMenuHighlight.value + 1) % quickMenuActions.size
                }
                // getOrNull yields a null action when the list is empty or the highlight is out of
                // range; performQuickMenuAction receives almost all of the screen state because a
                // single entry can open other overlays, switch channels or start recording.
                Key.DirectionCenter, Key.Enter ->
                    performQuickMenuAction(
                        currentChannel, onToggleFavorite, extraFavoritesListIndices, epgEntries, seriesId, player,
                        saveIntroSkip = saveIntroSkip, clearIntroSkip = clearIntroSkip, introErkennung = introErkennung,
                        onBack = onBack, onToggleExtraFavorite = onToggleExtraFavorite,
                        currentIndex = currentIndex, highlightIndex = highlightIndex,
                        showChannelList = showChannelList,
                        recordOptionHighlight = recordOptionHighlight, recordMenuState = recordMenuState,
                        epg = channelEpg, now = now,
                        epgHighlight = epgHighlight, epgOverlayOpen = epgOverlayOpen,
                        volumeOverlayOpen = volumeOverlayOpen,
                        tonVersatzOverlayOpen = tonVersatzOverlayOpen,
                        leinwandGebogen = leinwandGebogen, hinweisBand = hinweisBand,
                        sitzSchildAn = sitzSchildAn, stereoWahl = stereoWahl,
                        audioTracks = audioTracks, audioTrackHighlight = audioTrackHighlight,
                        audioTrackOverlayOpen = audioTrackOverlayOpen,
                        subtitleTracks = subtitleTracks, subtitleHighlight = subtitleHighlight,
                        subtitleOverlayOpen = subtitleOverlayOpen,
                        isLive = isLive,
                        context = context,
                        roomName = roomName,
                        roomCode = roomCode,
                        line = line,
                        catchUpProgram = catchUpProgram,
                        introEndMs = introEndMs,
                        introCandidateMs = introCandidateMs,
                        quickMenuOpen = quickMenuOpen,
                        currentStreamUrl = currentStreamUrl, coroutineScope = coroutineScope, timeshift = timeshift,
                        playerViewRef = playerViewRef, timeshiftSpielt = timeshiftSpielt,
                        timeshiftAngehalten = timeshiftAngehalten, timeshiftPausiertSeit = timeshiftPausiertSeit,
                        retryTrigger = retryTrigger,
                        action = quickMenuActions.getOrNull(quickMenuHighlight.value),
                    )
                Key.Back -> quickMenuOpen.value = false
                // Up and Down close the menu only in live mode, turning the info bar back on; in
                // VOD they are consumed without effect.
                Key.DirectionUp, Key.DirectionDown ->
                    // Live: Schnellmenü schließen und zur Info-Leiste zurück.
                    if (isLive) {
                        quickMenuOpen.value = false
                        showOverlay.value = true
                    }
                else -> {}
            }
            // The quick menu consumes every key, so normal-mode zapping is unreachable while it is
            // open.
            return true
        }

        // 2d) EPG-Gitter (Live-TV) → hoch/runter wechselt den Sender, links/rechts die Zeit; OK aktiviert
        //     die Auswahl.
        if (epgGridOpen.value) {
            when (keyEvent.key) {
                // Channel rows wrap like the channel list; gridChannelIndex is separate from
                // currentIndex, so browsing the grid never changes the playing channel.
                Key.DirectionUp -> if (channels.isNotEmpty()) {
                    gridChannelIndex.intValue = (gridChannelIndex.intValue - 1 + channels.size) % channels.size
                }
                Key.DirectionDown -> if (channels.isNotEmpty()) {
                    gridChannelIndex.intValue = (gridChannelIndex.intValue + 1) % channels.size
                }
                // Time steps go through moveGridTime, which gets the window start, the current
                // channel's EPG, the selection, the follow-now flag and the pinned start, so it
                // can move between programmes and shift the window.
                Key.DirectionLeft ->
                    moveGridTime(
                        windowStart = gridWindowStart, channelIndex = gridChannelIndex,
                        channels = channels, epgByChannel = epgByChannel,
                        selected = gridSelectedTime, followsNow = gridFollowsNow,
                        pinnedWindowStart = gridPinnedWindowStart, now = now,
                        forward = false,
                    )
                Key.DirectionRight ->
                    moveGridTime(
                        windowStart = gridWindowStart, channelIndex = gridChannelIndex,
                        channels = channels, epgByChannel = epgByChannel,
                        selected = gridSelectedTime, followsNow = gridFollowsNow,
                        pinnedWindowStart = gridPinnedWindowStart, now = now,
                        forward = true,
                    )
                // Confirm hands the selected channel and time to activateGridSelection, which
                // receives currentIndex and the catch-up holders and can therefore either tune in
                // or start a catch-up.
                Key.DirectionCenter, Key.Enter ->
                    activateGridSelection(
                        channels = channels, channelIndex = gridChannelIndex,
                        epgByChannel = epgByChannel, selected = gridSelectedTime, now = now,
                        currentIndex = currentIndex, catchUpForIndex = catchUpForIndex,
                        catchUpProgram = catchUpProgram, epgGridOpen = epgGridOpen,
                    )
                Key.Back -> epgGridOpen.value = false
                else -> {}
            }
            return true
        }

        // 2e) EPG-Leiste offen (Sendungen des aktuellen Senders) → hoch/runter wählt, OK holt eine
        //     vergangene Sendung nach.
        if (epgOverlayOpen.value) {
            when (keyEvent.key) {
                // Up and Down move through epgEntries with wrap-around, guarded against an empty
                // list.
                Key.DirectionUp -> if (epgEntries.isNotEmpty()) {
                    epgHighlight.value = (epgHighlight.value - 1 + epgEntries.size) % epgEntries.size
                }
                Key.DirectionDown -> if (epgEntries.isNotEmpty()) {
                    epgHighlight.value = (epgHighlight.value + 1) % epgEntries.size
                }
                Key.DirectionCenter, Key.Enter -> {
                    // Nur bereits beendete Sendungen eines Senders mit Archiv sind nachholbar.
                    val selected = epgEntries.getOrNull(epgHighlight.value)
                    val ch = currentChannel
                    // The channel must have tvArchive set and the programme must already be over;
                    // a programme whose stop equals now.value exactly counts as over.
                    if (selected != null && ch != null && ch.tvArchive &&
                        selected.stop <= now.value
                    ) {
                        // Storing the current channel index ties the catch-up to this channel; the
                        // programme itself goes into catchUpProgram, and the strip closes only
                        // when a catch-up actually starts.
                        catchUpForIndex.intValue = currentIndex.intValue
                        catchUpProgram.value = selected
                        epgOverlayOpen.value = false
                    }
                }
                // When the conditions are not met, Confirm leaves the strip open so another
                // programme can be picked or Back pressed.
                Key.Back -> epgOverlayOpen.value = false
                else -> {}
            }
            return true
        }

        // 3) Normaler Modus
        return when (keyEvent.key) {
            // Up on the remote opens the quick menu only when live, the info overlay is visible
            // and there are actions; it always starts on the first action.
            Key.DirectionUp, Key.ChannelUp -> {
                // Live-TV mit sichtbarer Info-Leiste: hoch öffnet das Schnellmenü. Sonst (und immer bei
                // ChannelUp) zum nächsten Sender.
                if (keyEvent.key == Key.DirectionUp && isLive && showOverlay.value && quickMenuActions.isNotEmpty()) {
                    quickMenuHighlight.value = 0
                    quickMenuOpen.value = true
                } else if (channels.isNotEmpty()) {
                    // Up and ChannelUp step to the next index with wrap-around: with 10 channels,
                    // index 9 goes to 0.
                    currentIndex.value = (currentIndex.value + 1) % channels.size
                }
                true
            }
            // Down tries three things in order: the quick menu (same conditions as Up), then
            // focusing the transport bar when it is visible, and otherwise the previous channel.
            Key.DirectionDown, Key.ChannelDown -> {
                if (keyEvent.key == Key.DirectionDown && isLive && showOverlay.value && quickMenuActions.isNotEmpty()) {
                    quickMenuHighlight.value = 0
                    quickMenuOpen.value = true
                } else if (transportBarVisible(isLive, isPaused, transportFocus, transportVisibleUntil)) {
                    // indexOf returns -1 when PlayPause is not in the list; coerceAtLeast(0) then
                    // falls back to the first button, so focus is never negative.
                    transportFocus.value = transportActions.indexOf(TransportAction.PlayPause).coerceAtLeast(0)
                    showTransport(transportVisibleUntil, introHintUntil)
                } else if (channels.isNotEmpty()) {
                    // Previous channel with wrap-around: with 10 channels, index 0 goes to 9.
                    currentIndex.value = (currentIndex.value - 1 + channels.size) % channels.size
                }
                true
            }
            // Left checks in this order: VOD seeks back 30 s, live timeshift playback rewinds 30
            // s, and otherwise the channel list opens if zapping is allowed. When none applies the
            // key is still consumed.
            Key.DirectionLeft -> {
                // VOD (Film/Serie): Links = 30 Sekunden zurück innerhalb des Films/der Serie.
                if (!isLive) {
                    // seekBy receives the intro-skip state, so an ordinary seek can update intro
                    // detection and the transport-bar timers at the same time.
                    seekBy(
                        player, seriesId, isLive, clearIntroSkip, positionMs,
                        transportVisibleUntil,
                        introHintUntil, introSkipUsedAt, introEndMs, introCandidateMs,
                        -30_000L,
                    )
                } else if (timeshiftSpielt.value) {
                    // Während der Timeshift-Wiedergabe: Links = 30 s zurück
                    timeshiftSpulen(player, -30_000L)
                } else if (canZap) {
                    // Native Kanalliste: vom aktuellen Kanal aus fokussieren.
                    highlightIndex.value = currentIndex.value
                    // The highlight starts on the channel that is playing, so the list opens at
                    // the current position rather than at the top.
                    showChannelList.value = true
                }
                true
            }
            // Intro skipping has priority over seeking: introSkipTargetOrNull is asked first with
            // the resume offer and intro end, and only a null result falls through to the VOD,
            // timeshift or volume cases.
            Key.DirectionRight -> {
                // Rechts = Intro überspringen, wenn möglich, sonst 30 s vor (VOD bzw. Timeshift) oder
                // Lautstärke-Regler (Live).
                if (introSkipTargetOrNull(isLive, seriesId, resumeOffer, introEndMs, player) != null) {
                    skipIntro(
                        player, isLive, seriesId, resumeOffer, introEndMs, positionMs,
                        introSkipUsedAt,
                        transportVisibleUntil, introHintUntil
                    )
                } else if (!isLive) {
                    // Forward seeks use the same +30 000 ms step as the -30 000 ms Left seek, so
                    // Left and Right are symmetric.
                    seekBy(
                        player, seriesId, isLive, clearIntroSkip, positionMs,
                        transportVisibleUntil,
                        introHintUntil, introSkipUsedAt, introEndMs, introCandidateMs, 30_000L,
                    )
                } else if (timeshiftSpielt.value) {
                    timeshiftSpulen(player, 30_000L)
                } else {
                    // Lautstärke-Regler öffnen.
                    volumeOverlayOpen.value = true
                }
                true
            }
            // Info/i-Taste blendet die Kanal-/Titelleiste über dem Stream ein, Menu-Taste öffnet das
            // Schnellmenü.
            Key.Info -> {
                // Info only ever turns the overlay on; turning it off is left to the Confirm
                // toggle or other code.
                showOverlay.value = true
                true
            }
            // Aufnahme-Taste wird verbraucht, löst aber nichts aus.
            Key.MediaRecord -> true
            // Menu opens the quick menu at the first action in both live and VOD and, unlike
            // Up/Down, does not check whether any actions exist.
            Key.Menu -> {
                quickMenuHighlight.value = 0
                quickMenuOpen.value = true
                true
            }
            // Nach Fehler: neu versuchen. Live: Timeshift-Taste bzw. Info-Leiste umschalten. VOD: Schnellmenü.
            Key.DirectionCenter, Key.Enter -> {
                // An error state takes priority over live and VOD handling, so Confirm always
                // retries first; retryTrigger is only ever incremented, and the change of value is
                // the signal.
                if (playbackStatus.value is PlaybackStatus.Error) {
                    // Nach einem Fehler: sofort neu versuchen.
                    retryTrigger.intValue += 1
                } else if (isLive) {
                    // Mit laufendem Timeshift: Timeshift-Taste. Sonst die Kanal-Info ein-/ausblenden.
                    if (timeshift.value != null) {
                        // With an active timeshift recording, Confirm goes to timeshiftTaste with
                        // the stream URL and all timeshift flags instead of toggling the overlay.
                        timeshiftTaste(
                            currentStreamUrl, player, context, coroutineScope, timeshift,
                            playerViewRef,
                            timeshiftSpielt, timeshiftAngehalten, timeshiftPausiertSeit
                        )
                    } else {
                        // Without timeshift, Confirm toggles the info overlay, which in turn
                        // decides whether Up and Down open the quick menu.
                        showOverlay.value = !showOverlay.value
                    }
                } else {
                    // VOD: Schnellmenü öffnen.
                    quickMenuHighlight.value = 0
                    // In VOD Confirm opens the quick menu even when quickMenuActions is empty; the
                    // quick-menu layer then passes a null action on Confirm.
                    quickMenuOpen.value = true
                }
                true
            }
            // Back is consumed only when there is something to undo in the player: a catch-up is
            // dropped first, then a timeshift restarts playback; otherwise false lets the screen's
            // normal back handling leave the player.
            Key.Back -> {
                when {
                    // Nachholen einer archivierten Sendung offen → Rückkehr zum Live-Programm.
                    catchUpProgram.value != null -> {
                        // Setting catchUpProgram to null is the whole exit from catch-up;
                        // catchUpForIndex is left as it is.
                        catchUpProgram.value = null
                        true
                    }
                    timeshift.value != null -> {
                        // Mit Timeshift: Wiedergabe neu anstoßen
                        retryTrigger.intValue += 1
                        // With timeshift active, Back never leaves the screen, because it consumes
                        // the key after bumping retryTrigger.
                        true
                    }
                    else -> false  // → normales Back
                }
            }
            else -> false
        }
    }
}
