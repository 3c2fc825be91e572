package com.garverix.tester.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val brand = Color(0xFF1B6E4F)
val brandSoft = Color(0xFFDDF3E9)
val border = Color(0xFFE1E4E8)
val ink = Color(0xFF15181D)
val miss = Color(0xFFC62828)
val muted = Color(0xFF5F6670)
val surface = Color(0xFFF1F3F5)
val warn = Color(0xFFA65200)
val warnSoft = Color(0xFFFDEFD9)

@Composable
fun TesterTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(primary = brand, secondaryContainer = brandSoft, onSurface = ink, onSurfaceVariant = muted, error = miss, outline = border),
    content = content,
)
