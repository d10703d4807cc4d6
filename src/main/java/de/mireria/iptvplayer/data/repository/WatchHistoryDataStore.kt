/*
 * Gives any Context access to a single preferences DataStore that holds watch history.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates one store per process, so the same file must not be opened through a second
 * DataStore.
 */
internal val Context.watchHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "watch_history")
