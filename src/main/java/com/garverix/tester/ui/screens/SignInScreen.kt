package com.garverix.tester.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garverix.tester.data.ApiException
import com.garverix.tester.data.GoogleAuth
import com.garverix.tester.ui.UiState
import com.garverix.tester.ui.theme.ink
import com.garverix.tester.ui.theme.miss
import com.garverix.tester.ui.theme.muted
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(state: UiState, onGoogleToken: (String) -> Unit, onDevSignIn: (String) -> Unit, onServerChange: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field keeps its own text: the stored value falls back to the built-in address while the
    // field is empty, and must not be written back over what is being typed.
    var server by remember { mutableStateOf(state.server) }
    var email by remember { mutableStateOf("") }
    var googleError by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Sign in", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Test apps before they launch and report on them each day.", color = muted)
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(server, { server = it; onServerChange(it) }, Modifier.fillMaxWidth(), label = { Text("Server") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Spacer(Modifier.height(16.dp))
        Button(onClick = { onDevSignIn(email) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = ink)) {
            Text("Sign in with email", fontWeight = FontWeight.SemiBold)
        }
        if (GoogleAuth.configured) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = {
                googleError = null
                // A dismissed sheet gives null, which is no error.
                scope.launch { try { GoogleAuth.idToken(ctx)?.let(onGoogleToken) } catch (e: ApiException) { googleError = e.message } }
            }, enabled = !state.loading, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
                Text("Continue with Google")
            }
        }
        (googleError ?: state.error)?.let { Text(it, color = miss, modifier = Modifier.padding(top = 12.dp)) }
    }
}
