/*
 * Serializable wrapper whose only field holds the decoded list of Assignment records.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class AssignmentsResponse(
    val assignments: List<Assignment>
)
