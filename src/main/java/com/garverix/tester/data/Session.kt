/*
 * Persists the login token, the tester profile and a backend address in a Preferences DataStore.
 * The getters suspend to read the store's current snapshot, and each setter applies one atomic
 * edit and returns the updated preferences.
 */
package com.garverix.tester.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * This top-level delegate makes every Session share one DataStore file in the process.
 */
private val Context.store by preferencesDataStore(name = "session")

/** Persisted auth session + the server base URL. */
class Session(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val testerKey = stringPreferencesKey("tester")
    private val serverKey = stringPreferencesKey("server")

    suspend fun token(): String? = context.store.data.first()[tokenKey]

    // Returns null when no tester is stored or when the stored JSON no longer parses.
    suspend fun tester(): Tester? =
        context.store.data.first()[testerKey]
            ?.let { runCatching { Json.decodeFromString<Tester>(it) }.getOrNull() }

    /** Backend base URL: the stored server when one is set, else the built-in address. */
    suspend fun server(): String =
        (context.store.data.first()[serverKey]?.takeIf { it.isNotBlank() } ?: "https://api.example").trimEnd('/')

    // The value is stored trimmed, and a blank value makes server() fall back to the built-in
    // address.
    suspend fun setServer(url: String): Preferences =
        context.store.edit { it[serverKey] = url.trim() }

    suspend fun save(auth: AuthResponse): Preferences =
        context.store.edit {
            it[tokenKey] = auth.token
            it[testerKey] = Json.encodeToString(Tester.serializer(), auth.tester)
        }

    // Signs out by removing the token and the tester while keeping the server setting.
    suspend fun clear(): Preferences =
        context.store.edit {
            it.remove(tokenKey)
            it.remove(testerKey)
        }
}
