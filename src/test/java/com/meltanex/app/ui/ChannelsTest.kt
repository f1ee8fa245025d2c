/*
 * Drives the app's channel screens on Robolectric against an in-process server seeded with one
 * channel of numbered posts. Each test registers bob through a separate client and closes it. It
 * then launches the app with his saved session, opens the channel from user search and waits until
 * the subscribe button is enabled. The tests cover loading older pages at the top, subscribing and
 * unsubscribing through the chats list, keeping the latest posts after the profile closes, muting
 * from the profile, and refusing a repeated report.
 */
package com.meltanex.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.meltanex.app.MainActivity
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.awaitPassingText
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.awaitEnabled
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.pressBack
import com.meltanex.app.testing.searchUsers
import com.meltanex.app.testing.startStubServer
import com.meltanex.app.ui.viewmodel.ChatViewModel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The seed with its channel's posts "Пост 1" … "Пост [count]". */
    private fun seedWithPosts(count: Int) = JSONObject(File("stubs/server/seed.json").readText()).apply {
        // Replaces the first channel's posts with Пост 1 to Пост count, oldest first; count 3
        // gives Пост 1, Пост 2, Пост 3.
        getJSONArray("channels").getJSONObject(0).put("posts", JSONArray((1..count).map { "Пост $it" }))
    }

    /** The seed's channel with 55 posts, more than one page. */
    private val server = startStubServer(seedWithPosts(55))

    @After
    fun stop() = server.close()

    /**
     * Waits until no node shows the text and fails after 10 s.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Every page asked for now is answered within the pause (the in-process stand-in), and its rows are shown. */
    private fun settle() {
        compose.waitForIdle()
        // The fixed pause gives pages requested by scrolling time to go to the server and come
        // back before the loading text is checked.
        Thread.sleep(500)
        gone("Загрузка...")
    }

    /** Bob opens the channel from the user search. */
    private fun openChannel(): ActivityScenario<MainActivity> {
        // Only the account is needed from this client, so it is closed and the app's connection is
        // the one left open.
        Peer.account("bob").client.close()
        val scenario = compose.launchSignedIn("bob")
        compose.searchUsers("&goose")
        compose.awaitText("&goosenews").performClick()
        // The button answers once the channel's profile has arrived.
        compose.awaitEnabled("Подписаться")
        return scenario
    }

    @Test
    fun channelShowsItsLatestPostsAndOlderOnesLoadAtTheTop() {
        openChannel()
        // With pages of 50, the first page holds posts 6 to 55, so reaching Пост 1 needs the older
        // page.
        compose.awaitText("Пост 6")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Пост 55"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Пост 1"))
        compose.onNodeWithText("Пост 1").assertExists()
    }

    @Test
    fun aLongChannelLoadsOnePageMoreEachTimeItsTopIsReached() {
        // This test needs a longer channel, so the server for this test is replaced by one with
        // 160 posts, which use closes at the end.
        server.close()
        startStubServer(seedWithPosts(160)).use {
            val scenario = openChannel()
            fun loaded(): Int {
                settle()
                var count = 0
                // Counts the posts held in the activity's ChatViewModel rather than the rows on
                // screen.
                scenario.onActivity { count = ViewModelProvider(it)[ChatViewModel::class.java].viewedChannelPosts.size }
                return count
            }
            // The first page opens at its top, so the page before it follows, and no more.
            assertEquals(100, loaded())
            // Reaching index 0 requests exactly one more page: 100 + 50 = 150 of the 160 posts.
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            assertEquals(150, loaded())
        }
    }

    @Test
    fun subscribingAddsTheChannelWithItsLastPostAndUnsubscribingRemovesIt() {
        val scenario = openChannel()
        compose.onNodeWithText("Подписаться").performClick()
        compose.awaitText("Уведомления включены")
        // Two backs return to the chats list, where the subscribed channel shows its last post,
        // Пост 55.
        scenario.pressBack()
        scenario.pressBack()
        compose.awaitText("Пост 55")
        // The first tap opens the channel and the second opens its profile, where Отписаться is
        // offered.
        compose.onNodeWithText("&goosenews").performClick()
        compose.onNodeWithText("&goosenews").performClick()
        compose.awaitText("Отписаться").performClick()
        compose.awaitText("Подписаться")
        scenario.pressBack()
        scenario.pressBack()
        // After unsubscribing, the channel no longer appears in the chats list.
        gone("&goosenews")
    }

    @Test
    fun closingTheProfileKeepsTheLatestPostsAndTheirPreview() {
        val scenario = openChannel()
        compose.onNodeWithText("Подписаться").performClick()
        compose.awaitText("Уведомления включены")
        compose.onNodeWithText("&goosenews").performClick()
        compose.awaitText("Пожаловаться")
        scenario.pressBack()
        // The channel asks for its posts again.
        settle()
        // The latest post is still reachable after the posts are fetched again.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Пост 55"))
        scenario.pressBack()
        scenario.pressBack()
        // The chats list still shows Пост 55 as the channel's preview.
        compose.awaitText("Пост 55")
    }

    @Test
    fun mutingAndUnmutingFromTheProfileChangesItsBell() {
        val scenario = openChannel()
        compose.onNodeWithText("Подписаться").performClick()
        compose.awaitText("Уведомления включены")
        compose.onNodeWithText("&goosenews").performClick()
        compose.awaitText("Выключить уведомления").performClick()
        compose.awaitText("Включить уведомления")
        scenario.pressBack()
        // The bell state is visible on the channel screen after returning from the profile.
        compose.awaitText("Уведомления выключены")
        compose.onNodeWithText("&goosenews").performClick()
        compose.awaitText("Включить уведомления").performClick()
        compose.awaitText("Выключить уведомления")
        scenario.pressBack()
        compose.awaitText("Уведомления включены")
    }

    @Test
    fun reportIsSentAndASecondOneAtOnceIsRefusedWithItsRetryText() {
        openChannel()
        compose.onNodeWithText("&goosenews").performClick()
        compose.awaitText("Пожаловаться").performClick()
        compose.awaitText("Отправить")
        // The confirmation is shown only for a while, so it is awaited with the test clock
        // stopped.
        compose.awaitPassingText("Жалоба отправлена") { compose.onNodeWithText("Отправить").performClick() }
        compose.onNodeWithText("Пожаловаться").performClick()
        compose.awaitText("Отправить")
        // A second report sent right away is refused, and the screen shows the 60-minute retry
        // wait.
        compose.awaitPassingText("Жалоба уже отправлена. Повторить можно через 60 мин") { compose.onNodeWithText("Отправить").performClick() }
    }
}
