/*
 * Turns ExoPlayer callbacks into writes on Compose state holders shared with the player screen.
 * onTracksChanged rebuilds the flattened audio and subtitle lists, and onPlayerError later indexes
 * that audio list with failedAudioTracks to pick a fallback track. onPlayerError allows two
 * consecutive automatic retries for the retryable error codes, and onPlaybackStateChanged resets
 * that count on reaching READY. Every failure path logs a PlaybackErrorEvent, with the item name
 * taken from channels at currentIndex.
 */
package de.mireria.iptvplayer.ui.screens

import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer

import de.mireria.iptvplayer.data.model.Channel
import de.mireria.iptvplayer.util.PlaybackErrorDiagnostics
import de.mireria.iptvplayer.util.PlaybackErrorEvent
import de.mireria.iptvplayer.util.ZapDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Start- und Abspielereignisse des Players: zeitlicher Zap-Messwert,
 * automatische Wiederholung, endgültiger Ausfall, Scheitern ohne
 * Tonabspieler (nächste Spur, dann Ton aus) und Statuswechsel. Das
 * Fehlerprotokoll hält darüber im Diagnosebericht Rechenschaft.
 */
internal class PlayerListener(
	private val zapStartedAt: MutableLongState,
	private val fastZap: Boolean,
	private val autoRetriesUsed: MutableIntState,
	private val endedTrigger: MutableIntState,
	private val playbackStatus: MutableState<PlaybackStatus>,
	private val audioTracks: MutableState<List<AudioTrackOption>>,
	private val subtitleTracks: MutableState<List<AudioTrackOption>>,
	private val subtitlesDisabled: MutableState<Boolean>,
	private val videoFormatOhneDecoder: MutableState<String?>,
	private val player: ExoPlayer,
	private val channels: List<Channel>,
	private val isLive: Boolean,
	private val coroutineScope: CoroutineScope,
	private val audioGivenUp: MutableState<Boolean>,
	private val failedAudioTracks: MutableIntState,
	private val audioGivenUpNotice: MutableState<Boolean>,
	private val currentIndex: MutableIntState,
	private val pendingSeekMs: MutableState<Long>,
	private val retryTrigger: MutableIntState,
) : Player.Listener {
	/**
	 * A zapStartedAt of 0 means no measurement is pending, and clearing it after recording counts
	 * each zap only once; for example, a start at 10 000 ms and READY at 10 850 ms records 850 ms.
	 */
	override fun onPlaybackStateChanged(state: Int) {
		if (state == Player.STATE_READY) {
			val started = zapStartedAt.longValue
			if (started != 0L) {
				ZapDiagnostics.record(SystemClock.elapsedRealtime() - started, fastZap)
				zapStartedAt.longValue = 0L
			}
			// Keine Wiederholung in Folge mehr – der Zugang ist gesund.
			autoRetriesUsed.intValue = 0
		}
		// Incrementing gives a new counter value on every end, so observers fire even when
		// playback ends twice in a row.
		if (state == Player.STATE_ENDED) {
			endedTrigger.intValue++
		}
		// Only BUFFERING and READY replace the status, so an Error or Retrying status set in
		// onPlayerError survives the IDLE and ENDED transitions.
		playbackStatus.value = when (state) {
			Player.STATE_BUFFERING -> PlaybackStatus.Buffering
			Player.STATE_READY -> PlaybackStatus.Ready
			else -> playbackStatus.value
		}
	}

	override fun onTracksChanged(tracks: Tracks) {
		// Every group of the given type is flattened into one list with one entry per track, and
		// subtitles reuse AudioTrackOption.
		fun optionen(trackType: @C.TrackType Int) =
			tracks.groups.filter { it.type == trackType }.flatMap { group ->
				(0 until group.length).map { index ->
					AudioTrackOption(
						group = group.mediaTrackGroup,
						indexInGroup = index,
						label = audioTrackLabel(group.getTrackFormat(index)),
						selected = group.isTrackSelected(index),
					)
				}
			}
		audioTracks.value = optionen(C.TRACK_TYPE_AUDIO)
		subtitleTracks.value = optionen(C.TRACK_TYPE_TEXT)
		// An empty subtitle list also counts as disabled.
		subtitlesDisabled.value = subtitleTracks.value.none { it.selected }
		videoFormatOhneDecoder.value = unspielbaresVideoformat(tracks)
	}

	override fun onPlayerError(error: PlaybackException) {
		val code = error.errorCodeName
		val detail = describeFailure(error)
		// Scheitert der Decoder einer Tonspur, wird derselbe Fehler nicht
		// wiederholt: Der Player schaltet auf die nächste Spur um, und ist
		// keine mehr übrig, stellt er den Ton ab.
		val scheitertTon = error is ExoPlaybackException &&
			error.type == ExoPlaybackException.TYPE_RENDERER &&
			MimeTypes.isAudio(error.rendererFormat?.sampleMimeType) &&
			(error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
		// Once audioGivenUp is set, later audio decoder errors skip this branch and go through the
		// retry checks below.
		if (scheitertTon && !audioGivenUp.value) {
			// failedAudioTracks is a position in the flattened audioTracks list; starting from 0,
			// the next try is entry 1, and with two entries a second failure finds nothing at 2
			// and disables audio.
			val naechste = failedAudioTracks.intValue + 1
			val naechsteSpur = audioTracks.value.getOrNull(naechste)
			if (naechsteSpur != null) {
				failedAudioTracks.intValue = naechste
				// setOverrideForType replaces any existing override for the audio type, so only
				// the newest fallback track is forced.
				player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
					.setOverrideForType(
						TrackSelectionOverride(
							naechsteSpur.group,
							naechsteSpur.indexInGroup,
						),
					)
					.build()
			} else {
				audioGivenUp.value = true
				audioGivenUpNotice.value = true
				player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
					.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
					.build()
				PlaybackErrorDiagnostics.record(PlaybackErrorEvent(
					atMs = System.currentTimeMillis(),
					itemName = channels.getOrNull(currentIndex.intValue)?.name.orEmpty(),
					isLive = isLive, errorCode = code,
					message = "Keine abspielbare Tonspur, Ton abgeschaltet · $detail",
				))
			}
			// Both paths re-prepare the player, because after an error it stays idle until prepare
			// is called; the give-up path therefore logs two events.
			player.prepare()
			PlaybackErrorDiagnostics.record(PlaybackErrorEvent(
				atMs = System.currentTimeMillis(),
				itemName = channels.getOrNull(currentIndex.intValue)?.name.orEmpty(),
				isLive = isLive, errorCode = code,
				message = "Tonspur nicht abspielbar, weiche aus · $detail",
			))
			return
		}
		// Im Live-Betrieb gilt Fehlercode 3003 als belegter Anbieter und wird
		// ebenfalls wiederholt.
		val anbieterBelegt =
			isLive && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
		if (error.errorCode in RETRYABLE_IO_ERRORS || anbieterBelegt) {
			// With a count of 0 or 1 the retry runs and raises it to 1 or 2; a third consecutive
			// failure falls through to Error. The count returns to 0 only at READY.
			if (autoRetriesUsed.intValue < 2) {
				autoRetriesUsed.intValue++
				// VOD: an der Fehlerstelle fortsetzen.
				pendingSeekMs.value = if (isLive) 0L else player.currentPosition.coerceAtLeast(1L)
				playbackStatus.value = PlaybackStatus.Retrying(autoRetriesUsed.intValue, 2, detail)
				PlaybackErrorDiagnostics.record(PlaybackErrorEvent(
					atMs = System.currentTimeMillis(),
					itemName = channels.getOrNull(currentIndex.intValue)?.name.orEmpty(), isLive = isLive,
					errorCode = code,
					message = "$detail · automatischer Versuch ${autoRetriesUsed.intValue} von 2",
				))
				// Der erneute Versuch läuft in einer Koroutine.
				coroutineScope.launch {
					retryPlayerAfterError(anbieterBelegt, retryTrigger)
				}
				return
			}
		}
		// This runs for non-retryable codes and once both retries are used up.
		playbackStatus.value = PlaybackStatus.Error("$code · $detail")
		PlaybackErrorDiagnostics.record(PlaybackErrorEvent(
			atMs = System.currentTimeMillis(),
			itemName = channels.getOrNull(currentIndex.intValue)?.name.orEmpty(), isLive = isLive,
			errorCode = code, message = detail,
		))
	}
}
