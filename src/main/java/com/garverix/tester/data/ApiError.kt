/*
 * Serializable wrapper for one error message, readable and writable through kotlinx.serialization.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
