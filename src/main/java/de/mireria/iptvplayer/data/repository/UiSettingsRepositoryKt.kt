@file:JvmName("UiSettingsRepositoryKt")

package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Erweiterung für den [Context] zur Bereitstellung des DataStore für UI-Einstellungen.
 */
internal val Context.uiSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ui_settings")
