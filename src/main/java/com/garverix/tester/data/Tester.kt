package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class Tester(
    val name: String,
    val email: String,
    val code: String? = null,
    val group: String? = null,
    val deviceModel: String? = null,
)
