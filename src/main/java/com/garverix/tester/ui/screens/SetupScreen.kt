/*
 * Shows a setup page for granting usage access and, on Android 13 and later, the notification
 * permission, then hands control back through onDone. Both permission checks are remembered
 * against a counter that is bumped on each resume and after each permission dialog, so they run
 * again whenever the user may have changed something. Only usage access gates the Continue button.
 */
package com.garverix.tester.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.garverix.tester.ui.theme.brand
import com.garverix.tester.ui.theme.ink
import com.garverix.tester.ui.theme.muted
import com.garverix.tester.usage.UsageTracker

@Composable
fun SetupScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current

    // Re-read whenever this screen resumes (covers returning from Settings).
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit so recomposition does not reinstall it; the block must end with
    // onPauseOrDispose, which has nothing to undo here. The first resume also moves tick from 0 to
    // 1, re-reading both checks right after the screen appears.
    LifecycleResumeEffect(Unit) { tick++; onPauseOrDispose { } }

    // The key makes this query run again only when tick changes, not on every recomposition.
    val hasUsage = remember(tick) { UsageTracker.hasAccess(ctx) }
    // Before Android 13 no runtime permission exists, so the short-circuit yields true and the
    // Step shows as done.
    val notifGranted = remember(tick) {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }
    // The callback ignores the grant result and just bumps tick, so notifGranted is re-read from
    // the system.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { tick++ }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Two quick permissions", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("So your testing time is counted automatically and you never miss a day.", color = muted)
        Spacer(Modifier.height(28.dp))

        Step(
            done = hasUsage,
            title = "Usage access",
            body = "Lets us measure how many minutes you used each app you're testing. We only read time for those apps.",
            action = "Open settings"
        ) { UsageTracker.openAccessSettings(ctx) }

        Spacer(Modifier.height(16.dp))

        Step(
            done = notifGranted,
            title = "Notifications",
            body = "A reminder at 8 pm if you haven't sent today's report.",
            action = "Allow"
        ) {
            // Same version guard as notifGranted; on older devices this Step is already done, so
            // its button is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        Spacer(Modifier.height(32.dp))
        // A denied notification permission does not block continuing; the label says what is
        // missing while disabled.
        Button(
            onClick = onDone,
            enabled = hasUsage,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink)
        ) { Text(if (hasUsage) "Continue" else "Allow usage access to continue", fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * A filled check in the brand colour marks a granted permission, and an outlined muted circle
 * marks one still pending. The action button appears only while the permission is not granted.
 */
@Composable
private fun Step(
    done: Boolean, title: String, body: String, action: String, onAction: () -> Unit
) = Card {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            if (done) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null, tint = if (done) brand else muted
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text the width left after the icon, so long body text wraps.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(body, color = muted, fontSize = 14.sp)
            if (!done) {
                OutlinedButton(onClick = onAction, modifier = Modifier.padding(top = 10.dp)) { Text(action) }
            }
        }
    }
}
