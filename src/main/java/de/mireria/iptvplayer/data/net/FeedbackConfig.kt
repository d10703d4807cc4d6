/*
 * Holds the single endpoint that both sending reports and fetching replies use.
 */
package de.mireria.iptvplayer.data.net

/** Ziel für den Feedback- und Absturz-Bericht. */
object FeedbackConfig {
    /** Systemeigenschaft iptv.feedback.url ersetzt die Adresse. */
    val URL: String get() = System.getProperty("iptv.feedback.url", "https://feedback.example/api/feedback")
}
