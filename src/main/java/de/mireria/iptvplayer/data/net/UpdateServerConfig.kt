package de.mireria.iptvplayer.data.net

/**
 * Anbindung an den Update-Server. [BASE_URL] zeigt auf eine nicht erreichbare lokale Adresse,
 * [API_KEY] bleibt leer; die zwei Update-Adressen unten hängen dagegen an [SOLO_BASE_URL].
 */
object UpdateServerConfig {
    /** Wurzel des Servers; ohne Schrägstrich am Ende. Systemeigenschaft iptv.server.url ersetzt sie. */
    val BASE_URL: String get() = System.getProperty("iptv.server.url", "http://127.0.0.1:1")

    /** API-Schlüssel; leer. */
    const val API_KEY: String = ""

    /** Auskunfts-Adresse des jüngsten Solo-Pakets: `GET /apk/<slot>/meta`. */
    val UPDATE_META_URL: String get() = "$SOLO_BASE_URL/apk/$SLOT/meta"

    /** Download-Adresse der `latest.apk` des Solo-Slots. */
    val UPDATE_APK_URL: String get() = "$SOLO_BASE_URL/apk/$SLOT/latest.apk"

    /** Server, von dem der Solo-Build seine Updates bezieht; Systemeigenschaft iptv.update.url ersetzt ihn. */
    private val SOLO_BASE_URL: String get() = System.getProperty("iptv.update.url", "https://updates.example")
    /**
     * Const values are inlined at compile time. The getters above can therefore use this constant
     * even though it is declared later.
     */
    private const val SLOT: String = "mobile-solo"
}
