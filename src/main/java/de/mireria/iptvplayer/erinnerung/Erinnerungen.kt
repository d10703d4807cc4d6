package de.mireria.iptvplayer.erinnerung

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per file name per process; the delegate keeps this a single instance.
 */
private val Context.erinnerungDataStore by preferencesDataStore("erinnerungen")
