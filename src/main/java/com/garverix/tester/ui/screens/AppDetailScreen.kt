/*
 * Shows one test assignment, looked up by slot id in the current UI state, and picks what to
 * render from the assignment's section: the join steps, the daily testing panel, or a finished
 * note. Instructions, test credentials and the tester's report history follow below it. Install
 * checks, usage seconds and usage-access status come from UsageTracker. The join and testing
 * panels re-read these on every lifecycle resume, so returning from the Play Store, system
 * settings or the tested app updates the screen. Joining goes through vm.markJoined, reporting
 * through the onReport callback, and history through vm.loadReports.
 */
package com.garverix.tester.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.garverix.tester.data.Assignment
import com.garverix.tester.data.DayReport
import com.garverix.tester.ui.AppViewModel
import com.garverix.tester.ui.UiState
import com.garverix.tester.ui.theme.*
import com.garverix.tester.usage.UsageTracker

/** Per-test screen: joining, testing or finished. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDetailScreen(
    slotId: String, state: UiState, vm: AppViewModel, onBack: () -> Unit, onReport: () -> Unit,
) {
    // Yields null when the slot is no longer in the list, which shows the "no longer available"
    // text instead of the body; with duplicate slot ids the first match wins.
    val a = state.assignments.find { it.slotId == slotId }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(a?.app?.name ?: "App", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
        )
    }) { pad ->
        if (a == null) { Text("This test is no longer available.", Modifier.padding(pad).padding(24.dp), color = muted); return@Scaffold }
        // The outer padding applies the Scaffold insets before scrolling and the inner 16.dp pads
        // the scrolled content, so the order of modifiers matters here.
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(a.app, state.server, state.token, 64.dp); Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.Top) {
                    Text(a.app.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(a.app.packageName, color = muted, fontSize = 13.sp)
                }
            }

            // Only "to_join" and "testing" get their own panels; every other section value falls
            // to the finished card, which says approved only when cycleStatus is exactly
            // "approved".
            when (a.section) {
                "to_join" -> JoinSteps(a, state, vm)
                "testing" -> TestingPanel(a, onReport)
                else -> Card { Text(if (a.cycleStatus == "approved") "This app was approved. Thanks for testing!" else "This test has finished.", color = muted) }
            }

            // The card is skipped entirely when the app has no instructions, and the credentials
            // card below follows the same rule.
            a.app.instructions?.let { instr ->
                Card {
                    Text("What to test", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp)); Text(instr)
                }
            }
            a.app.testCredentials?.let { creds -> CredentialsCard(creds) }

            // History is shown for the testing section and for every finished section, but never
            // while the tester is still joining.
            if (a.section != "to_join") History(slotId, state, vm)
        }
    }
}

/** "Join this test" — the three explicit steps. */
@Composable
private fun JoinSteps(a: Assignment, state: UiState, vm: AppViewModel) {
    val ctx = LocalContext.current
    // The remember keeps the first install check across recompositions, so on its own it would
    // never notice a later install; the resume effect below refreshes it.
    var installed by remember { mutableStateOf(UsageTracker.isInstalled(ctx, a.app.packageName)) }
    // Runs on each resume, for example after installing from the Play Store and coming back, and
    // the empty onPauseOrDispose is required by the effect's API.
    LifecycleResumeEffect(Unit) { installed = UsageTracker.isInstalled(ctx, a.app.packageName); onPauseOrDispose { } }

    Card {
        Text("Join this test", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // Step 1 is always drawn as done and step 3 never is; only step 2 reflects real state,
        // through the refreshed install flag.
        StepLine(1, "Open the test link and tap \"Become a tester\". Use this phone's Play Store account.", true)
        StepLine(2, "Install the app from Google Play.", installed)
        StepLine(3, "Come back and tap \"I've joined\".", false)
        Spacer(Modifier.height(12.dp))
        // The button is disabled when there is no opt-in URL, and the let inside repeats that
        // guard so a null URL never reaches Uri.parse.
        OutlinedButton(onClick = {
            a.app.optInUrl?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }, modifier = Modifier.fillMaxWidth(), enabled = a.app.optInUrl != null) { Text("Open Play Store opt-in") }
        Spacer(Modifier.height(8.dp))
        // The install check is repeated at tap time rather than trusting the `installed` flag,
        // which only updates on resume; the button is disabled while state.loading is true, which
        // blocks a second markJoined during a request.
        Button(onClick = {
            if (!UsageTracker.isInstalled(ctx, a.app.packageName))
                Toast.makeText(ctx, "Install ${a.app.name} from Google Play first.", Toast.LENGTH_LONG).show()
            else vm.markJoined(a.slotId)
        }, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !state.loading, shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)) {
            // The label only nudges the user; the tap is still allowed when the app is not
            // installed and is then answered with the toast.
            Text(if (installed) "I've joined" else "I've joined (install first)", fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun StepLine(n: Int, text: String, done: Boolean) {
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // Done steps take the brand colours and pending ones the surface and muted colours.
        Box(Modifier.size(24.dp).clip(CircleShape).background(if (done) brandSoft else surface), contentAlignment = Alignment.Center) {
            Text("$n", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (done) brand else muted)
        }
        Spacer(Modifier.width(10.dp)); Text(text, fontSize = 14.sp)
    }
}

@Composable
private fun TestingPanel(a: Assignment, onReport: () -> Unit) {
    val ctx = LocalContext.current
    // Each resume bumps this counter, and because it keys both remember calls below, usage seconds
    // and access status are read again; without it they would keep their values from the first
    // composition.
    var refresh by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) { refresh++; onPauseOrDispose { } }
    val seconds = remember(refresh) { UsageTracker.todaySeconds(ctx, a.app.packageName) }
    val hasAccess = remember(refresh) { UsageTracker.hasAccess(ctx) }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // A null day means the test cycle has not started yet.
                Text(a.day?.let { "Day $it of ${a.totalDays}" } ?: "Starting soon", fontWeight = FontWeight.SemiBold)
                Text("Used today", color = muted, fontSize = 13.sp)
            }
            Text(minutesLabel(seconds), color = if (seconds > 0) brand else muted, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        // Without usage access the seconds cannot be counted, so a tappable hint opens the system
        // settings; the resume refresh hides it once access is granted.
        if (!hasAccess) {
            Spacer(Modifier.height(8.dp))
            Text("Allow usage access so your minutes are counted.", color = warn, fontSize = 13.sp,
                modifier = Modifier.clickable { UsageTracker.openAccessSettings(ctx) })
        }
        Spacer(Modifier.height(14.dp))
        // A false result from launch is reported to the user as the app not being installed.
        OutlinedButton(onClick = { if (!UsageTracker.launch(ctx, a.app.packageName))
            Toast.makeText(ctx, "${a.app.name} isn't installed.", Toast.LENGTH_LONG).show() },
            modifier = Modifier.fillMaxWidth()) { Icon(Icons.Filled.PlayCircle, null); Spacer(Modifier.width(8.dp)); Text("Open ${a.app.name}") }
        Spacer(Modifier.height(8.dp))

        // Converts the daily requirement to seconds, for example 10 minutes gives 600.
        val needSeconds = a.minUsageMinutes * 60
        // Reporting needs both a started day and enough usage today; with 600 needed and 530 used,
        // the button stays disabled.
        val ready = a.day != null && seconds >= needSeconds
        Button(onClick = onReport, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = ready,
            shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = ink)) {
            // Only the wording changes when today's report already exists; the same onReport
            // callback is used either way.
            Text(if (a.today.reported) "Update today's report" else "Send today's report", fontWeight = FontWeight.SemiBold)
        }
        // The remaining time rounds up to whole minutes: 600 needed and 530 used leaves 70
        // seconds, and (70 + 59) / 60 gives 2. Because this text only shows when seconds are below
        // the need, it never reads 0 min left.
        if (a.day == null) Text("Reports open when day 1 starts.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        else if (!ready) Text("Use ${a.app.name} for ${a.minUsageMinutes} min today to report — ${((needSeconds - seconds) + 59) / 60} min left.",
            color = warn, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun CredentialsCard(text: String) {
    val clip = LocalClipboardManager.current; val ctx = LocalContext.current
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Test login", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Copies the raw credentials text to the clipboard and confirms with a short toast.
            IconButton(onClick = { clip.setText(AnnotatedString(text)); Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show() }) { Icon(Icons.Filled.ContentCopy, null) }
        }
        Text(text, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        Text("Only for testing this app. Don't share it.", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Your own reports for this test — photos inline, video as a note. */
@Composable
private fun History(slotId: String, state: UiState, vm: AppViewModel) {
    // Null means the reports are still loading, which keeps that state apart from an empty list.
    var reports by remember { mutableStateOf<List<DayReport>?>(null) }
    // Reloads whenever the slot or the assignments list changes, for example after a report is
    // sent and the state refreshes; a change of keys cancels the earlier load.
    LaunchedEffect(slotId, state.assignments) { reports = vm.loadReports(slotId) }
    Card {
        Text("Your reports", fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(8.dp))
        // Copying into a local val lets the when branches smart-cast it, which the delegated var
        // would not allow.
        val list = reports
        when {
            list == null -> Text("Loading…", color = muted)
            list.isEmpty() -> Text("No reports yet.", color = muted)
            else -> list.forEach { r ->
                Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Day ${r.dayNumber}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // No pill is drawn when the type is null, and any type other than bug or
                        // issue is shown as Feedback.
                        r.reportType?.let { t -> when (t) {
                            "bug" -> Pill("Bug", miss.copy(alpha = 0.1f), miss)
                            "issue" -> Pill("Issue", warnSoft, warn)
                            else -> Pill("Feedback", surface, muted)
                        } }
                        Spacer(Modifier.width(8.dp)); Text(minutesLabel(r.usageSeconds), color = muted, fontSize = 13.sp)
                    }
                    r.note?.let { Text(it, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp)) }
                    // Only images are shown inline as thumbnails; videos get the one-line note
                    // below instead.
                    val images = r.media.filter { it.kind == "image" }
                    if (images.isNotEmpty()) {
                        // The horizontal scroll lets a long row of thumbnails stay in one line at
                        // 72.dp each.
                        Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            images.forEach { AuthImage(it.url, state.server, state.token, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp))) }
                        }
                    }
                    // The note appears once no matter how many videos the report has.
                    if (r.media.any { it.kind == "video" }) Text("Video attached", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
