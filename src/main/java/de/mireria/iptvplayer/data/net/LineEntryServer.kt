/*
 * Runs a small HTTP server on the TV so that a phone in the same network can send playlist lines,
 * a problem-report text or live search terms, depending on the mode. start launches one coroutine
 * on the IO dispatcher. It binds the first free port, publishes the address and PIN through state,
 * then accepts clients one at a time and passes each to handle. handle reads the request line and
 * headers, then branches: search mode goes to handleSuche, other GETs get the form, and POSTs are
 * checked against the PIN before onText or onLines is called. Wrong PINs are counted per server
 * instance, and stop ends the accept loop by closing the socket.
 */
package de.mireria.iptvplayer.data.net

import de.mireria.iptvplayer.data.util.parsePlaylistLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Collections
import kotlin.random.asKotlinRandom
import kotlin.text.Charsets

/**
 * Ein kleiner HTTP-Server direkt auf dem Fernseher: ein Handy im selben Netz traegt dort
 * Lines, einen Problembericht oder einen Suchbegriff ein.
 *
 * Gebaut auf java.net.ServerSocket: der Server beantwortet das HTML-Formular, den POST und
 * im Such-Modus die GET-Anfragen, mehr nicht.
 *
 * Sicherheit: jede Eingabe braucht den PIN vom Bildschirm, und Playlist-Links gehen durch
 * [parsePlaylistLink]. Nach [MAX_FALSCHE_PINS] falschen PINs nimmt ein Server nichts mehr an.
 */
