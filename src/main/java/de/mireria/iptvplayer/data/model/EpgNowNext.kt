/*
 * Answers now-and-next questions over an unsorted program list for a given epoch-millisecond time.
 */
package de.mireria.iptvplayer.data.model

/**
 * Start is inclusive and stop is exclusive; if programs overlap, the first matching one in list
 * order wins.
 */
fun List<EpgProgram>.current(at: Long = System.currentTimeMillis()): EpgProgram? =
    firstOrNull { at < it.stop && it.start <= at }

fun List<EpgProgram>.next(at: Long = System.currentTimeMillis()): EpgProgram? =
    filter { it.start >= at }.minByOrNull { it.start }

fun List<EpgProgram>.upcoming(
    at: Long = System.currentTimeMillis(),
    count: Int = 4,
): List<EpgProgram> =
    filter { it.start >= at }
        .sortedBy { it.start }
        .take(count)
