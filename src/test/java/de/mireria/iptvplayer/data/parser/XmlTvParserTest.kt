/*
 * Checks XmlTvParser.parse against XMLTV text built in the test, and EpgCache saving next to an
 * EpgDescriptionStore. The parse helper feeds the XML to the parser together with a fresh
 * description writer. It returns the per-channel result paired with that writer, so a test can
 * call fertig and read each programme's description back through its descStelle. The remaining
 * tests check that saving a cache for one line id leaves another line's cache loadable, and that
 * broken XML throws an XmlPullParserException.
 */
package de.mireria.iptvplayer.data.parser

import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class XmlTvParserTest {
    /**
     * One temp directory per test instance, since JUnit builds a new instance for each test
     * method. The description stores and caches are written here.
     */
    private val dir: File = Files.createTempDirectory("epg").toFile()

    /**
     * Formats an instant in XMLTV's "yyyyMMddHHmmss Z" form in the given zone, for example with a
     * "-0500" offset for "GMT-05:00". Every zone names the same instant, so each stamp must parse
     * back to the same milliseconds.
     */
    private fun stamp(ms: Long, zone: String): String =
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(ms)

    /**
     * Makes a new writer named "t" on each call. The writer goes back in the Pair because its
     * descriptions can only be read after fertig turns it into a store.
     */
    private fun parse(xml: String) =
        EpgDescriptionStore.schreiber(dir, "t").let { w ->
            XmlTvParser.parse(xml.byteInputStream(), w) to w
        }

    @Test
    fun programmesPerChannelWithZoneOffsets() {
        // Whole seconds: XMLTV stamps carry no milliseconds.
        val now = System.currentTimeMillis() / 1000 * 1000
        // One hour in milliseconds.
        val hour = 3_600_000L
        // Five programmes, of which the assertions expect only three to remain: the one that ended
        // 19 hours ago and the one with a description but no title are both missing from the
        // result.
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <programme start="${stamp(now - hour, "Europe/Berlin")}" stop="${stamp(now + hour, "UTC")}" channel="das.erste">
                <title>Tagesschau</title><desc>Nachrichten</desc>
              </programme>
              <programme start="${stamp(now + hour, "GMT-05:00")}" stop="${stamp(now + 2 * hour, "GMT-05:00")}" channel="das.erste">
                <title>Tatort</title>
              </programme>
              <programme start="${stamp(now, "UTC")}" stop="${stamp(now + hour, "UTC")}" channel="zdf">
                <title>heute</title>
              </programme>
              <programme start="${stamp(now - 20 * hour, "UTC")}" stop="${stamp(now - 19 * hour, "UTC")}" channel="zdf">
                <title>Zu alt</title>
              </programme>
              <programme start="${stamp(now, "UTC")}" stop="${stamp(now + hour, "UTC")}" channel="zdf">
                <desc>Ohne Titel</desc>
              </programme>
            </tv>"""
        // The first value maps each channel id to its programmes, and the second is the writer
        // that received the descriptions.
        val (byChannel, writer) = parse(xml)
        // Only channels with a kept programme appear as keys; the dropped ones add no key of their
        // own.
        assertEquals(setOf("das.erste", "zdf"), byChannel.keys)
        val erste = byChannel.getValue("das.erste")
        assertEquals(listOf("Tagesschau", "Tatort"), erste.map { it.title })
        // The start was written in a zone with an offset and the stop in UTC, yet both come back
        // as the plain instants now - hour and now + hour.
        assertEquals(now - hour, erste[0].start)
        assertEquals(now + hour, erste[0].stop)
        // The stamp written with "-0500" still resolves to now + hour.
        assertEquals(now + hour, erste[1].start)
        assertEquals(listOf("heute"), byChannel.getValue("zdf").map { it.title })
        // Finishing the writer gives the store that lies reads from.
        val store = writer.fertig()
        assertEquals("Nachrichten", store.lies(erste[0].descStelle))
        // The second programme has no desc element, so reading its descStelle gives null.
        assertNull(store.lies(erste[1].descStelle))
    }

    @Test
    fun savingOnePlaylistsCacheKeepsAnothersWhoseIdItPrefixes() {
        val desc = EpgDescriptionStore.ordner(dir)
        // Each save passes an empty programme map and a finished, empty description store, made
        // under a new id from EpgCache.neueKennung for that line.
        fun speichern(lineId: String) =
            EpgCache.speichern(dir, lineId, emptyMap(), EpgDescriptionStore.schreiber(desc, EpgCache.neueKennung(lineId)).fertig())
        speichern("12")
        // "1" is a prefix of "12". Saving it afterwards must not remove the cache that was saved
        // for "12".
        speichern("1")
        assertNotNull(EpgCache.laden(dir, "12", desc))
    }

    @Test
    fun malformedFileThrows() {
        // The input stops in the middle of an attribute value, so the pull parser fails before any
        // programme is built.
        val thrown = runCatching { parse("<tv><programme start=\"2026") }.exceptionOrNull()
        assertTrue(thrown is XmlPullParserException)
    }
}
