package de.mireria.iptvplayer.data.parser

import android.util.Xml
import de.mireria.iptvplayer.data.model.EpgProgram
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Minimal XMLTV parser using the cross-platform [XmlPullParser].
 *
 * Only the `<programme>` elements that matter for "what's on now / next" are
 * extracted: channel id, start, stop, title and description (the first matching
 * one). Times are parsed already converted to UTC instant milliseconds;
 * programmes far outside the relevant window are dropped early to save memory.
 */
object XmlTvParser {

    private const val MAX_DESCRIPTION_CHARS = 300

    /** Programmes ending more than 12 h before parse time are dropped. */
    private const val KEEP_PAST_MS = 12L * 3_600_000L

    /** Programmes starting more than 36 h after parse time are dropped. */
    private const val KEEP_FUTURE_MS = 36L * 3_600_000L

    /**
     * SimpleDateFormat is not thread-safe; these shared instances assume parse is never run
     * concurrently.
     */
    private val withZoneFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val utcFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Parses XMLTV [input]. Each description is handed to [beschreibungen],
     * and programmes only retain the returned ids.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(
        input: InputStream,
        beschreibungen: EpgDescriptionStore.Schreiber,
    ): Map<String, List<EpgProgram>> {
        // Namespace processing is off, so prefixed tags keep their full name and only unprefixed
        // "programme", "title" and "desc" match.
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(input, null)
        }
        val nowMs = System.currentTimeMillis()
        val windowStart = nowMs - KEEP_PAST_MS
        val windowEnd = nowMs + KEEP_FUTURE_MS

        val programmes = ArrayList<EpgProgram>()
        val channelIdPool = HashMap<String, String>()
        var channelId: String? = null
        var startMs: Long? = null
        var stopMs: Long? = null
        var title: String? = null
        var description: String? = null
        var tag: String? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    if (tag == "programme") {
                        // Equal channel ids share one String instance, so thousands of programmes
                        // for the same channel hold a single copy.
                        channelId = parser.getAttributeValue(null, "channel")
                            ?.let { channelIdPool.getOrPut(it) { it } }
                        startMs = parseXmltvTime(parser.getAttributeValue(null, "start"))
                        stopMs = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim()
                    if (!text.isNullOrEmpty()) {
                        when (tag) {
                            "title" -> if (title == null) title = text
                            "desc" -> if (description == null) {
                                // Long descriptions keep the first 300 characters, minus trailing
                                // spaces, plus an ellipsis, so at most 301 characters are stored.
                                description = if (text.length > MAX_DESCRIPTION_CHARS) {
                                    text.substring(0, MAX_DESCRIPTION_CHARS).trimEnd() + "…"
                                } else {
                                    text
                                }
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme") {
                        val id = channelId
                        val start = startMs
                        val stop = stopMs
                        if (start != null && stop != null) {
                            // Overlap test: a programme counts when any part of it falls between
                            // 12 h ago and 36 h ahead, so one that started yesterday and runs past
                            // now is kept.
                            val inWindow = stop >= windowStart && start <= windowEnd
                            // Programmes without a channel, a parsable start and stop, or a title
                            // are dropped; a missing description is still passed on as null.
                            if (id != null && inWindow && title != null) {
                                programmes += EpgProgram(
                                    channelId = id,
                                    title = title,
                                    descStelle = beschreibungen.schreibe(description),
                                    start = start,
                                    stop = stop,
                                )
                            }
                        }
                        // Reset after every programme so values from one element never leak into
                        // the next, even when it was dropped.
                        channelId = null
                        startMs = null
                        stopMs = null
                        title = null
                        description = null
                    }
                    // Cleared on every closing tag so text after </title> but inside <programme>
                    // is not taken as more title.
                    tag = null
                }
            }
            event = parser.next()
        }
        // Programmes keep document order within each channel; channels with no kept programme are
        // absent from the map.
        return programmes.groupBy { it.channelId }
    }

    /**
     * Parses an XMLTV timestamp like `20260522180000 +0000` to epoch millis.
     */
    private fun parseXmltvTime(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val value = raw.trim()
        return try {
            // Anything longer than the bare 14-digit stamp carries a zone offset.
            if (value.length > 14) {
                withZoneFormat.parse(value)?.time
            } else {
                utcFormat.parse(value)?.time
            }
        } catch (_: Exception) {
            null
        }
    }
}
