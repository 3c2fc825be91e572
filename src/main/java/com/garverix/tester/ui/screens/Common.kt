/*
 * Shared Compose building blocks for the tester screens: image loading that can attach a bearer
 * token, an app icon that falls back to lettered initials, rounded pill and card containers, a
 * bold title, and a minutes formatter. AppIcon draws through AuthImage whenever the app has an
 * icon URL, so both take the same base address and optional token.
 */
package com.garverix.tester.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.garverix.tester.data.AppInfo
import com.garverix.tester.ui.theme.border
import com.garverix.tester.ui.theme.surface

@Composable
fun AuthImage(url: String, base: String, token: String?, modifier: Modifier = Modifier, description: String? = null) {
    val ctx = LocalContext.current
    // Relative URLs are resolved against the base address.
    val req = ImageRequest.Builder(ctx).data(if (url.startsWith("http")) url else base + url).apply {
        // With a null token the request is sent without an Authorization header.
        if (token != null) addHeader("Authorization", "Bearer $token")
    }.crossfade(true).build()
    AsyncImage(model = req, contentDescription = description, modifier = modifier, contentScale = ContentScale.Crop)
}

@Composable
fun AppIcon(app: AppInfo, base: String, token: String?, size: Dp = 48.dp) {
    // Corner radius scales with the icon, so the default 48dp gives 12dp corners.
    val shape = RoundedCornerShape(size / 4)
    if (app.iconUrl != null) {
        AuthImage(app.iconUrl, base, token, Modifier.size(size).clip(shape).border(1.dp, border, shape))
    } else {
        Box(Modifier.size(size).clip(shape).background(surface), contentAlignment = Alignment.Center) {
            // Shows the first two characters of the name, or the whole name if it is shorter.
            Text(app.name.take(2), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun Pill(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is a percentage, giving fully rounded ends at any text length.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping precedes the background so the fill follows the 20dp corners, and padding comes
    // last so it insets the content inside the border.
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, border, RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).padding(18.dp), content = content)
}

fun minutesLabel(seconds: Int): String {
    val minutes = seconds / 60
    // Integer division truncates: 150 seconds gives "2 min", 45 gives "<1 min", and 0 gives "0
    // min".
    return if (minutes < 1 && seconds > 0) "<1 min" else "$minutes min"
}

@Composable
fun FoundersTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold)
}
