package de.mireria.iptvplayer.data.net

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kinoraum-Verbindung.
 *
 * Hält die WebSocket-Verbindung zum Raumserver und gibt den Raum als [RoomState] nach außen.
 */
object CinemaRoomClient {

    private val _state = MutableStateFlow<RoomState>(RoomState.Off)
    val state: StateFlow<RoomState> = _state.asStateFlow()

    /** Sind wir gerade einem Raum beigetreten? */
    val isConnected: Boolean get() = _state.value is RoomState.Joined

    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS) // hält die WebSocket zwischen Nachrichten offen
        .build()

    @Volatile
    private var socket: WebSocket? = null

    // Eigene Mitglieds-ID (kommt mit "welcome").
    private var myId: String? = null

    // Zuletzt gemeldeter Sender; wird nach jedem "welcome" erneut gemeldet.
    private var lastWatching: Pair<String, String>? = null

    /**
     * Verbindet sich und tritt dem Raum bei. Tut nichts, wenn schon verbunden; fehlt der
     * Code oder die Adresse, wird der Zustand auf [RoomState.Failed] gesetzt.
     */
    fun connect(url: String, code: String, name: String, device: String, memberId: String) {
        // A second call while a socket exists is ignored, even if it names another room; close()
        // first to switch.
        if (socket != null) return
        if (url.isBlank() || code.isBlank()) {
            _state.value = RoomState.Failed("Raumcode oder Adresse fehlen")
            return
        }
        _state.value = RoomState.Connecting
        val request = Request.Builder().url(url).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(
                    JSONObject()
                        .put("type", "hello")
                        .put("code", code)
                        .put("name", name)
                        .put("device", device)
                        .put("memberId", memberId)
                        .toString()
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are dropped silently, as are unknown types below.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("type")) {
                    "welcome" -> {
                        myId = msg.optString("memberId")
                        // The server assigns a new member ID on each join, so the last channel is
                        // re-sent to bring the fresh session up to date.
                        lastWatching?.let { (channelName, tvgId) -> reportWatching(channelName, tvgId) }
                    }
                    "state" -> _state.value = RoomState.Joined(
                        me = myId ?: "",
                        members = parseMembers(msg),
                    )
                    "denied" -> {
                        // close() sets Off, so Failed is set after it and the reason stays visible.
                        close()
                        _state.value = RoomState.Failed(msg.optString("reason", "abgelehnt"))
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.i(TAG, "Verbindung zum Kinoraum verloren: " + t.message)
                // A socket left before the current one was opened must not touch the new session.
                if (socket != null && webSocket !== socket) return
                // Clearing the socket lets a later connect() start over; otherwise it would return
                // early forever.
                socket = null
                _state.value = RoomState.Failed(t.message ?: "Verbindung fehlgeschlagen")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (socket != null && webSocket !== socket) return
                socket = null
                // Keeps an earlier failure reason visible instead of replacing it with Off.
                if (_state.value !is RoomState.Failed) _state.value = RoomState.Off
            }
        })
    }

    private fun parseMembers(msg: JSONObject): List<RoomMember> {
        val arr: JSONArray = msg.optJSONArray("members") ?: return emptyList()
        val out = mutableListOf<RoomMember>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                RoomMember(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    device = o.optString("device"),
                    watchingChannel = o.optJSONObject("watching")?.optString("channelName"),
                )
            )
        }
        return out
    }

    /** Meldet dem Raum den gerade gesehenen Sender. */
    fun reportWatching(channelName: String, tvgId: String, isLive: Boolean = true) {
        // Stored even with no socket, so the channel is sent after the next "welcome".
        lastWatching = channelName to tvgId
        socket?.send(
            JSONObject()
                .put("type", "watching")
                .put(
                    "watching", JSONObject()
                        .put("channelName", channelName)
                        .put("tvgId", tvgId)
                        .put("isLive", isLive)
                )
                .toString()
        )
    }

    fun sendNote(text: String) {
        socket?.send(JSONObject().put("type", "note").put("text", text).toString())
    }

    /**
     * Verlässt den Raum: sendet "bye", schließt die Verbindung und setzt den Zustand zurück.
     */
    fun close() {
        // Cleared first so a later join does not re-report a channel from this session.
        lastWatching = null
        socket?.send(JSONObject().put("type", "bye").toString())
        socket?.close(1000, "bye")
        socket = null
        myId = null
        _state.value = RoomState.Off
    }

    /**
     * 0 erster Platz (oder nicht im Raum)
     * 1 jeder spätere Platz
     */
    fun mySeat(): Int {
        val s = _state.value as? RoomState.Joined ?: return 0
        for ((i, m) in s.members.withIndex()) {
            // Clamped so any seat after the first gives 1; a list of [me, a, b] gives 0 for me, 1
            // for a and b.
            if (m.id == s.me) return i.coerceAtMost(1)
        }
        // Also 0 when my ID is not in the list, e.g. a "state" arriving before "welcome".
        return 0
    }

    /** Wer sonst im Raum ist (alle außer ich). */
    fun others(): List<RoomMember> {
        val s = _state.value as? RoomState.Joined ?: return emptyList()
        // Before "welcome" me is "", so all members count as others.
        return s.members.filter { it.id != s.me }
    }

    private const val TAG = "IptvCinemaRoom"
}
