/*
 * Provides the preferences DataStore named "letzter_sender" that LetzterSender reads and writes.
 */
package de.mireria.iptvplayer.launcher

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.letzterSenderStore by preferencesDataStore(name = "letzter_sender")
