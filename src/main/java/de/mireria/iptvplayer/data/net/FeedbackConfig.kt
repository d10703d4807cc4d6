/*
 * Holds the single endpoint that both sending reports and fetching replies use.
 */
package de.mireria.iptvplayer.data.net

/** Ziel für den Feedback- und Absturz-Bericht. */
object FeedbackConfig {
    const val URL: String = "https://feedback.example/api/feedback"
}
