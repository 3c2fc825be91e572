/*
 * Serializable payload carrying a list of ChatMessage entries under messages.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val messages: List<ChatMessage>)
