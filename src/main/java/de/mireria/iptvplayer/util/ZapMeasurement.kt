/*
 * Holds one zap duration in milliseconds and its fastZap flag.
 */
package de.mireria.iptvplayer.util

data class ZapMeasurement(val durationMs: Long, val fastZap: Boolean)
