package com.meltanex.app.testing

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.meltanex.app.MainActivity

/** Waits up to 10 s until a node with this text is shown. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    try {
        waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: Throwable) {
        throw AssertionError("\"$text\" not shown; the screen shows ${shownTexts()}", timeout)
    }
    return onAllNodes(hasText(text, substring = substring)).onFirst()
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = get(0)

private fun ComposeTestRule.shownTexts(): List<String> =
    onAllNodes(androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isRoot()) or androidx.compose.ui.test.isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }.map { it.text }

/** MainActivity as a user starts it, on the login screen once the stand-in server answered. */
fun ComposeTestRule.launchToLogin(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    awaitText("Вход")
    return scenario
}

/** Registers through the register screen and waits for the chats tab. */
fun ComposeTestRule.registerInApp(nickname: String, password: String = "password-1", inviteCode: String = "GOOSE2024") {
    onNodeWithText("или зарегистрироваться").performClick()
    onNodeWithText("Твоё гусиное @имя").performTextInput(nickname)
    onNodeWithText("Твой гусиный пароль").performTextInput(password)
    onNodeWithText("Инвайт-код").performTextInput(inviteCode)
    onNodeWithText("Регистрация").performClick()
    awaitText("Чаты")
}

/** Searches users and channels from the chats tab's "добавить гуся". */
fun ComposeTestRule.searchUsers(query: String) {
    onNodeWithText("добавить гуся").performClick()
    onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput(query)
    onNodeWithText("Найти").performClick()
}

/** Logs in through the login screen and waits for the chats tab. */
fun ComposeTestRule.loginInApp(nickname: String, password: String) {
    onNodeWithText("Твоё гусиное @имя").performTextInput(nickname)
    onNodeWithText("Твой гусиный пароль").performTextInput(password)
    onNodeWithText("Вход").performClick()
    awaitText("Чаты")
}

/** MainActivity with a saved session of this account: it starts on the chats tab. */
fun ComposeTestRule.launchSignedIn(nickname: String, password: String = "password-1"): ActivityScenario<MainActivity> {
    com.meltanex.app.data.local.SessionManager(androidx.test.core.app.ApplicationProvider.getApplicationContext()).saveAuth("@$nickname", password)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    awaitText("@$nickname")
    return scenario
}

/** Waits for an event of the peer while the app's main thread keeps running. */
fun ComposeTestRule.await(peer: Peer, kind: String, matches: (List<Any?>) -> Boolean = { true }): List<Any?> {
    var event: List<Any?>? = null
    waitUntil(10_000) {
        waitForIdle()
        event = peer.take(kind, matches)
        event != null
    }
    return event!!
}

/**
 * Runs [action] and waits for [text] that the screen shows only for a while: the test clock
 * stands still meanwhile, so the message is not cleared before it is seen.
 */
fun ComposeTestRule.awaitPassingText(text: String, action: () -> Unit) {
    mainClock.autoAdvance = false
    try {
        action()
        waitUntil(10_000) {
            mainClock.advanceTimeByFrame()
            onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        mainClock.autoAdvance = true
    }
}

/** The system back, as the user presses it. */
fun ActivityScenario<MainActivity>.pressBack() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Waits up to 10 s for a condition outside the screen, while the app's main thread keeps running. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) = waitUntil(10_000) {
    waitForIdle()
    condition()
}

/** Waits until the control with this text can be used, e.g. once the data it acts on has arrived. */
fun ComposeTestRule.awaitEnabled(text: String): SemanticsNodeInteraction {
    awaitTrue { onAllNodes(hasText(text) and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text) and androidx.compose.ui.test.isEnabled()).onFirst()
}
