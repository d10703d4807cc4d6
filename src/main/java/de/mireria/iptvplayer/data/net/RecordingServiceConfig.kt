package de.mireria.iptvplayer.data.net

/**
 * Conexión al servicio de grabación: dirección base y clave de servicio
 * (vacía en esta compilación).
 */
object RecordingServiceConfig {
    /**
     * This is a loopback address, so only a service on this device can answer. The system
     * property iptv.recording.url replaces it (tests and the start point it at stubs/).
     */
    val BASE_URL: String get() = System.getProperty("iptv.recording.url", "http://127.0.0.1:1")
    const val API_KEY = ""
}
