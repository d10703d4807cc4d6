/*
 * Keeps every route name as a compile-time String constant in one internal object, so screens name
 * a route instead of retyping its text.
 */
package de.mireria.iptvplayer.ui.navigation

/** All navigation routes of the app. */
internal object Routes {
    /**
     * Each value is the literal route text, so no two constants may share a value, or their routes
     * could not be told apart.
     */
    const val MENU = "menu"
    const val LINES = "lines"
    const val BROWSE = "browse"
    const val PLAYER = "player"
    const val ADD_LINE = "add_line"
    const val PARENTAL_LOCK = "parental_lock"
    const val CHANNEL_ORDER = "channel_order"
    const val FAVORITES_LISTS = "favorites_lists"
    const val FAVORITES_EDIT = "favorites_edit"

    const val VOD_LIST = "vod_list"
    const val SERIES_LIST = "series_list"
    const val SERIES_DETAIL = "series_detail"
    const val RECORDINGS = "recordings"
    const val SETTINGS = "settings"
    const val PLAYER_SETTINGS = "player_settings"
    const val CATEGORY_ORDER = "category_order"

    const val LIVE_CHANNELS = "live_channels"
    const val MEDIA_FAVORITES_EDIT = "media_favorites_edit"
    /**
     * Diagnostic routes keep the diag_ prefix in their values, matching the DIAG_ names.
     */
    const val DIAG_ZAP_TIME = "diag_zap_time"
    const val DIAG_PLAYBACK_ERRORS = "diag_playback_errors"
    const val DIAG_FREEZE_LOG = "diag_freeze_log"
    const val DIAG_CRASH_LOG = "diag_crash_log"
    const val DIAG_FEEDBACK = "diag_feedback"

    /**
     * Keys that are not screens follow; they live here too, so their texts must not clash with any
     * route value.
     */
    const val EXTRA_FAVORITES_NAME = "extra_favorites_name"
    const val EXTRA_FAVORITES_EDIT = "extra_favorites_edit"

    const val LINE_ENTRY_SERVER = "line_entry_server"

    const val MEDIA_TYPE = "media_type"
    const val DIAG_KEYS = "diag_keys"
    const val DIAG_SPEICHER = "diag_speicher"
}
