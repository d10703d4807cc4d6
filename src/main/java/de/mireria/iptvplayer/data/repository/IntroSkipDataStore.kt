/*
 * Provides the shared preferences store backing IntroSkipRepository's per-series markers.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one store per process for this name.
 */
internal val Context.introSkipDataStore by preferencesDataStore(name = "intro_skips")
