/*
 * Renders the tester's home screen, which sorts the assignments in the UI state into three tabs by
 * their section key and lists the cards of the selected tab. It counts each section once per
 * composition, uses those counts for the tab labels and to pick the starting tab, and filters the
 * list again whenever the tab changes. Refresh, card taps and the profile button only call the
 * callbacks passed in, so loading, errors and navigation are handled by the caller through the
 * next UiState.
 */
package com.garverix.tester.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garverix.tester.data.Assignment
import com.garverix.tester.ui.UiState
import com.garverix.tester.ui.theme.brand
import com.garverix.tester.ui.theme.brandSoft
import com.garverix.tester.ui.theme.border
import com.garverix.tester.ui.theme.miss
import com.garverix.tester.ui.theme.muted
import com.garverix.tester.ui.theme.surface
import com.garverix.tester.ui.theme.warn
import com.garverix.tester.ui.theme.warnSoft

// ===== Home =====
private val tabs = listOf("to_join" to "To join", "testing" to "Testing now", "done" to "Done")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(state: UiState, onRefresh: () -> Unit, onOpen: (String) -> Unit, onProfile: () -> Unit) {
    // Only the three tab keys are counted, so an assignment whose section matches none of them is
    // in no count and no tab; e.g. sections to_join, testing, testing give to_join=1, testing=2,
    // done=0.
    val counts = tabs.associate { (k, _) -> k to state.assignments.count { it.section == k } }
    // Open on "Testing now" when there is nothing left to join
    val initialTab = if ((counts["to_join"] ?: 0) > 0) 0 else 1
    // The initial value is used only when the state is first created, so later count changes do
    // not move the user off a tab, and the chosen index survives configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    val list = state.assignments.filter { it.section == tabs[tab].first }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Greets by the first word of the name, so "Ana Lopez" shows "Hi Ana";
                        // with no tester it shows just "Hi ".
                        Text("Hi ${state.tester?.name?.substringBefore(' ') ?: ""}", fontWeight = FontWeight.Bold)
                        Text(state.tester?.code ?: "", color = muted, fontSize = 13.sp)
                    }
                },
                actions = { IconButton(onClick = onProfile) { Icon(Icons.Filled.AccountCircle, "Profile") } },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            PrimaryTabRow(selectedTabIndex = tab) {
                tabs.forEachIndexed { i, (k, label) ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text("$label (${counts[k] ?: 0})") })
                }
            }
            // The error sits above the refresh area, so it stays visible even when the list is
            // empty.
            state.error?.let { Text(it, color = miss, modifier = Modifier.padding(16.dp)) }
            // The refresh indicator follows state.loading, and pulling calls onRefresh.
            PullToRefreshBox(state.loading, onRefresh, Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A single placeholder item stands in for an empty tab; its text depends on
                    // the tab key, with any key other than the first two getting the
                    // finished-tests message.
                    if (list.isEmpty()) {
                        item {
                            Text(
                                when (tabs[tab].first) {
                                    "to_join" -> "No new apps to join. We'll notify you when you're assigned."
                                    "testing" -> "You're not testing any apps right now."
                                    else -> "Finished tests show up here."
                                },
                                color = muted,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                            )
                        }
                    }
                    // Keying by slotId keeps each card's identity across refreshes; LazyColumn
                    // requires these keys to be unique within the list.
                    items(list, key = { it.slotId }) { a -> AssignmentCard(a, state) { onOpen(a.slotId) } }
                }
            }
        }
    }
}

/**
 * Builds one tappable card showing the app icon, name and package, a status pill chosen from the
 * section and progress fields, and, for tests that have started, a day counter with a progress
 * bar; the server and token from the state are passed through to the icon.
 */
@Composable
private fun AssignmentCard(a: Assignment, state: UiState, onClick: () -> Unit) {
    Card(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(a.app, state.server, state.token)
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the spare width, pushing the pill to the row's end.
            Column(Modifier.weight(1f)) {
                Text(a.app.name, fontWeight = FontWeight.SemiBold)
                Text(a.app.packageName, color = muted, fontSize = 12.sp)
            }
            when {
                // Branch order matters: a testing assignment with no day yet shows "Starting soon"
                // before today's report flag is checked, and anything not to_join or testing falls
                // to the last branch.
                a.section == "to_join" -> Pill("Join now", warnSoft, warn)
                a.section == "testing" && a.day == null -> Pill("Starting soon", surface, muted)
                a.section == "testing" && a.today.reported -> Pill("Reported today", brandSoft, brand)
                a.section == "testing" -> Pill("Report today", warnSoft, warn)
                else -> Pill(if (a.cycleStatus == "approved") "Approved" else "Finished", surface, muted)
            }
        }
        // Checking day for null here lets a.day be used as a number in the progress lambda below.
        if (a.section == "testing" && a.day != null) {
            Spacer(Modifier.height(14.dp))
            Row {
                Text("Day ${a.day} of ${a.totalDays}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("${a.daysReported} days reported", color = muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Progress is day over totalDays, e.g. day 3 of 14 gives about 0.21 of the bar.
            LinearProgressIndicator(
                progress = { a.day.toFloat() / a.totalDays },
                modifier = Modifier.fillMaxWidth(),
                color = brand, trackColor = border,
                drawStopIndicator = {},
            )
        }
    }
}
