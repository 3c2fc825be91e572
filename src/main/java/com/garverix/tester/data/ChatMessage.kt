/*
 * Serializable chat record whose id, sender, body and createdAt are all plain strings.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val sender: String,
    val body: String,
    val createdAt: String,
)
