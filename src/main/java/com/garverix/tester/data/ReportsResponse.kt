/*
 * Serializable wrapper for a JSON payload that holds a list of day reports.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportsResponse(val reports: List<DayReport>)
