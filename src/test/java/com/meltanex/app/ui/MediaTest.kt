/*
 * Robolectric Compose tests for images and files in Bob's chat with alice. Bob's side attaches an
 * image through the attach menu, and the test answers the picker on the shadow activity with a
 * temp file. Alice uploads through MediaHttpClient with her mediaToken. Setting
 * server.uploadsPaused holds Bob's upload so the cancel control stays visible while the test looks
 * at it. The downloaded helper reads the app's SQLite database to check that the received file
 * holds exactly the bytes alice sent.
 */
package com.meltanex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.MainActivity
import com.meltanex.app.data.network.IncomingServerImage
import com.meltanex.app.data.network.MediaHttpClient
import com.meltanex.app.testing.Peer
import com.meltanex.app.testing.await
import com.meltanex.app.testing.awaitText
import com.meltanex.app.testing.awaitTrue
import com.meltanex.app.testing.launchSignedIn
import com.meltanex.app.testing.startStubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startStubServer()
    private val alice by lazy { Peer.account("alice") }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A 40 by 30 RGB image encoded as PNG; the same bytes are picked by Bob and uploaded by alice,
     * so the byte comparison in downloaded holds.
     */
    private val png: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @After
    fun stop() = server.close()

    /** Bob's app with the chat with Alice open. */
    private fun openChatWithAlice(): ActivityScenario<MainActivity> {
        Peer.account("bob").client.close()
        val scenario = compose.launchSignedIn("bob")
        // Alice's message creates the chat row that Bob then opens.
        alice.client.sendMessage("@bob", "hi", "c-hi", System.currentTimeMillis())
        compose.awaitText("@alice").performClick()
        compose.awaitText("hi")
        return scenario
    }

    /** Picks an image through the chat's attach menu; the host answers the picker with this file. */
    private fun attachImage(scenario: ActivityScenario<MainActivity>, name: String) {
        // createTempFile uses the name as a suffix, so the temp file's name ends with it.
        val file = File.createTempFile("pick", name).apply { writeBytes(png) }
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Фото").performClick()
        // The picker must have been launched before its intent is read from
        // nextStartedActivityForResult.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The activity is answered with the very intent it started, plus an OK result whose
            // data is the temp file's Uri.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun aliceSendsImage(name: String) = runBlocking {
        // Throws if alice has no media token; the client id is "img-" plus the name and the
        // declared size is the PNG's length.
        MediaHttpClient().uploadImage(alice.mediaToken!!, "img-$name", "@bob", name, "image/png", png.size.toLong(), sentAt = System.currentTimeMillis(), openStream = { png.inputStream() })
    }

    private fun shown(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isEmpty() }

    /** Waits until Bob's message with this image holds a downloaded file with the bytes Alice sent. */
    private fun downloaded(name: String) = compose.awaitTrue {
        // Opens the app's database read-only and takes localPath from the received row (isMine =
        // 0) for that file name; this gives null while no such row exists.
        val path = SQLiteDatabase.openDatabase(context.getDatabasePath("goose_db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT localPath FROM messages WHERE fileName = ? AND isMine = 0", arrayOf(name)).use { if (it.moveToFirst()) it.getString(0) else null }
        }
        // Holds only when a path is stored, the file exists and its bytes equal the PNG.
        path != null && File(path).exists() && File(path).readBytes().contentEquals(png)
    }

    @Test
    fun sentImageShowsProgressIsMarkedSentAndReachesThePeer() {
        val scenario = openChatWithAlice()
        // Paused so the upload stays pending and its cancel control can be seen.
        server.uploadsPaused = true
        attachImage(scenario, "goose.png")
        shown("Отменить")
        server.uploadsPaused = false
        // The cancel control disappears once the upload finishes after the resume.
        gone("Отменить")
        compose.awaitText(" · отправлено")
        // The first value of the image_new event is the image; its sender and size must match Bob
        // and the PNG's length.
        val image = compose.await(alice, "image_new")[0] as IncomingServerImage
        assertEquals("@bob" to png.size.toLong(), image.from to image.sizeBytes)
    }

    @Test
    fun cancellingAnUploadRemovesThePendingImage() {
        val scenario = openChatWithAlice()
        server.uploadsPaused = true
        attachImage(scenario, "never.png")
        shown("Отменить")
        compose.onNodeWithContentDescription("Отменить").performClick()
        // After the cancel, no node is described by the file's name any more.
        gone("never.png")
        // Uploads are resumed before the test ends.
        server.uploadsPaused = false
    }

    @Test
    fun imageWhoseDownloadUrlExpiredIsFetchedAfterARefresh() {
        openChatWithAlice()
        // Both URLs of the upload are stale: the one its sender gets back and the one Bob gets.
        server.issueExpiredImageUrls(2)
        aliceSendsImage("late.png")
        downloaded("late.png")
    }

    @Test
    fun fileLinkReceivedInAChatDownloadsToDownloadsOnTap() {
        openChatWithAlice()
        val stored = runBlocking {
            // The size 5 is the byte length of "honk!"; file is unwrapped with !!, so the call
            // fails if no file came back.
            MediaHttpClient().uploadFile(alice.mediaToken!!, "notes.txt", "text/plain", 5, { "honk!".byteInputStream() }).file!!
        }
        alice.client.shareFile("@bob", stored.fileId, "share-1", System.currentTimeMillis())
        compose.awaitText("notes.txt").performClick()
        // The test expects the tapped file to be saved under this downloads content Uri.
        val saved = Uri.parse("content://media/external/downloads/1")
        val resolver = context.contentResolver
        // Opening throws or reads other content until the save is done; runCatching turns that
        // into null so the poll keeps going.
        compose.awaitTrue { runCatching { resolver.openInputStream(saved)!!.use { String(it.readBytes()) } }.getOrNull() == "honk!" }
    }

    @Test
    fun tappingAnImageOpensTheViewerAndBackClosesIt() {
        val scenario = openChatWithAlice()
        aliceSendsImage("view-me.png")
        downloaded("view-me.png")
        // The bubble opens the viewer once the chat shows the downloaded file.
        compose.awaitTrue { compose.onAllNodes(hasContentDescription("view-me.png") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("view-me.png").performClick()
        compose.onNodeWithContentDescription("Закрыть просмотрщик").assertExists()
        // Back goes through the activity's back dispatcher, as a system back press would.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        gone("Закрыть просмотрщик")
        // After the viewer closes, the chat with its first message is still shown.
        compose.onNodeWithText("hi").assertExists()
    }
}
