/*
 * Shows the signed-in tester's profile from UiState next to a Usage-access status card, with
 * buttons for help chat and sign-out. Navigation and sign-out are callbacks passed in by the
 * caller; the screen reads state and keeps only one local flag, whether usage access is granted.
 * That flag comes from UsageTracker when the screen first composes and is read again on every
 * resume. Field lays out the label/value pairs in the profile card.
 */
package com.garverix.tester.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.garverix.tester.ui.UiState
import com.garverix.tester.ui.theme.brand
import com.garverix.tester.ui.theme.miss
import com.garverix.tester.ui.theme.muted
import com.garverix.tester.usage.UsageTracker

/** Tester profile, plus Usage-access status and a sign-out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    state: UiState,
    onBack: () -> Unit,
    onChat: () -> Unit,
    onSignOut: () -> Unit,
) {
    val ctx = LocalContext.current
    // Seeding from UsageTracker means the first frame already shows the real status instead of
    // waiting for a resume.
    var hasAccess by remember { mutableStateOf(UsageTracker.hasAccess(ctx)) }
    // Reads access again on each resume, because the Enable button sends the user to system
    // settings and they come back by resuming this screen. Without this the card would stay "Off"
    // after access is granted.
    LifecycleResumeEffect(Unit) {
        hasAccess = UsageTracker.hasAccess(ctx)
        // The effect has nothing to undo on pause or dispose, but LifecycleResumeEffect requires
        // this block.
        onPauseOrDispose {}
    }
    // tester may be null, so each field below falls back to an empty string or a placeholder such
    // as "-" or "Not assigned".
    val tester = state.tester

    Scaffold(
        topBar = {
            TopAppBar(
                title = { FoundersTitle("Profile") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card {
                Text(tester?.name ?: "", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(tester?.email ?: "", color = muted)
                Row(Modifier.padding(top = 14.dp)) {
                    // Both fields take weight 1f, so they split the row width equally.
                    Field("Tester ID", tester?.code ?: "-", Modifier.weight(1f))
                    Field("Group", tester?.group ?: "Not assigned", Modifier.weight(1f))
                }
                // The Device field is only shown when a device model is known.
                tester?.deviceModel?.let { Field("Device", it, Modifier.padding(top = 10.dp)) }
            }
            Card {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text("Usage access", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (hasAccess) "On. Minutes are counted automatically."
                            else "Off. Your minutes can't be counted.",
                            color = if (hasAccess) brand else miss, fontSize = 13.sp,
                        )
                    }
                    // Enable appears only while access is off. Once access is granted and the
                    // screen resumes, the flag flips and the button disappears.
                    if (!hasAccess) {
                        TextButton(onClick = { UsageTracker.openAccessSettings(ctx) }) { Text("Enable") }
                    }
                }
            }
            Button(onClick = onChat, modifier = Modifier.fillMaxWidth()) { Text("Help & chat") }

            Text(
                "Reach us here if you're stuck or need to miss a day — we reply fast.",
                color = muted, fontSize = 13.sp,
            )
            OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }

            Text("Version 1.0.0", color = muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the outer Column, so the caller controls weight and padding.
    Column(modifier) {
        Text(label, color = muted, fontSize = 12.sp)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}
