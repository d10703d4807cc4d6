package de.mireria.iptvplayer

/** Auslenkung des Sticks, ab der eine Bewegung zählt. */
private const val STICK_THRESHOLD = 0.5f
// Wiederholung beim Halten des Sticks: Verzögerung bis zur ersten Wiederholung und Takt danach (ms).
private const val STICK_FIRST_REPEAT_MS = 400L
private const val STICK_REPEAT_MS = 120L
