package de.mireria.iptvplayer.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences store holding the set of watched item keys. */
internal val Context.watchedDataStore: DataStore<Preferences> by preferencesDataStore(name = "watched_items")
