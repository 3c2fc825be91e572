package com.garverix.tester

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    private fun openChat() {
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.onNodeWithText("Help & chat").performClick()
    }

    private fun assertListedInOrder() {
        waitFor("Second")
        val tops = listOf("First", "Second").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops[0] < tops[1])
    }

    @Test
    fun messagesAreSentInOrderAndKept() {
        launchSignedIn()
        waitFor("Hi Ada")
        openChat()
        val field = rule.onNode(hasSetTextAction())
        val send = rule.onNodeWithContentDescription("Send")
        field.performTextInput("   ")
        send.performClick()
        field.performTextReplacement("First")
        send.performClick()
        waitFor("Write a message")
        field.performTextInput("Second")
        send.performClick()
        waitFor("Write a message")
        assertListedInOrder()
        rule.onNodeWithText("A message can't be empty.").assertDoesNotExist()

        activity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Help & chat").performClick()
        assertListedInOrder()
    }
}
