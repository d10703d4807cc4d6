package de.mireria.iptvplayer.data.parser

import de.mireria.iptvplayer.data.model.EpgProgram
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Persistenter On-Disk-Cache des EPG einer Playlist.
 *
 * Aufbau: eine kompakte Indexdatei pro Playlist (handgerollte Binärdatei,
 * Sendungen pro Sender) plus eine [EpgDescriptionStore]-Datei, in der die
 * Programmbeschreibungen liegen. Die Indexdatei hält nur Titel,
 * [EpgProgram.descStelle] und Start/Stop; die Beschreibungen werden erst bei
 * Bedarf gelesen ([EpgDescriptionStore.lies]).
 *
 * Lebensdauer: Der Cache ist [FRISCH_MS] (6 h) "frisch" (siehe [brauchtNeu]).
 * Auch ein älterer Cache wird geladen ([laden] akzeptiert bis [HOECHSTENS_MS]).
 *
 * Zuverlässigkeit: geschrieben wird erst in eine `.tmp`-Datei, dann
 * umbenannt (halb fertige Caches entstehen nicht). [laden] ist grundsätzlich
 * nullable und fängt das gesamte Lesen ab — ein fremdes oder beschädigtes File
 * wird wie kein-Cache behandelt, nie wie ein Absturz.
 */
object EpgCache {
    private const val KENNUNG = 0x45504743 // 'EPGC'
    private const val VERSION = 1

    /** Bis zu diesem Alter gilt der Cache als frisch. */
    const val FRISCH_MS = 6 * 3_600_000L

    /** Nach so viel Alter wird der Cache als veraltet behandelt und nicht mehr geladen. */
    const val HOECHSTENS_MS = 30 * 3_600_000L

    /** Solange der Cache keine Hälfte der Kanäle bis so weit voraus kennt, gilt er als veraltet. */
    const val VORLAUF_MS = 4 * 3_600_000L

    /** Median der letzten Stop-Zeiten aller Sender — 0, wenn kein Sender Sendungen hat. */
    fun reichtBis(byChannel: Map<String, List<EpgProgram>>): Long {
        // Channels without programs are skipped, so they never pull the median down. Example: last
        // stops 10, 20, 90 sorted give index 3/2 = 1, so 20.
        val enden = byChannel.values.mapNotNull { liste -> liste.maxOfOrNull { it.stop } }.sorted()
        // For an even count this takes the upper of the two middle values. Example: 4 ends give
        // index 2.
        return if (enden.isEmpty()) 0L else enden[enden.size / 2]
    }

    /** true, wenn der Cache zu alt ist oder nicht mehr weit genug in die Zukunft reicht. */
    fun brauchtNeu(
        byChannel: Map<String, List<EpgProgram>>,
        geladenAm: Long,
        jetzt: Long = System.currentTimeMillis(),
    ): Boolean = jetzt - geladenAm >= FRISCH_MS || reichtBis(byChannel) < VORLAUF_MS + jetzt

    /**
     * mkdirs runs on every path lookup, so the folder exists before any stream opens a file in it.
     */
    private fun ordner(filesDir: File) = File(filesDir, "epg_cache").apply { mkdirs() }
    private fun datei(filesDir: File, lineId: String) =
        File(ordner(filesDir), lineId.sicher() + ".prog")

    /**
     * Every character outside letters, digits, underscore and hyphen becomes '_', so two different
     * lineIds can map to the same file name.
     */
    private fun String.sicher() = replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** Neue Kennung für eine Beschreibungsdatei: bereinigte [lineId] plus aktuelle Millisekunden. */
    fun neueKennung(lineId: String): String = lineId.sicher() + "_" + System.currentTimeMillis()

