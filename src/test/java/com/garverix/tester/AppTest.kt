package com.garverix.tester

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TesterApiServer

/** MainActivity under Robolectric, talking to the stubs/ server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: TesterApp get() = ApplicationProvider.getApplicationContext()
    lateinit var server: TesterApiServer

    @Before
    fun startServer() {
        // Local time near noon, so that usage events a few minutes old always fall on today.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        server = TesterApiServer().start()
        runBlocking { app.session.clear(); app.session.setServer(server.url) }
        usageAccess(true)
    }

    @After
    fun stopServer() = server.stop()

    fun usageAccess(on: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )

    /** Usage events that put a package in the foreground for the given minutes, ending some minutes ago. */
    fun used(packageName: String, minutes: Int, endedMinutesAgo: Int = 1) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val end = System.currentTimeMillis() - endedMinutesAgo * 60_000L
        usage.addEvent(packageName, end - minutes * 60_000L, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(packageName, end, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun activity(block: (MainActivity) -> Unit) { scenario!!.onActivity(block) }

    /** Stores a session the way a sign-in does, then starts the app. */
    fun launchSignedIn(email: String = "ada@example.com"): ActivityScenario<MainActivity> {
        runBlocking { app.session.save(app.api.devSignIn(email)) }
        return launch()
    }

    fun open(tab: String, test: String) {
        waitFor(tab)
        rule.onNodeWithText(tab).performClick()
        rule.onNodeWithText(test).performClick()
    }

    /** Waits while the main looper runs what the server's answers resume. */
    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
