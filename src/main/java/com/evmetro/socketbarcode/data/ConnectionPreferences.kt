/*
 * Persists the last used connection in a Preferences DataStore and exposes it as a Flow that
 * re-emits whenever the store changes. save writes the IP, port and quantity flag in a single
 * edit, so readers never see a partial update; clear drops every key.
 */
package com.evmetro.socketbarcode.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persiste la última conexión (IP, puerto y "enviar cantidad").
 * Usa Preferences DataStore (reemplazo moderno de SharedPreferences).
 */
private val Context.dataStore by preferencesDataStore(name = "connection")

class ConnectionPreferences(private val context: Context) {

    // Absent keys map to empty strings and false, matching the ConnectionSettings defaults, so a
    // first launch and a cleared store look the same.
    val settings: Flow<ConnectionSettings> = context.dataStore.data.map { prefs ->
        ConnectionSettings(
            ip = prefs[Keys.IP] ?: "",
            port = prefs[Keys.PORT] ?: "",
            sendQuantity = prefs[Keys.SEND_QTY] ?: false,
        )
    }

    suspend fun save(ip: String, port: String, sendQuantity: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.IP] = ip
            prefs[Keys.PORT] = port
            prefs[Keys.SEND_QTY] = sendQuantity
        }
    }

    /** Borra los datos de conexión guardados. */
    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }

    private object Keys {
        val IP = stringPreferencesKey("ip")
        val PORT = stringPreferencesKey("port")
        val SEND_QTY = booleanPreferencesKey("send_quantity")
    }
}
