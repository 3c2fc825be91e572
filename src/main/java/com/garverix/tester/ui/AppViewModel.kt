/*
 * Keeps sign-in state, assignments and errors in one StateFlow that screens observe, and exposes
 * the calls that change it. Startup restores the stored session and fetches assignments only when
 * a token exists. Most launched actions run inside guard, which toggles loading, records
 * ApiException messages as error and drops the local session on a 401. Report, chat and submit
 * calls are suspend functions that hand results straight back to the caller.
 */
package com.garverix.tester.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garverix.tester.TesterApp
import com.garverix.tester.data.Api
import com.garverix.tester.data.ApiException
import com.garverix.tester.data.Attachment
import com.garverix.tester.data.ChatMessage
import com.garverix.tester.data.DayReport
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** One shared view model: auth state, assignments, reports and chat. */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException unless the manifest's application class is TesterApp.
     */
    private val app = application as TesterApp

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // Restore the stored session, then load assignments if signed in.
        viewModelScope.launch {
            val token = app.session.token()
            _state.update {
                it.copy(
                    ready = true,
                    tester = app.session.tester(),
                    token = token,
                    server = app.session.server(),
                )
            }
            // ready is set before assignments are fetched, and refresh starts its own job instead
            // of running inline.
            if (token != null) refresh()
        }
    }

    /**
     * A getter, so app.api is read on every access rather than captured once.
     */
    val api: Api get() = app.api

    fun clearError() = _state.update { it.copy(error = null) }

    private suspend fun guard(block: suspend () -> Unit) {
        _state.update { it.copy(loading = true, error = null) }
        try {
            block()
        } catch (e: ApiException) {
            // signOutLocal leaves error untouched, so the message written next survives the
            // sign-out.
            if (e.status == 401) signOutLocal()
            _state.update { s -> s.copy(error = e.message) }
        } finally {
            // Runs on success and failure alike, so loading never stays set after a call. Only
            // ApiException is caught here.
            _state.update { it.copy(loading = false) }
        }
    }

    fun refresh() = viewModelScope.launch {
        guard { _state.update { s -> s.copy(assignments = api.assignments()) } }
    }

    fun signInWithGoogle(idToken: String) = viewModelScope.launch {
        guard {
            val auth = api.signInWithGoogle(idToken)
            app.session.save(auth)
            _state.update { it.copy(tester = auth.tester, token = auth.token) }
            // If this or the assignments fetch throws ApiException, the saved session and the
            // tester and token in state stay set, and guard only records the error.
            app.registerPushToken()
            _state.update { it.copy(assignments = api.assignments()) }
        }
    }

    fun devSignIn(email: String) = viewModelScope.launch {
        guard {
            val auth = api.devSignIn(email.trim())
            app.session.save(auth)
            _state.update { it.copy(tester = auth.tester, token = auth.token) }
            app.registerPushToken()
            _state.update { it.copy(assignments = api.assignments()) }
        }
    }

    fun setServer(url: String) = viewModelScope.launch {
        app.session.setServer(url)
        _state.update { it.copy(server = app.session.server()) }
    }

    fun markJoined(slotId: String) = viewModelScope.launch {
        // Assignments are reloaded after the call so state reflects the server's view of the
        // joined slot.
        guard { api.markJoined(slotId); _state.update { s -> s.copy(assignments = api.assignments()) } }
    }

    suspend fun loadReports(slotId: String): List<DayReport> =
        try { api.reports(slotId) } catch (e: ApiException) { _state.update { it.copy(error = e.message) }; emptyList() }

    /** Returns an error message, or null on success. */
    suspend fun submitReport(slotId: String, usageSeconds: Int, type: String, note: String, files: List<Attachment>): String? =
        try {
            api.submitReport(slotId, usageSeconds, type, note, files)
            // runCatching keeps the old list if the reload fails, so a report that was accepted
            // still returns null.
            _state.update { it.copy(assignments = runCatching { api.assignments() }.getOrDefault(it.assignments)) }
            null
        } catch (e: ApiException) {
            e.message
        }

    suspend fun loadMessages(): List<ChatMessage> =
        try { api.messages() } catch (e: ApiException) { if (e.status == 401) signOutLocal(); _state.update { it.copy(error = e.message) }; emptyList() }

    suspend fun sendMessage(body: String): List<ChatMessage>? =
        try { api.sendMessage(body) } catch (e: ApiException) { _state.update { it.copy(error = e.message) }; null }

    private suspend fun signOutLocal() {
        // The stored session is cleared first, so a later startup finds no token.
        app.session.clear()
        _state.update { it.copy(tester = null, token = null, assignments = emptyList()) }
    }

    fun signOut() = viewModelScope.launch {
        api.signOut()
        signOutLocal()
    }
}