class LineEntryServer(
    private val modus: EntryModus = EntryModus.Lines,
    private val suchTitel: String = "Suche",
) {
    /**
     * Volatile because stop() reads and closes it from the caller's thread while the IO coroutine
     * writes it.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    /**
     * The accept coroutine; stop() cancels it and then drops the reference.
     */
    private var job: Job? = null

    // Falsche PINs dieses Servers; ab MAX_FALSCHE_PINS nimmt er keine Eingabe mehr an.
    private var falschePins = 0

    /**
     * Begins as Starting. start switches it to Failed when no port or no address is found, or to
     * Running with "address:port" and the PIN.
     */
    private val _state = MutableStateFlow<LineEntryServerState>(LineEntryServerState.Starting)
    val state: StateFlow<LineEntryServerState> = _state.asStateFlow()

    /**
     * Counts accepted items: one per text report, one per search term, and the number of lines for
     * a line submission, so a POST that yields 3 lines adds 3.
     */
    private val _received = MutableStateFlow(0)
    val received: StateFlow<Int> = _received.asStateFlow()

    /**
     * Einmal je Prozess gezogen, nicht je Server: alle Server im Prozess zeigen denselben PIN.
     */
    private val pin = LineEntryServer.PROZESS_PIN

    /**
     * The callbacks run on the IO thread of the accept loop. onText returns whether the text was
     * taken as new, and that result picks the success page that is shown.
     */
    fun start(
        scope: CoroutineScope,
        onLines: (List<IncomingLine>) -> Unit = {},
        onText: (text: String, sofort: Boolean) -> Boolean = { _, _ -> true },
        onSuche: (text: String) -> Unit = {},
    ) {
        job = scope.launch(Dispatchers.IO) {
            val socket = openSocket()
            if (socket == null) {
                _state.value = LineEntryServerState.Failed("Es ließ sich kein Port öffnen.")
                return@launch
            }
            // Stored before the isActive check so that a concurrent stop() can find and close it;
            // if stop() already ran, the check below closes it instead.
            serverSocket = socket
            // stop() kam, bevor der Socket hier stand: er schliesst ihn dann nicht selbst.
            if (!isActive) {
                socket.close()
                return@launch
            }
            // Without an IPv4 address the phone has nowhere to connect, so the state becomes
            // Failed rather than Running.
            val adresse = localAddress()
            if (adresse == null) {
                _state.value = LineEntryServerState.Failed("Keine Netzwerkverbindung gefunden.")
                return@launch
            }
            _state.value = LineEntryServerState.Running("$adresse:${socket.localPort}", pin)

            // Ends when stop() closes the socket: accept then throws, runCatching turns that into
            // null, and break leaves the loop.
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Ein haengengebliebener Browser-Request darf den Server nicht aufhalten.
                // Im Such-Modus kommt je Buchstabe eine Anfrage, daher dort kuerzer.
                runCatching { client.soTimeout = if (modus == EntryModus.Suche) 1500 else 10_000 }
                // use closes each client after a single request, which matches the Connection:
                // close header. Exceptions from handle are swallowed so one broken request does
                // not end the loop, and because clients are served strictly in turn only this
                // coroutine changes falschePins and _received.
                runCatching { client.use { handle(client, onLines, onText, onSuche) } }
            }
        }
    }

    fun stop() {
        // Zuerst abbrechen: ein Socket, der danach noch gespeichert wird, schliesst der Job selbst.
        job?.cancel()
        // Closing the socket also unblocks a pending accept() in the loop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        job = null
    }

    /**
     * Tries eleven ports in order and returns null when all are taken, which start reports as
     * Failed.
     */
    private fun openSocket(): ServerSocket? {
        // Der erste freie Port aus 8099..8109.
        for (port in 8099..8109) {
            runCatching { ServerSocket(port) }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Bevorzugt eine site-lokale IPv4-Adresse; sonst die erste IPv4-Adresse einer aktiven,
     * nicht-Loopback-Schnittstelle.
     */
    private fun localAddress(): String? = runCatching {
        // Collects every IPv4 address of the interfaces that are up and not loopback; addresses of
        // 16 bytes (IPv6) are dropped by the size check.
        val kandidaten = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<InetAddress>()
            .filter { !it.isLoopbackAddress && it.address.size == 4 } // nur IPv4
        kandidaten.firstOrNull { it.isSiteLocalAddress }?.hostAddress
            ?: kandidaten.firstOrNull()?.hostAddress
    }.getOrNull()

    /**
     * Serves exactly one request per connection and always consumes the headers, so that in POST
     * mode the reader sits at the start of the body.
     */
    private fun handle(
        client: Socket,
        onLines: (List<IncomingLine>) -> Unit,
        onText: (String, Boolean) -> Boolean,
        onSuche: (String) -> Unit,
    ) {
        val reader = BufferedReader(InputStreamReader(client.getInputStream()))
        val requestLine = reader.readLine() ?: return
        // For "GET /?p=1234 HTTP/1.1" this gives method GET and path "/?p=1234"; a line without a
        // space is ignored and gets no response.
        val parts = requestLine.split(" ")
        if (parts.size < 2) return
        val method = parts[0]
        val pfad = parts[1]
        // Ein PIN im Aufruf (?p=… oder ?pin=…) fuellt das Formular vor.
        val p = pfad.substringAfter('?', "").split("&")
            .firstOrNull { it.startsWith("p=") || it.startsWith("pin=") }
            ?.let { decode(it.substringAfter('=')) }

        // Header lesen bis zur Leerzeile, Content-Length fuer POST merken.
        var contentLength = 0
        // Reads until the blank line or the end of the stream; a missing or unparsable
        // Content-Length stays 0, so no body is read later.
        while (true) {
            val header = reader.readLine() ?: break
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = header.substringAfter(":").trim().toIntOrNull() ?: 0
            }
        }

        // Im Such-Modus zaehlt nur der Pfad, die Methode spielt keine Rolle.
        if (modus == EntryModus.Suche) {
            // The headers have already been read, so handleSuche only needs the path and its
            // query.
            handleSuche(client, pfad, onSuche)
            return
        }

        // Any method other than POST gets the empty form, with the PIN from the URL filled in when
        // one was given.
        if (method != "POST") {
            respond(client, formPage(null, false, p))
            return
        }

        val body = StringBuilder()
        val puffer = CharArray(4096)
        // Each read asks only for what remains: with Content-Length 5000 the first read takes up
        // to 4096 characters and the next up to 904. The end of the stream stops the loop early.
        while (body.length < contentLength) {
            val n = reader.read(puffer, 0, minOf(puffer.size, contentLength - body.length))
            if (n < 0) break
            body.append(puffer, 0, n)
        }
        val fields = parseForm(body.toString())

        // Checked after reading the body but before comparing the PIN, so once the limit is
        // reached even the correct PIN is refused.
        if (falschePins >= MAX_FALSCHE_PINS) {
            respond(client, formPage("Zu viele falsche PINs – am Fernseher neu öffnen.", isError = true))
            return
        }
        // Ohne passenden PIN wird nichts uebernommen.
        if (fields["pin"]?.trim() != pin) {
            // Every mismatch counts, including a POST without any pin field.
            falschePins++
            respond(client, formPage("PIN stimmt nicht.", isError = true))
            return
        }

        if (modus == EntryModus.Text) {
            val text = fields["text"].orEmpty().trim()
            if (text.isEmpty()) {
                respond(client, formPage("Es stand nichts im Feld.", isError = true))
                return
            }
            // The "senden" button asks for immediate sending; "feld" or a missing aktion only
            // fills the field on the TV.
            val sofort = fields["aktion"] == "senden"
            val neu = onText(text, sofort)
            // Raised whether onText returned true or false.
            _received.value += 1
            respond(client, textErfolgSeite(sofort, neu))
            return
        }

        // An empty result means neither a parsable link nor a complete manual entry arrived, and
        // nothing reaches onLines.
        val incoming = collectLines(fields)
        if (incoming.isEmpty()) {
            respond(client, formPage("Nichts erkannt – Link oder Felder prüfen.", isError = true))
            return
        }
        onLines(incoming)
        _received.value += incoming.size
        respond(client, successPage(incoming))
    }

    private fun collectLines(fields: Map<String, String>): List<IncomingLine> {
        val lines = mutableListOf<IncomingLine>()

        fields["links"].orEmpty().lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { link ->
                parsePlaylistLink(link)?.let { c ->
                    lines += IncomingLine(c.host.substringAfter("://").substringBefore(":"), c.host, c.username, c.password)
                }
            }

        val host = fields["host"]?.trim().orEmpty()
        val username = fields["username"]?.trim().orEmpty()
        val password = fields["password"]?.trim().orEmpty()
        // The manual entry is taken only when host, username and password are all non-empty; one
        // missing field drops the whole entry without an error message.
        if (host.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()) {
            // An empty name falls back to the same host-derived name used for links.
            val name = fields["name"]?.trim().orEmpty()
                .ifEmpty { host.substringAfter("://").substringBefore(":") }
            lines += IncomingLine(name, host, username, password)
        }
        return lines
    }

    // -- Such-Modus ----------------------------------------------------------------------
    // Zwei Anfragen sind zu unterscheiden:
    //
    //   GET /?p=1234      liefert die Such-Seite, der PIN ist dort vorbelegt.
    //   GET /?p=1234&q=.. ein Suchbegriff: der Server sagt nur ok oder "PIN stimmt nicht".

    private fun handleSuche(client: Socket, pfad: String, onSuche: (String) -> Unit) {
        // Reuses the form parser on the query string, so %-escapes and + are decoded there as
        // well.
        val params = parseForm(pfad.substringAfter('?', ""))
        val query = params["q"]
        // A request without q is a page load. It is neither counted nor subject to the PIN limit.
        if (query == null) {
            // Ohne q: die Seite selbst ausliefern.
            respond(client, suchSeite(params["p"] ?: params["pin"]))
            return
        }
        // Only search terms are refused once the limit is reached; the page itself still loads.
        if (falschePins >= MAX_FALSCHE_PINS) {
            respondPlain(client, "403 Forbidden", "Zu viele falsche PINs")
            return
        }
        // Der PIN darf als p oder als pin kommen.
        val pinOk = params["p"]?.trim() == pin || params["pin"]?.trim() == pin
        // Each wrong search request increases the count, so a typo in the PIN field uses up one
        // attempt per request the script sends.
        if (!pinOk) {
            falschePins++
            respondPlain(client, "403 Forbidden", "PIN stimmt nicht")
            return
        }
        // Cut to 200 characters. An empty q is passed on as an empty string, which the page script
        // shows as the TV listing everything again.
        onSuche(query.take(200))
        _received.value += 1
        respondPlain(client, "200 OK", "ok")
    }

    /**
     * Uses the same framing as respond but lets the caller choose the status line, sends
     * text/plain, and adds no-store so that fetch does not reuse cached answers.
     */
    private fun respondPlain(client: Socket, statuszeile: String, text: String) {
        // Content-Length must count bytes, not characters: "prüfen" has 6 characters but 7 UTF-8
        // bytes.
        val bytes = text.toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        val head = buildString {
            append("HTTP/1.1 $statuszeile\r\n")
            append("Content-Type: text/plain; charset=utf-8\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    /**
     * The inputs have ids but no form and no names; only SUCH_SKRIPT reads their values and sends
     * them.
     */
    private fun suchSeite(vorbelegtePin: String?): String {
        val title = "$suchTitel am Fernseher"
        val body = buildString {
            append("<h1>${escape(suchTitel)} am Fernseher</h1>")
            append("<p class=\"sub\">Hier tippen - die Treffer erscheinen auf dem Fernseher, ")
            append("Buchstabe f&uuml;r Buchstabe.</p>")
            append("<label>PIN vom Bildschirm</label>")
            append("<input id=\"pin\" inputmode=\"numeric\" autocomplete=\"off\"")
            // The prefilled PIN comes from the URL, so it is cut to 8 characters and escaped
            // before it goes into the attribute.
            vorbelegtePin?.let { append(" value=\"${escape(it.take(8))}\"") }
            append(">")
            append("<label>Suchbegriff</label>")
            append("<input id=\"q\" autocomplete=\"off\" autocapitalize=\"off\" ")
            append("enterkeyhint=\"search\" autofocus>")
            append("<p class=\"sub\" id=\"st\">Ins Feld tippen und losschreiben.</p>")
            append(SUCH_SKRIPT)
        }
        return page(body, title)
    }

    // -- Formular + HTTP -----------------------------------------------------------------

    private fun parseForm(body: String): Map<String, String> =
        body.split("&").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty key are dropped. "a=" maps a to "", and for
            // duplicate keys toMap keeps the last value.
            if (eq <= 0) null
            else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
        }.toMap()

    /**
     * URLDecoder turns + into a space and %XX into UTF-8 bytes; malformed escapes throw, and the
     * raw text is then returned unchanged.
     */
    private fun decode(raw: String) = runCatching {
        URLDecoder.decode(raw, "UTF-8")
    }.getOrDefault(raw)

    /**
     * Always answers 200 OK, including for the "PIN stimmt nicht" page; errors are shown only in
     * the HTML.
     */
    private fun respond(client: Socket, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        val head = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("Content-Type: text/html; charset=utf-8\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    /**
     * Wraps a body fragment into a complete page with the shared inline CSS; the default title
     * fits the lines mode.
     */
    private fun page(body: String, title: String = "Lines eintragen") = """
        <!DOCTYPE html><html lang="de"><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <title>$title</title><style>
        body{background:#0a0f14;color:#f2f5f7;font-family:system-ui,sans-serif;margin:0;padding:24px;font-size:17px}
        h1{font-size:24px;margin:0 0 4px}p.sub{color:#a9b4bc;margin:0 0 24px}
        label{display:block;margin:18px 0 6px;color:#a9b4bc}
        input,textarea{width:100%;box-sizing:border-box;padding:14px;font-size:17px;border-radius:8px;
          border:1px solid #2b3841;background:#141b22;color:#f2f5f7}
        textarea{min-height:130px}
        button{width:100%;margin-top:24px;padding:16px;font-size:19px;font-weight:600;border:none;
          border-radius:10px;background:#00c2a8;color:#0a0f14}
        .msg{padding:14px;border-radius:8px;margin-bottom:18px}
        .err{background:#4a1f1f;color:#ffb4b4}.ok{background:#14342c;color:#7ff0d8}
        form{display:flex;flex-direction:column}
        button.erst{order:1}button.zweit{order:2;background:transparent;color:#9fb0ba;border:1px solid #2b3841;margin-top:10px}
        fieldset{border:1px solid #2b3841;border-radius:10px;padding:0 16px 16px;margin:28px 0 0}
        legend{color:#ff8a00;padding:0 8px}
        </style></head><body>$body</body></html>
    """.trimIndent()

    /**
     * The pin parameter hides the class field pin: here it is only the prefill taken from the URL,
     * never the real PIN. message is inserted as given, and each caller passes a fixed text.
     */
    private fun formPage(message: String?, isError: Boolean, pin: String? = null): String {
        val title = if (modus == EntryModus.Text) "Problem melden" else "Lines eintragen"
        val body = buildString {
            append(if (modus == EntryModus.Text) "<h1>Problem melden</h1>" else "<h1>Lines eintragen</h1>")
            append("<p class=\"sub\">Die Angaben landen direkt auf dem Fernseher.</p>")
            message?.let { append("<div class=\"msg ${if (isError) "err" else "ok"}\">$it</div>") }
            append("<form method=\"post\">")
            append("<label>PIN vom Bildschirm</label>")
            append("<input name=\"pin\" inputmode=\"numeric\" autocomplete=\"off\" required")
            pin?.let { append(" value=\"${escape(it.take(8))}\"") }
            append(">")
            if (modus == EntryModus.Text) {
                append("<label>Was ist passiert?</label>")
                append("<textarea name=\"text\" rows=\"8\" autofocus></textarea>")
                // Per CSS-order steht "Bericht abschicken" oben, obwohl er im HTML zuletzt kommt.
                append("<button type=\"submit\" name=\"aktion\" value=\"feld\" class=\"zweit\">")
                append("Nur ins Feld am Fernseher schreiben</button>")
                append("<button type=\"submit\" name=\"aktion\" value=\"senden\" class=\"erst\">")
                append("Bericht abschicken</button>")
                append("</form>")
            } else {
                append("<label>Playlist-Links – einer pro Zeile</label>")
                // The & inside the placeholder is written as &amp; because it sits in an HTML
                // attribute.
                append("<textarea name=\"links\" placeholder=\"http://anbieter.tld:8080/get.php?username=…&amp;password=…\"></textarea>")
                append("<fieldset><legend>oder von Hand</legend>")
                append("<label>Name</label><input name=\"name\" autocomplete=\"off\">")
                append("<label>Server-Adresse</label><input name=\"host\" placeholder=\"http://anbieter.tld:8080\" autocomplete=\"off\">")
                append("<label>Benutzername</label><input name=\"username\" autocomplete=\"off\">")
                append("<label>Passwort</label><input name=\"password\" autocomplete=\"off\">")
                append("</fieldset>")
                append("<button type=\"submit\">Speichern</button>")
                append("</form>")
            }
        }
        return page(body, title)
    }

    /**
     * Picks one of three pages from sofort and neu. neu == false without sofort falls through to
     * the plain "Angekommen" case.
     */
    private fun textErfolgSeite(sofort: Boolean, neu: Boolean = true): String = page(buildString {
        when {
            // Sofort gewuenscht, aber nicht angenommen: der Fernseher verschickt bereits einen Bericht.
            sofort && !neu -> {
                append("<h1>Schon unterwegs</h1>")
                append("<div class=\"msg ok\">Der Fernseher schickt gerade schon einen Bericht ")
                append("oder hat ihn eben verschickt.</div>")
                append("<p class=\"sub\">Dein Text steht dort im Feld. Wenn er nicht ankommt, ")
                append("hier noch einmal abschicken.</p>")
            }
            sofort -> {
                append("<h1>Geht raus</h1>")
                append("<div class=\"msg ok\">Der Bericht wird jetzt verschickt.</div>")
                append("<p class=\"sub\">Ob er angekommen ist, steht gleich am Fernseher. ")
                append("Hier ist nichts mehr zu tun.</p>")
            }
            else -> {
                append("<h1>Angekommen</h1>")
                append("<div class=\"msg ok\">Der Text steht jetzt auf dem Fernseher.</div>")
                append("<p class=\"sub\">Dort noch auf „Bericht schicken“ drücken – ")
                append("so kannst du vorher nachlesen, was rausgeht.</p>")
            }
        }
    })

    /**
     * Names and hosts come from the phone's input, so they are escaped; the GET form reloads an
     * empty form for the next entry.
     */
    private fun successPage(lines: List<IncomingLine>): String = page(buildString {
        append("<h1>Gespeichert</h1>")
        append("<div class=\"msg ok\">${lines.size} Line(s) sind auf dem Fernseher angekommen:</div>")
        append("<ul>")
        lines.forEach { append("<li>${escape(it.name)} – ${escape(it.host)}</li>") }
        append("</ul>")
        append("<form method=\"get\"><button type=\"submit\">Weitere eintragen</button></form>")
    })

    /**
     * & has to be replaced first; otherwise the & in the entities produced by the later
     * replacements would be escaped a second time.
     */
    private fun escape(raw: String) = raw
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The script sends at most one fetch at a time. When a fetch finishes and the field has
     * changed in the meantime, it sends again at once. letzter skips resending an unchanged term,
     * and editing the PIN resets it so that the same term is retried with the new PIN. Enter sends
     * without the 150 ms delay. PROZESS_PIN uses nextInt(1000, 10000), which yields one of 9000
     * four-digit values.
     */
    private companion object {
        // Schickt jede Eingabe (150 ms entprellt) samt PIN als GET an den Server.
        const val SUCH_SKRIPT = """<script>
(function(){
  var q=document.getElementById('q'), pin=document.getElementById('pin'), st=document.getElementById('st');
  var letzter=null, laeuft=false, timer=null;
  function senden(){
    if(laeuft) return;
    var wert=q.value;
    if(wert===letzter) return;
    laeuft=true;
    fetch('/?p='+encodeURIComponent(pin.value)+'&q='+encodeURIComponent(wert),{cache:'no-store'})
      .then(function(r){
        if(r.ok){ letzter=wert; st.textContent = wert ? 'Am Fernseher: \u201e'+wert+'\u201c' : 'Feld leer \u2013 der Fernseher zeigt wieder alles'; }
        else { st.textContent='PIN stimmt nicht \u2013 bitte oben pr\u00fcfen'; }
      })
      .catch(function(){ st.textContent='Keine Verbindung \u2013 ist das Fenster am Fernseher noch offen? Sonst dort \u201eAm Handy\u201c dr\u00fccken und neu scannen.'; })
      .then(function(){ laeuft=false; if(q.value!==wert) senden(); });
  }
  q.addEventListener('input', function(){ clearTimeout(timer); timer=setTimeout(senden,150); });
  pin.addEventListener('input', function(){ letzter=null; clearTimeout(timer); timer=setTimeout(senden,150); });
  q.addEventListener('keydown', function(e){ if(e.key==='Enter'){ e.preventDefault(); clearTimeout(timer); senden(); q.blur(); } });
  q.focus();
})();
</script>"""

        // Sonst liessen sich die 9000 PINs in Minuten durchprobieren.
        const val MAX_FALSCHE_PINS = 10

        // Vierstelliger PIN, einmal je Prozess gezogen.
        val PROZESS_PIN: String = SecureRandom().asKotlinRandom().nextInt(1000, 10000).toString()
    }
}
