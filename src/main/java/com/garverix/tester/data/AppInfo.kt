/*
 * Serializable record describing one app by id, name and package name.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

/**
 * Only id, name and packageName are required; the other five fields fall back to null when absent
 * during decoding.
 */
@Serializable
data class AppInfo(
    val id: String,
    val name: String,
    val packageName: String,
    val iconUrl: String? = null,
    val description: String? = null,
    val instructions: String? = null,
    val optInUrl: String? = null,
    val testCredentials: String? = null,
)
