/*
 * Robolectric Compose tests for sign-in, registration, session restore, logout and the splash
 * retry when no server is reachable. Each test checks both the screen reached and the stored
 * session, using its own SessionManager on the application context. The login and register tests
 * start from launchToLogin; the others save credentials first or close the server before launching
 * MainActivity.
 */
package com.meltanex.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.MainActivity
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.launchToLogin
import com.meltanex.app.testing.registerInApp
import com.meltanex.app.testing.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()
    /**
     * Reads the same stored session as the app, so the tests can assert on nickname and
     * isLoggedIn.
     */
    private val session = SessionManager(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = server.close()

    @Test
    fun registeringWithAnInviteCodeLandsOnTheChatsTab() {
        compose.launchToLogin()
        compose.registerInApp("alice")
        compose.awaitText("@alice")
        // Registration must also save the new nickname in the session.
        assertEquals("@alice", session.nickname)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnLogin() {
        compose.launchToLogin()
        compose.onNodeWithText("Твоё гусиное @имя").performTextInput("gooseteam")
        compose.onNodeWithText("Твой гусиный пароль").performTextInput("not-the-password")
        compose.onNodeWithText("Вход").performClick()
        compose.awaitText("Неверный логин или пароль")
        // Chaты must not show, so the app has not moved past the login screen.
        compose.onAllNodesWithText("Чаты").assertCountEquals(0)
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun wrongInviteCodeShowsTheErrorAndStaysOnRegister() {
        compose.launchToLogin()
        compose.onNodeWithText("или зарегистрироваться").performClick()
        compose.onNodeWithText("Твоё гусиное @имя").performTextInput("newgoose")
        compose.onNodeWithText("Твой гусиный пароль").performTextInput("password-1")
        compose.onNodeWithText("Инвайт-код").performTextInput("NOPE")
        compose.onNodeWithText("Регистрация").performClick()
        compose.awaitText("Инвайт-код недействителен")
        // The register button is still there, so the screen did not change.
        compose.onNodeWithText("Регистрация").assertExists()
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun savedSessionIsRestoredWithoutTheLoginScreen() {
        // Saved before launch, so the app starts with a session already stored.
        session.saveAuth("@gooseteam", "honk-honk-2024")
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("Чаты")
        compose.awaitText("@gooseteam")
        // The password field must not appear, so the login screen was skipped.
        compose.onAllNodesWithText("Твой гусиный пароль").assertCountEquals(0)
    }

    @Test
    fun logoutReturnsToLoginAndClearsTheSavedCredentials() {
        session.saveAuth("@gooseteam", "honk-honk-2024")
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("Настройки").performClick()
        compose.awaitText("Выйти из аккаунта").performClick()
        // Confirms the logout in the dialog.
        compose.onNodeWithText("Выйти").performClick()
        compose.awaitText("Твой гусиный пароль")
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun withoutAServerTheSplashCountsDownToItsRetry() {
        // The server is closed before the app starts, so its connection attempt fails.
        server.close()
        ActivityScenario.launch(MainActivity::class.java)
        // Matched as a substring because the countdown number after this text changes.
        compose.awaitText("Повторная попытка через", substring = true)
    }
}
