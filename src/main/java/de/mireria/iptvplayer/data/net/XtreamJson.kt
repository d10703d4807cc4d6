/*
 * Fetches JSON over HTTP GET and either parses the whole body with org.json or streams a top-level
 * array element by element through android.util.JsonReader. Both paths go through openConnection,
 * which sets timeouts and throws an IOException on a non-2xx status before any body is read. The
 * streaming path flattens each element into a string map and hands it to a caller-supplied mapper,
 * keeping only the non-null results in array order.
 */
package de.mireria.iptvplayer.data.net

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal object XtreamJson {

    /** Lädt eine JSON-Antwort, deren Wurzel ein Array ist. */
    fun fetchArray(url: String): JSONArray = JSONArray(fetchBody(url))

    /** Lädt eine JSON-Antwort, deren Wurzel ein Objekt ist. */
    fun fetchObject(url: String): JSONObject = JSONObject(fetchBody(url))

    /**
     * Streamt ein Top-Level-Array und baut jedes Element direkt zu einem
     * Domänenobjekt, ohne die gesamte Antwort als [JSONArray] in den Speicher
     * zu laden.
     *
     * [parseEntry] erhält zu jedem Element die flachen Felder (Schlüssel → Text
     * für Strings, Zahlen und Wahrheitswerte); verschachtelte Werte werden
     * übersprungen. `null`-Rückgaben überspringen das Element.
     */
    fun <T> streamArray(url: String, parseEntry: (Map<String, String>) -> T?): List<T> {
        // The status check in openConnection runs before the reader exists, so an HTTP error
        // throws here and no partial list is returned.
        val connection = openConnection(url)
        val result = ArrayList<T>()
        JsonReader(connection.inputStream.bufferedReader()).use { json ->
            json.beginArray()
            while (json.hasNext()) {
                // readFlatObject calls beginObject, so an array element that is not an object
                // makes the reader throw. Elements the mapper maps to null are dropped.
                parseEntry(readFlatObject(json))?.let(result::add)
            }
            json.endArray()
        }
        return result
    }

    /** Liest das nächste Objekt aus dem Stream in eine Map flacher Felder. */
    private fun readFlatObject(reader: JsonReader): Map<String, String> {
        // LinkedHashMap keeps keys in document order. If a key repeats, its last value wins.
        val fields = LinkedHashMap<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            when (reader.peek()) {
                // nextString returns a number as its literal text, so 12 becomes "12" and 1.5
                // becomes "1.5". Callers parse the text themselves.
                JsonToken.STRING, JsonToken.NUMBER -> fields[name] = reader.nextString()
                JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                // A null field is consumed but not stored, so callers see it as absent, just like
                // a missing key.
                JsonToken.NULL -> reader.nextNull()
                else -> reader.skipValue() // verschachtelte Werte werden nicht genutzt
            }
        }
        reader.endObject()
        return fields
    }

    private fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.requestMethod = "GET"
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Safari/537.36",
        )
        // Reading responseCode sends the request, so a 404, for example, fails here.
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("Server antwortete mit HTTP $code")
        return connection
    }

    private fun fetchBody(url: String): String =
        openConnection(url).inputStream.bufferedReader().use { it.readText() }
}
