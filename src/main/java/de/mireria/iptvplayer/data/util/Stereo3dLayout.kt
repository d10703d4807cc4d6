/*
 * Result of the 3D layout detectors; None means no match.
 */
package de.mireria.iptvplayer.data.util

enum class Stereo3dLayout { None, SideBySide, OverUnder }
