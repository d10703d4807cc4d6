package de.mireria.iptvplayer.data.net

/**
 * Login outcome: accepted, refused by the server with its status, or failed before an answer.
 */
sealed interface XtreamLoginResult {

    data class Success(
        val status: String,
        /** Ablaufdatum als freier Text. */
        val expiresAt: String?,
        /** Ablaufdatum als Sekunden seit Epoch. */
        val expiresAtEpochSeconds: Long? = null
    ) : XtreamLoginResult

    data class Rejected(val status: String) : XtreamLoginResult

    /**
     * Transport or parsing failure, not a server refusal.
     */
    data class Error(val message: String) : XtreamLoginResult
}
