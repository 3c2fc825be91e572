/*
 * Serializable media reference: three string fields holding id, kind and url.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaRef(
    val id: String,
    val kind: String,
    val url: String,
)
