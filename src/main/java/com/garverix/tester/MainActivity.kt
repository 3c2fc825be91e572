/*
 * Hosts the Compose UI in one activity and routes the tester by view-model state. Root collects
 * AppViewModel state and shows a spinner until ready, then the sign-in screen while there is no
 * token, then a string-routed NavHost. Every destination gets the same state snapshot and model,
 * and the detail and report routes carry a slot id.
 */
package com.garverix.tester

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.garverix.tester.ui.AppViewModel
import com.garverix.tester.ui.screens.AppDetailScreen
import com.garverix.tester.ui.screens.ChatScreen
import com.garverix.tester.ui.screens.HomeScreen
import com.garverix.tester.ui.screens.ProfileScreen
import com.garverix.tester.ui.screens.ReportScreen
import com.garverix.tester.ui.screens.SetupScreen
import com.garverix.tester.ui.screens.SignInScreen
import com.garverix.tester.ui.theme.TesterTheme
import com.garverix.tester.usage.UsageTracker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() here is scoped to the activity, so the same AppViewModel instance outlives
        // configuration changes.
        setContent { TesterTheme { Root(viewModel()) } }
    }
}

@Composable
private fun Root(model: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes Root.
    val st by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    if (!st.ready) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }; return }
    // rememberNavController sits after this early return, so when the token goes null the
    // controller leaves composition and the next sign-in starts with a fresh back stack.
    if (st.token == null) {
        SignInScreen(state = st, onGoogleToken = model::signInWithGoogle, onDevSignIn = model::devSignIn, onServerChange = model::setServer)
        return
    }
    val nav = rememberNavController()
    // gate the app on Usage Access: until granted, send the tester to the setup screen
    val start = if (UsageTracker.hasAccess(ctx)) "home" else "setup"
    NavHost(navController = nav, startDestination = start) {
        composable("setup") {
            SetupScreen(
                onDone = { nav.navigate("home") { popUpTo("setup") { inclusive = true } } },
            )
        }
        composable("home") {
            // Keyed on Unit, this runs each time the home destination enters composition,
            // including on return from other screens.
            LaunchedEffect(Unit) { model.refresh() }
            HomeScreen(
                st, onRefresh = { model.refresh() },
                onOpen = { nav.navigate("app/${it}") },
                onProfile = { nav.navigate("profile") },
            )
        }
        composable("app/{slotId}") { e ->
            val id = e.arguments?.getString("slotId") ?: return@composable
            AppDetailScreen(id, st, model, onBack = { nav.popBackStack() }, onReport = { nav.navigate("report/$id") })
        }
        composable("report/{slotId}") { e ->
            val id = e.arguments?.getString("slotId") ?: return@composable
            ReportScreen(id, st, model, onBack = { nav.popBackStack() })
        }
        composable("profile") {
            ProfileScreen(st, onBack = { nav.popBackStack() }, onChat = { nav.navigate("chat") }, onSignOut = { model.signOut() })
        }
        composable("chat") {
            ChatScreen(model, onBack = { nav.popBackStack() })
        }
    }
}
