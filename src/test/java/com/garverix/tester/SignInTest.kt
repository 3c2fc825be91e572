/*
 * Exercises the sign-in flows end to end. Most tests launch the app through the AppTest helpers,
 * drive the Compose screen by text or content description, and wait for the text that each outcome
 * should show. Several tests then read the persisted session token through app.session, so that
 * the stored state is checked as well as the UI. One test skips the screen and calls AppViewModel
 * directly.
 */
package com.garverix.tester

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garverix.tester.ui.AppViewModel
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun startsInTesterAppOnSignInWithoutSession() {
        launch().onActivity { assertTrue(it.application is TesterApp) }
        waitFor("Sign in with email")
    }

    @Test
    fun serverFieldAndEmailSignInThenSessionRestored() {
        runBlocking { app.session.setServer("") }
        launch()
        waitFor("https://api.example")
        rule.onNodeWithText("https://api.example").performTextReplacement(server.url + "/")
        rule.onNodeWithText("Email").performTextInput("ada@example.com")
        rule.onNodeWithText("Sign in with email").performClick()
        waitFor("Hi Ada")
        // The second launch signs in with nothing, so reaching the to-join list shows the session
        // saved by the first launch was restored.
        launch()
        waitFor("To join (1)")
    }

    @Test
    fun unknownEmailShowsServerMessage() {
        launch()
        rule.onNodeWithText("Email").performTextInput("nobody@example.com")
        rule.onNodeWithText("Sign in with email").performClick()
        waitFor("No tester is registered as nobody@example.com.")
    }

    @Test
    fun googleIdTokenSignsInItsTester() {
        // Builds a three-part, token-shaped string whose middle part is unpadded base64url JSON
        // holding only an email claim; the other two parts are literal words.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"alan@example.com"}""".toByteArray())
        val vm = AppViewModel(app)
        vm.signInWithGoogle("header.$payload.signature")
        // signInWithGoogle returns before the work finishes, so the test polls until the
        // assignments, loaded after sign-in, appear in state.
        waitUntil { vm.state.value.assignments.isNotEmpty() }
        assertEquals("alan@example.com", vm.state.value.tester?.email)
        assertNotNull(vm.state.value.tester?.deviceModel)
        assertEquals(vm.state.value.token, runBlocking { app.session.token() })
    }

    @Test
    fun profileShowsTesterAndSignsOut() {
        launchSignedIn()
        waitFor("Hi Ada")
        rule.onNodeWithContentDescription("Profile").performClick()
        waitFor("Ada Lovelace")
        rule.onNodeWithText("T-1001").assertExists()
        rule.onNodeWithText("Group A").assertExists()
        rule.onNodeWithText("On. Minutes are counted automatically.").assertExists()
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Sign in with email")
        // Signing out must also clear the persisted token, not just change the screen.
        assertNull(runBlocking { app.session.token() })
    }

    @Test
    fun endedSessionSignsOutLocallyWithMessage() {
        // Saves a real sign-in and then ends it on the server, so the app starts holding a token
        // the server rejects.
        runBlocking { app.session.save(app.api.devSignIn("ada@example.com")); app.api.signOut() }
        launch()
        waitFor("Your session has ended. Please sign in again.")
        rule.onNodeWithText("Sign in with email").assertExists()
    }
}
