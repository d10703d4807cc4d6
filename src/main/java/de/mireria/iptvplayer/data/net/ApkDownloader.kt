/*
 * Streams the APK from the fixed update URL on the IO dispatcher into a sibling .part file,
 * reporting progress as a fraction when the server sends a length. Non-2xx responses throw before
 * anything is written. Short downloads and failed renames delete the partial file and throw
 * IOException, so only a length-checked file gets the final name.
 */
package de.mireria.iptvplayer.data.net

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Laedt das APK vom Update-Server herunter und meldet den Fortschritt.
 */
object ApkDownloader {

    /**
     * @param destination Zieldatei (wird ueberschrieben)
     * @param onProgress  Fortschritt zwischen 0f und 1f (nur bei bekannter Groesse)
     */
    suspend fun download(destination: File, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val connection = URL(UpdateServerConfig.UPDATE_APK_URL).openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 5_000
            readTimeout = 30_000
            requestMethod = "GET"
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("Update-Server antwortete mit HTTP $code")
        }
        // In .part schreiben, erst nach vollstaendigem Download zur endgueltigen
        // Datei umbenennen.
        val partial = File(destination.parentFile, destination.name + ".part")
        // contentLength is -1 when no length is sent, so in that case both progress reporting and
        // the completeness check are skipped.
        val total = connection.contentLength.toLong()
        var written = 0L
        connection.inputStream.use { input ->
            partial.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    written += read
                    // Example: 4096 of 16384 bytes gives 0.25.
                    if (total > 0) onProgress(written.toFloat() / total)
                }
            }
        }
        // With total 2,000,000 and written 1,500,000, the message reads 1464 of 1953 kB.
        if (total > 0 && written != total) {
            partial.delete()
            throw IOException("Download unvollständig (${written / 1024} von ${total / 1024} kB) – bitte erneut versuchen")
        }
        // The old file is removed first so that renameTo does not meet an existing file.
        destination.delete()
        if (!partial.renameTo(destination)) {
            partial.delete()
            throw IOException("Heruntergeladene Datei konnte nicht abgelegt werden")
        }
        destination
    }
}
