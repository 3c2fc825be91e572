/*
 * Serializable pair of a token string and a Tester, keyed by property names.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val tester: Tester,
)
