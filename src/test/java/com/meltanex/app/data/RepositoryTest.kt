/*
 * Exercises ChatRepository and SecretChatRepository under Robolectric against one in-memory Room
 * database built with every migration, with "@me" as the owner of both. The tests fill the
 * database through the repositories, or through the DAO directly for rows the repositories can't
 * make. They then read the result back through observe flows, getChat and searchMessages. Together
 * they pin chat ordering, outgoing status changes, deduplication of redelivered messages, merging
 * of history pages, search filtering, secret chat storage and the full wipe.
 */
package com.meltanex.app.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.data.local.AppDatabase
import com.meltanex.app.data.local.AppDatabaseMigrations
import com.meltanex.app.data.local.MessageEntity
import com.meltanex.app.data.model.MessageType
import com.meltanex.app.data.network.IncomingServerMessage
import com.meltanex.app.data.network.SecretChatInfo
import com.meltanex.app.data.network.SecretMessageAck
import com.meltanex.app.data.repository.ChatRepository
import com.meltanex.app.data.repository.SecretChatRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * JUnit makes a new test class instance per test, so each test gets a fresh empty database,
     * closed in close().
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .addMigrations(*AppDatabaseMigrations.ALL)
        .build()
    private val repo = ChatRepository(db).apply { setOwnerNickname("@me") }
    private val secretRepo = SecretChatRepository(db).apply { setOwnerNickname("@me") }

    @After
    fun close() = db.close()

    /**
     * Server receive time is always sentAt plus 1; clientId defaults to none.
     */
    private fun message(id: String, from: String, to: String?, text: String, sentAt: Long, clientId: String? = null) =
        IncomingServerMessage(id, clientId, from, to, text, sentAt, sentAt + 1)

    private suspend fun messagesOf(nickname: String) = repo.observeMessages(repo.getOrCreateChatId(nickname)).first()

    @Test
    fun chatListIsOrderedByLatestMessage() = runBlocking {
        // Plain nicknames come back with "@" in front, per the assertions below.
        repo.receiveIncomingTextMessage("alice", "old", "m1", sentAt = 100, serverReceivedAt = 101)
        repo.receiveIncomingTextMessage("bob", "newest", "m2", sentAt = 300, serverReceivedAt = 301)
        repo.receiveIncomingTextMessage("carol", "middle", "m3", sentAt = 200, serverReceivedAt = 201)
        repo.addChat("dave")

        val chats = repo.observeChats().first()
        // Order follows the latest message time: 300, 200, 100. Dave's chat has no messages, so it
        // comes last with an empty last message.
        assertEquals(listOf("@bob", "@carol", "@alice", "@dave"), chats.map { it.nickname })
        assertEquals(listOf("newest", "middle", "old", ""), chats.map { it.lastMessage })
        assertTrue(chats.first().hasUnread)
    }

    @Test
    fun outgoingTextGoesFromPendingToSentOrError() = runBlocking {
        val chatId = repo.getOrCreateChatId("bob")
        repo.addOutgoingPendingTextMessage(chatId, "hi", "c1", sentAt = 10)
        repo.addOutgoingPendingTextMessage(chatId, "lost", "c2", sentAt = 11)
        assertEquals(listOf("sending", "sending"), repo.observeMessages(chatId).first().map { it.status })

        // c1 is marked error after it was sent, yet the test expects it to stay sent; only c2,
        // never sent, ends in error.
        repo.markOutgoingMessageSent("c1", "s1", 12)
        repo.markOutgoingMessageError("c1")
        repo.markOutgoingMessageError("c2")

        val messages = repo.observeMessages(chatId).first()
        assertEquals(listOf("sent", "error"), messages.map { it.status })
        assertEquals("s1", messages[0].serverMessageId)
        assertTrue(repo.isOutgoingMessageSent("c1"))
        assertFalse(repo.isOutgoingMessageSent("c2"))
        // The failed message is still the chat's last message.
        assertEquals("lost", repo.getChat(chatId)!!.lastMessage)
    }

    @Test
    @Config(instrumentedPackages = ["com.meltanex.app.data.repository"])
    fun incomingMessageRedeliveredAsUndeliveredIsStoredOnce() = runBlocking {
        // In the batch, m1 repeats the server id and m2 repeats client id c9, so of the three only
        // m3 is expected to be stored.
        repo.receiveIncomingTextMessage("@bob", "hello", "m1", sentAt = 5, serverReceivedAt = 6, clientMessageId = "c9")
        repo.saveUndeliveredMessages(
            listOf(
                message("m1", "@bob", "@me", "hello", 5, "c9"),
                message("m2", "@bob", "@me", "hello again", 5, "c9"),
                message("m3", "@bob", "@me", "second", 7),
            ),
        )
        assertEquals(listOf("hello", "second"), messagesOf("@bob").map { it.text })

        // New senders in one batch each get a chat of their own, also within one millisecond: the
        // repository's clock stands still here (see @Config).
        repo.saveUndeliveredMessages((1..3).map { message("n$it", "@goose$it", "@me", "honk $it", 9) })
        // Four chats: bob plus one per goose sender.
        assertEquals(4, repo.observeChats().first().size)
        assertEquals(listOf("honk 2"), messagesOf("@goose2").map { it.text })
    }

    @Test
    fun historyPageLandsInItsChat() = runBlocking {
        val chatId = repo.getOrCreateChatId("bob")
        repo.addOutgoingPendingTextMessage(chatId, "mine", "c1", sentAt = 10)
        // h1 carries the pending message's client id c1, so it is expected to update that row
        // rather than add a second one. h3 from eve belongs to another conversation and is left
        // out.
        repo.saveChatHistoryMessages(
            "bob",
            listOf(
                message("h1", "@me", "@bob", "mine", 10, "c1"),
                message("h2", "@bob", "@me", "theirs", 20),
                message("h3", "@eve", "@me", "stranger", 30),
            ),
        )
        val messages = repo.observeMessages(chatId).first()
        assertEquals(listOf("mine" to true, "theirs" to false), messages.map { it.text to it.isMine })
        assertEquals(listOf("h1", "h2"), messages.map { it.serverMessageId })
        assertEquals(listOf("sent", "sent"), messages.map { it.status })
        // theirs, sent at 20, is newer than mine at 10.
        assertEquals("theirs", repo.getChat(chatId)!!.lastMessage)
    }

    @Test
    fun searchFindsTextAndSkipsImagesAndSystemRows() = runBlocking {
        repo.receiveIncomingTextMessage("bob", "Goose meeting at noon", "m1", sentAt = 5, serverReceivedAt = 6)
        val chatId = repo.getOrCreateChatId("bob")
        // Raw rows inserted through the DAO both contain "goose", so only the image type and the
        // system status can keep them out of the results.
        fun row(id: String, type: MessageType, status: String) = MessageEntity(
            id, "@me", chatId, null, id, type.name, "goose $id", null, null, null, null, null, null, null, null, null,
            false, 7, 8, status,
        )
        db.messageDao().insertMessage(row("img", MessageType.IMAGE, "sent"))
        db.messageDao().insertMessage(row("sys", MessageType.TEXT, "system"))

        // The upper-case query still matches, so the search ignores case; a blank query returns
        // nothing.
        val found = repo.searchMessages("GOOSE")
        assertEquals(listOf("Goose meeting at noon"), found.map { it.text })
        assertEquals("@bob" to chatId, found[0].chatNickname to found[0].chatId)
        assertTrue(repo.searchMessages("   ").isEmpty())
    }

    @Test
    fun secretChatFromServerIsSavedAndItsMessageAcknowledged() = runBlocking {
        // The padded id is expected back trimmed, the empty status as active and the bare nickname
        // with "@".
        secretRepo.saveServerSecretChats(
            listOf(SecretChatInfo(" s1 ", "", "bob", "dev-b", "idkey", "{}", null, null, null, 100, 100)),
        )
        val chat = secretRepo.observeSecretChats().first().single()
        assertEquals(Triple("s1", "@bob", "active"), Triple(chat.secretChatId, chat.peerNickname, chat.status))
        assertEquals("idkey", secretRepo.getSecretChat("s1")!!.peerIdentityKeyPublic)

        secretRepo.addOutgoingPendingTextMessage("s1", "psst", "c1", sentAt = 200)
        // The ack is expected to set status, server id and the expiry 999 on the pending row c1.
        secretRepo.applySecretMessageAck(SecretMessageAck("sent", null, null, "s1", "c1", "srv1", 200, 201, 999))
        val sent = secretRepo.observeSecretMessages("s1").first().single()
        assertEquals(listOf("psst", "sent", "srv1"), listOf(sent.text, sent.status, sent.serverSecretMessageId))
        assertEquals(999L, sent.expiresAt)
    }

    @Test
    fun clearLocalDatabaseEmptiesEveryTable() = runBlocking {
        repo.receiveIncomingTextMessage("bob", "hi", "m1", sentAt = 5, serverReceivedAt = 6)
        repo.rememberVerifiedStatus("bob", true)
        secretRepo.saveServerSecretChats(listOf(SecretChatInfo("s1", "active", "bob", null, null, null, null, null, null, 1, 1)))
        secretRepo.addOutgoingPendingTextMessage("s1", "psst", "c1", sentAt = 200)

        // One call is expected to empty the secret tables too, since both repositories share the
        // database.
        repo.clearLocalDatabase()

        assertTrue(repo.observeChats().first().isEmpty())
        assertTrue(repo.observeVerifiedStatuses().first().isEmpty())
        assertTrue(repo.searchMessages("hi").isEmpty())
        assertTrue(secretRepo.observeSecretChats().first().isEmpty())
        assertTrue(secretRepo.observeSecretMessages("s1").first().isEmpty())
    }
}
