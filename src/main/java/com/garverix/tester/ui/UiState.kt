/*
 * Holds an immutable snapshot of UI state, whose defaults describe a start that is not ready,
 * empty and error-free.
 */
package com.garverix.tester.ui

import com.garverix.tester.data.Assignment
import com.garverix.tester.data.Tester

data class UiState(
    val ready: Boolean = false,
    val tester: Tester? = null,
    val token: String? = null,
    val server: String = "",
    val assignments: List<Assignment> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
)
