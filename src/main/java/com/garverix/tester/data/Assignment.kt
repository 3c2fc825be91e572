/*
 * Serializable record of one assigned slot, with its app and day counts; a missing day decodes as
 * null and a missing minUsageMinutes as 10.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class Assignment(
    val slotId: String,
    val section: String,
    val slotStatus: String,
    val cycleStatus: String,
    val day: Int? = null,
    val totalDays: Int,
    val minUsageMinutes: Int = 10,
    val app: AppInfo,
    val today: Today,
    val daysReported: Int,
)
