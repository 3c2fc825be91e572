package com.garverix.tester.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun TestingPanelEffect() {
    // The Unit key makes this run on every resume, not on recomposition.
    LifecycleResumeEffect(Unit) {
        // Nothing to undo when the screen pauses or leaves.
        onPauseOrDispose { }
    }
}
