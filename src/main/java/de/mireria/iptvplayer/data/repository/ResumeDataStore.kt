/*
 * Exposes a shared Preferences DataStore named resume_positions, reachable from any Context.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate returns the same instance for every Context in the process.
 */
internal val Context.resumeDataStore: DataStore<Preferences> by preferencesDataStore(name = "resume_positions")
