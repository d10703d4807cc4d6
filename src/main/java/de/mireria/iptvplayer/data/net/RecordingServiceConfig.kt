package de.mireria.iptvplayer.data.net

/**
 * Conexión al servicio de grabación: dirección base y clave de servicio
 * (vacía en esta compilación).
 */
object RecordingServiceConfig {
    /**
     * This is a loopback address, so only a service on this device can answer.
     */
    const val BASE_URL = "http://127.0.0.1:1"
    const val API_KEY = ""
}