    /**
     * Persistiert einen frisch geladenen EPG und löscht danach ältere
     * Beschreibungsdateien derselben Playlist.
     */
    @Throws(IOException::class)
    fun speichern(
        filesDir: File,
        lineId: String,
        byChannel: Map<String, List<EpgProgram>>,
        beschreibungen: EpgDescriptionStore,
    ) {
        val ziel = datei(filesDir, lineId)
        val tmp = File(ziel.parentFile, ziel.name + ".tmp")
        // The writes below define the file layout. Any change to their order or types must match
        // the reads in laden and bump VERSION.
        DataOutputStream(BufferedOutputStream(FileOutputStream(tmp), 64 * 1024)).use { out ->
            out.writeInt(KENNUNG)
            out.writeInt(VERSION)
            out.writeLong(System.currentTimeMillis())
            // Only the file name is stored, so laden joins it with descOrdner, and the description
            // folder may move as a whole.
            out.writeUTF(beschreibungen.file.name)
            out.writeInt(byChannel.size)
            for ((key, liste) in byChannel) {
                out.writeUTF(key)
                out.writeInt(liste.size)
                for (p in liste) {
                    // writeUTF fails above 65535 encoded bytes. Capping the title at 400 chars
                    // keeps it below that even at 3 bytes per char.
                    out.writeUTF(p.title.take(400))
                    out.writeInt(p.descStelle)
                    out.writeLong(p.start)
                    out.writeLong(p.stop)
                }
            }
        }
        // If renameTo fails, for example because the target exists on some platforms, the old file
        // is deleted and the rename tried once more. The result of the second try is not checked.
        if (!tmp.renameTo(ziel)) {
            ziel.delete()
            tmp.renameTo(ziel)
        }
        // Ältere Beschreibungsdateien dieser Playlist wegräumen, nur die aktuelle bleibt.
        val praefix = "desc_" + lineId.sicher()
        // Only '_' and the save time may follow the id (see neueKennung), so a playlist whose
        // sanitized id is a prefix of another's leaves that one's files alone.
        beschreibungen.file.parentFile?.listFiles()
            ?.filter { it.name.startsWith(praefix) && it.name != beschreibungen.file.name }
            ?.filter { it.name.removePrefix(praefix).matches(Regex("_\\d+(_einzeln)?\\.bin")) }
            ?.forEach { it.delete() }
    }

    /** Geladener Cache: Programme pro Sender, offene Beschreibungsdatei und
     *  Speicherzeitpunkt. */
    class Ladung(
        val byChannel: Map<String, List<EpgProgram>>,
        val beschreibungen: EpgDescriptionStore,
        val gespeichertAm: Long,
    ) {
        /** Cache-Alter in ms. */
        val alterMs: Long get() = System.currentTimeMillis() - gespeichertAm
    }

    /**
     * Lädt einen Cache — null bei "keiner da", "zu alt" ODER "kaputt".
     * Alles unter dem Parsing wird abgefangen: ein fremdes File liest sich wortlos
     * als kein-Cache weiter.
     *
     * Abgelaufene Sendungen werden beim Laden verworfen; die Beschreibungsdatei
     * wird in [descOrdner] gesucht.
     */
    fun laden(filesDir: File, lineId: String, descOrdner: File): Ladung? {
        val quelle = datei(filesDir, lineId)
        if (!quelle.isFile) return null
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(quelle), 64 * 1024)).use { input ->
                if (input.readInt() != KENNUNG || input.readInt() != VERSION) return null
                val gespeichertAm = input.readLong()
                // Only too old is rejected here. A timestamp in the future passes.
                if (System.currentTimeMillis() - gespeichertAm > HOECHSTENS_MS) return null
                val descDatei = input.readUTF()
                // Without its description file the cache is dropped, because every descStelle
                // would point into nothing.
                val desc = EpgDescriptionStore.oeffnen(File(descOrdner, descDatei)) ?: return null
                // Sendungen, die vor mehr als 12 h geendet haben, verwerfen. Ihre
                // Felder werden trotzdem gelesen, damit der Datenstrom stimmt.
                val jetzt = System.currentTimeMillis()
                val puffer = 12 * 3_600_000L
                val n = input.readInt()
                // Capacity n*2 keeps the map below its resize threshold for n entries.
                val byChannel = HashMap<String, List<EpgProgram>>(n * 2)
                repeat(n) {
                    val kanal = input.readUTF()
                    val anzahl = input.readInt()
                    val fenster = ArrayList<EpgProgram>(anzahl)
                    repeat(anzahl) {
                        val title = input.readUTF()
                        val descStelle = input.readInt()
                        val start = input.readLong()
                        val stop = input.readLong()
                        // Keeps anything that ended within the last 12 h. Example: at 20:00 a
                        // program ending at 09:00 stays, and one ending at 07:59 is dropped.
                        if (stop >= jetzt - puffer) fenster.add(EpgProgram(kanal, title, descStelle, start, stop))
                    }
                    // Channels left with no programs are left out of the map entirely.
                    if (fenster.isNotEmpty()) byChannel[kanal] = fenster
                }
                Ladung(byChannel, desc, gespeichertAm)
            }
        } catch (_: Throwable) {
            null
        }
    }
}
