package com.meltanex.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.launchToLogin
import com.meltanex.app.testing.registerInApp
import com.meltanex.app.testing.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()

    @After
    fun stop() = server.close()

    @Test
    fun registeringWithAnInviteCodeLandsOnTheChatsTab() {
        compose.launchToLogin()
        compose.registerInApp("alice")
        compose.awaitText("@alice")
        assertEquals("@alice", SessionManager(ApplicationProvider.getApplicationContext()).nickname)
    }
}
