/*
 * Robolectric UI tests for the storage tab, which is opened by tapping "Диск". Each test drives
 * MainActivity through the Compose rule against its own stub server. The file under test gets
 * there in one of two ways: it is uploaded straight through MediaHttpClient before the app starts,
 * or it is added through the app's own picker. The tests then check upload, download, delete,
 * sharing to another user, public links, and the error shown when there is no media token.
 */
package com.meltanex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.MainActivity
import com.meltanex.app.data.network.IncomingServerFileLink
import com.meltanex.app.data.network.MediaHttpClient
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.await
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.awaitTrue
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.startStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var server = startStubServer()

    @After
    fun stop() = server.close()

    /** Bob's storage tab, with one file he stored earlier from another device. */
    private fun storageWithNotes(): ActivityScenario<MainActivity> {
        val other = Peer.account("bob")
        // The file reaches the server before the app signs in, as if stored from another device.
        // The size of 5 is the byte length of "honk!", and the `!!` requires the seeded account to
        // have a media token.
        runBlocking { MediaHttpClient().uploadFile(other.mediaToken!!, "notes.txt", "text/plain", 5, { "honk!".byteInputStream() }) }
        // The helper's client is closed once the upload is done, before the app signs in as the
        // same account.
        other.client.close()
        val scenario = compose.launchSignedIn("bob")
        compose.onNodeWithText("Диск").performClick()
        compose.awaitText("notes.txt")
        return scenario
    }

    /**
     * Waits up to 10 seconds until no node shows the text. waitUntil throws on timeout, which
     * fails the test.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun fileAddedOnTheStorageTabUploadsAndShowsInTheList() {
        // Only the account is needed here, so its helper client is closed at once.
        Peer.account("bob").client.close()
        val scenario = compose.launchSignedIn("bob")
        compose.onNodeWithText("Диск").performClick()
        compose.awaitText("Склад пока пуст")
        val file = File(createTempDir(), "report.txt").apply { writeText("quarterly geese") }
        compose.onNodeWithContentDescription("Добавить файл в склад").performClick()
        // The add button starts an activity for a result. Waiting for idle lets that start happen
        // before the shadow is queried for it.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers that pending request with the temp file's URI, as if the user had picked the
            // file.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.awaitText("report.txt")
        // The usage line must count the new file. The stub server limits storage by file count,
        // not by bytes.
        compose.awaitText("Заполнен на 1 из 5")
    }

    @Test
    fun storedFileDownloadsOnTap() {
        storageWithNotes()
        compose.onNodeWithContentDescription("Скачать файл").performClick()
        val saved = Uri.parse("content://media/external/downloads/1")
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        // Saving runs after the tap, so this polls. runCatching turns a read that is not possible
        // yet into null, and polling continues until the content reads "honk!".
        compose.awaitTrue { runCatching { resolver.openInputStream(saved)!!.use { String(it.readBytes()) } }.getOrNull() == "honk!" }
    }

    @Test
    fun deletingAFileAfterItsConfirmationRemovesIt() {
        storageWithNotes()
        // A long press opens the confirmation, and "Удалить" confirms it.
        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить").performClick()
        gone("notes.txt")
        compose.awaitText("Склад пока пуст")
    }

    @Test
    fun storedFileSentToAUserFromTheShareScreenReachesTheirChat() {
        val alice = Peer.account("alice")
        storageWithNotes()
        compose.onNodeWithContentDescription("Переслать файл").performClick()
        // onNode needs exactly one matching node, so the share screen must have a single text
        // field.
        compose.onNode(hasSetTextAction()).performTextInput("alice")
        compose.awaitText("@alice")
        // Requiring a click action picks the tappable search result rather than any other text
        // that reads "@alice".
        compose.onNode(hasText("@alice") and hasClickAction()).performClick()
        val link = compose.await(alice, "file_link_new")[0] as IncomingServerFileLink
        // Comparing both values as one pair shows both of them in a failure message.
        assertEquals("@bob" to "notes.txt", link.from to link.fileName)
    }

    @Test
    fun publicLinkIsCreatedShownAndDeleted() {
        storageWithNotes()
        compose.onNodeWithContentDescription("Переслать файл").performClick()
        compose.awaitText("Создать ссылку").performClick()
        compose.awaitText("/p/", substring = true)
        compose.onNodeWithText("Удалить ссылку").performClick()
        compose.awaitText("Создать ссылку")
        gone("/p/")
    }

    @Test
    fun withoutAMediaTokenTheStorageTabShowsItsError() {
        server.close()
        // The seed is the same, except that mediaAuth is turned off.
        server = startStubServer(JSONObject(File("stubs/server/seed.json").readText()).put("mediaAuth", false))
        Peer.account("bob").client.close()
        compose.launchSignedIn("bob")
        compose.onNodeWithText("Диск").performClick()
        compose.awaitText("Не удалось загрузить содержимое хранилища")
    }
}
