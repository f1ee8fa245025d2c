/*
 * Robolectric Compose tests for profiles and privacy settings, seen from Bob's app while alice
 * sends through a Peer client. Most tests reach alice's profile by way of the chat her message
 * creates, then act on its buttons and walk back through the tabs with pressBack. Other tests use
 * the seeded accounts named in the calls, and one checks that profile edits survive closing the
 * activity and launching a new one with the saved session.
 */
package com.meltanex.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.meltanex.app.MainActivity
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.awaitEnabled
import com.meltanex.app.testing.awaitPassingText
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.pressBack
import com.meltanex.app.testing.searchUsers
import com.meltanex.app.testing.startStubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()
    private val alice by lazy { Peer.account("alice") }

    @After
    fun stop() = server.close()

    private fun bob(): ActivityScenario<MainActivity> {
        // Bob's Peer client is closed so the app launched next is his only live session.
        Peer.account("bob").client.close()
        return compose.launchSignedIn("bob")
    }

    /** Bob's view of Alice's profile, opened from the title of their chat. */
    private fun aliceProfile(): ActivityScenario<MainActivity> {
        val scenario = bob()
        // Gives Bob a chat with alice whose title leads to her profile.
        alice.client.sendMessage("@bob", "hello", "c-hello", System.currentTimeMillis())
        compose.awaitText("@alice").performClick()
        compose.awaitText("hello")
        compose.onNodeWithText("@alice").performClick()
        // Waits until the block button is enabled, which is taken as the profile being ready.
        compose.awaitEnabled("Заблокировать пользователя")
        return scenario
    }

    @Test
    fun userProfileShowsTheirBio() {
        bob()
        compose.searchUsers("gooseteam")
        compose.awaitText("@gooseteam").performClick()
        // Сообщение appears once the chat with @gooseteam is open; the title click then opens the
        // profile.
        compose.awaitText("Сообщение")
        compose.onNodeWithText("@gooseteam").performClick()
        compose.awaitText("Команда гусиного чата")
    }

    @Test
    fun blockingDisablesTheChatInputAndUnblockingFromTheListRestoresIt() {
        val scenario = aliceProfile()
        compose.onNodeWithText("Заблокировать пользователя").performClick()
        compose.awaitText("Разблокировать пользователя")
        // The first back returns to the chat, which shows the blocked notice instead of the input.
        scenario.pressBack()
        compose.awaitText("Вы заблокировали этого пользователя")
        // The second back returns to the tab bar, where Профиль opens the blocked list.
        scenario.pressBack()
        compose.onNodeWithText("Профиль").performClick()
        compose.awaitText("Список заблокированных").performClick()
        compose.awaitText("Убрать").performClick()
        compose.awaitText("Список блокировок пуст")
        scenario.pressBack()
        compose.onNodeWithText("Чаты").performClick()
        compose.awaitText("@alice").performClick()
        // Сообщение shows again once the chat input is back.
        compose.awaitText("Сообщение")
    }

    @Test
    fun mutedUserShowsInTheMutedList() {
        val scenario = aliceProfile()
        compose.onNodeWithText("Отключить уведомления").performClick()
        compose.awaitText("Включить уведомления")
        scenario.pressBack()
        // Two backs go from the profile through the chat to the tab bar.
        scenario.pressBack()
        compose.onNodeWithText("Профиль").performClick()
        compose.awaitText("Отключенные уведомления").performClick()
        compose.awaitText("@alice")
    }

    @Test
    fun reportIsSentAndConfirmed() {
        aliceProfile()
        compose.onNodeWithText("Пожаловаться").performClick()
        compose.onNodeWithText("Спам").performClick()
        // The click on Отправить is passed to awaitPassingText along with the confirmation text it
        // waits for.
        compose.awaitPassingText("Жалоба отправлена") { compose.onNodeWithText("Отправить").performClick() }
        // The test expects the profile to offer Включить уведомления after the report.
        compose.awaitText("Включить уведомления")
    }

    @Test
    fun newBioAndSearchVisibilityAreKeptAfterARestart() {
        val first = bob()
        compose.onNodeWithText("Профиль").performClick()
        compose.awaitText("Расскажите немного о себе")
        compose.onNode(hasSetTextAction()).performTextReplacement("Гусь из соседнего пруда")
        compose.onNodeWithText("Отображение в поиске").performClick()
        compose.onNodeWithText("Скрыт").performClick()
        compose.awaitPassingText("Профиль сохранен") { compose.onNodeWithText("Сохранить").performClick() }
        // Closing the first activity makes the next launch rebuild the screen from stored and
        // server data.
        first.close()

        // No sign-in step follows, so this launch relies on the saved session.
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("Профиль").performClick()
        compose.awaitText("Гусь из соседнего пруда")
        compose.onNodeWithText("Скрыт").assertExists()
    }

    @Test
    fun accountTheSeedMarksBannedShowsTheBanNotice() {
        // badgoose is the account the server's seed marks banned, as the test name states.
        compose.launchSignedIn("badgoose", "honk-honk-2024")
        compose.onNodeWithText("Профиль").performClick()
        compose.awaitText("Ваш аккаунт забанен")
        compose.onNodeWithText("Причина: Спам").assertExists()
    }
}
