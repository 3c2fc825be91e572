package com.garverix.tester

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garverix.tester.usage.UsageTracker
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    private fun install(packageName: String) = shadowOf(app.packageManager).apply {
        installPackage(PackageInfo().also { it.packageName = packageName })
        val main = ComponentName(packageName, "$packageName.Main")
        addActivityIfNotPresent(main)
        addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun setupHoldsUntilUsageAccessIsOn() {
        usageAccess(false)
        val scenario = launchSignedIn()
        waitFor("Allow usage access to continue")
        rule.onNodeWithText("Allow usage access to continue").assertIsNotEnabled()
        usageAccess(true)
        scenario.recreate()
        rule.onNodeWithText("Continue").assertIsEnabled().performClick()
        waitFor("To join (1)")
    }

    @Test
    fun tabsCountAndOpenATest() {
        launchSignedIn()
        waitFor("To join (1)")
        rule.onNodeWithText("To join (1)").performClick()
        rule.onNodeWithText("Join now").assertExists()
        rule.onNodeWithText("Testing now (1)").performClick()
        rule.onNodeWithText("Day 4 of 14").assertExists()
        rule.onNodeWithText("Report today").assertExists()
        rule.onNodeWithText("Done (1)").performClick()
        rule.onNodeWithText("Approved").assertExists()
        rule.onNodeWithText("Coin Jar").performClick()
        waitFor("This app was approved. Thanks for testing!")
    }

    @Test
    fun joiningNeedsTheAppInstalled() {
        launchSignedIn()
        open("To join (1)", "Pocket Notes")
        rule.onNodeWithText("Create, edit and delete a note every day.").assertExists()
        rule.onNodeWithText("demo@example.com / demo1234").assertExists()
        rule.onNodeWithText("I've joined (install first)").performClick()
        assertEquals("Install Pocket Notes from Google Play first.", ShadowToast.getTextOfLatestToast())
        install("com.example.notes")
        rule.onNodeWithText("I've joined (install first)").performClick()
        waitFor("Day 2 of 14")
        rule.onNodeWithText("Send today's report").assertIsNotEnabled()
    }

    @Test
    fun reportOpensOnceMinimumMinutesAreUsed() {
        used("com.example.weather", 3)
        val scenario = launchSignedIn()
        open("Testing now (1)", "Sky Watch")
        waitFor("3 min")
        rule.onNodeWithText("Use Sky Watch for 5 min today to report — 2 min left.").assertExists()
        rule.onNodeWithText("Send today's report").assertIsNotEnabled()
        used("com.example.weather", 3, endedMinutesAgo = 10)
        scenario.recreate()
        waitFor("6 min")
        rule.onNodeWithText("Send today's report").assertIsEnabled()
    }

    @Test
    fun openStartsTheTestedApp() {
        launchSignedIn()
        open("Testing now (1)", "Sky Watch")
        rule.onNodeWithText("Open Sky Watch").performClick()
        assertEquals("Sky Watch isn't installed.", ShadowToast.getTextOfLatestToast())
        install("com.example.weather")
        rule.onNodeWithText("Open Sky Watch").performClick()
        activity { assertEquals("com.example.weather", shadowOf(it).nextStartedActivity.component?.packageName) }
    }

    @Test
    fun todaySecondsCountsAnAppOpenAtMidnightAndOneStillOpen() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        usage.addEvent("com.example.weather", midnight + 120_000, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("com.example.weather", System.currentTimeMillis() - 180_000, UsageEvents.Event.ACTIVITY_RESUMED)
        assertEquals(300, UsageTracker.todaySeconds(app, "com.example.weather"))
    }
}
