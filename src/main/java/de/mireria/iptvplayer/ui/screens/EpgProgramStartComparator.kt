/*
 * Orders EpgProgram values by their start field in ascending order, using compareValues.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.EpgProgram

class EpgProgramStartComparator : Comparator<EpgProgram> {
        override fun compare(a: EpgProgram, b: EpgProgram): Int = compareValues(a.start, b.start)
}
