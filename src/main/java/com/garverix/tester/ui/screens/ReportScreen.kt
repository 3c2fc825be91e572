package com.garverix.tester.ui.screens

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garverix.tester.data.Attachment
import com.garverix.tester.ui.AppViewModel
import com.garverix.tester.ui.UiState
import com.garverix.tester.ui.theme.ink
import com.garverix.tester.ui.theme.miss
import com.garverix.tester.ui.theme.muted
import com.garverix.tester.usage.UsageTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val types = listOf("bug" to "Bug", "issue" to "Issue", "feedback" to "Feedback")

/** Today's report: its type, a note and any photos or videos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScreen(slotId: String, state: UiState, vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val a = state.assignments.find { it.slotId == slotId }
    var type by remember { mutableStateOf("feedback") }
    var note by remember { mutableStateOf("") }
    var files by remember { mutableStateOf(listOf<Attachment>()) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        files = files + uris.map { attachment(ctx.contentResolver, it) }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Today's report", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, null) } },
        )
    }) { pad ->
        if (a == null) { Text("This test is no longer available.", Modifier.padding(pad).padding(24.dp), color = muted); return@Scaffold }
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(a.app.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                types.forEach { (k, label) -> FilterChip(selected = type == k, onClick = { type = k }, label = { Text(label) }) }
            }
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth().height(140.dp), label = { Text("What did you notice?") })
            Card {
                Text("Photos and videos", fontWeight = FontWeight.SemiBold)
                files.forEach { f ->
                    Text("${if (f.mime.startsWith("video")) "Video" else "Photo"} · ${f.size / 1024} KB", color = muted, fontSize = 13.sp)
                }
                OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    modifier = Modifier.padding(top = 10.dp)) { Text("Add photos or videos") }
            }
            error?.let { Text(it, color = miss) }
            // On failure the entered report stays on screen, so sending again needs no retyping. The
            // coroutine runs on the main thread, where navigating back must happen.
            Button(onClick = {
                sending = true; error = null
                scope.launch(Dispatchers.Main) {
                    error = vm.submitReport(slotId, UsageTracker.todaySeconds(ctx, a.app.packageName), type, note, files)
                    sending = false
                    if (error == null) onBack()
                }
            }, enabled = !sending, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ink)) {
                Text(if (sending) "Sending…" else "Send report", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Type and size as the ContentResolver reports them; an unknown size is -1. */
private fun attachment(resolver: ContentResolver, uri: Uri): Attachment {
    val size = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null } ?: -1L
    return Attachment(uri, resolver.getType(uri) ?: "application/octet-stream", size)
}
