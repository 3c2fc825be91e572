/*
 * Holds one day's record: whether it was opened, seconds of use, and an optional report with note,
 * time and media.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding accept input that leaves out the report fields.
 */
@Serializable
data class DayReport(
    val dayNumber: Int,
    val opened: Boolean,
    val usageSeconds: Int,
    val reportType: String? = null,
    val note: String? = null,
    val submittedAt: String? = null,
    val media: List<MediaRef> = emptyList(),
)
