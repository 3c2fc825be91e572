package com.garverix.tester.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun JoinStepsEffect() {
    // Keyed on Unit, so this runs on each resume rather than on recomposition.
    LifecycleResumeEffect(Unit) {
        // Nothing to undo when the screen pauses or leaves.
        onPauseOrDispose { }
    }
}
