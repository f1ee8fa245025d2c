// Stand-in for the chat and media server (stubs/): its in-memory data, written from what the client
// sends and reads. Nicknames are kept as "@name" and channel handles as "&handle", the forms the
// client stores; requests may name a user with or without the "@".
package com.meltanex.stubserver

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class Account(val nickname: String, val password: String) {
    var bio = ""
    var searchVisibility = "prefix"
    var isVerified = false
    var isBanned = false
    var bannedUntil = 0L
    var banReason = ""
    var autoDeleteMonths = 0
    lateinit var invite: Invite
    val fcmTokens = mutableSetOf<String>()
    /** Target nickname to the time the relationship was set, for the muted and blocked lists. */
    val muted = linkedMapOf<String, Long>()
    val blocked = linkedMapOf<String, Long>()
    val reportedAt = mutableMapOf<String, Long>()
    val undeliveredMessages = mutableListOf<JSONObject>()
    val undeliveredImages = mutableListOf<String>()
    val undeliveredFileLinks = mutableListOf<JSONObject>()
    var secretDevice: JSONObject? = null

    fun profileJson(): JSONObject = JSONObject()
        .put("nickname", nickname)
        .put("bio", bio)
        .put("isVerified", isVerified)
        .put("isBanned", isBanned)
        .put("bannedUntil", bannedUntil)
        .put("banReason", banReason)
}

class Invite(val code: String, var usesLeft: Int, val maxUses: Int, val expiresAt: Long = 0L)

class Channel(val handle: String, val title: String, val description: String, val isVerified: Boolean, val isOfficial: Boolean) {
    val posts = mutableListOf<JSONObject>()
    val subscribers = mutableSetOf<String>()
    val mutedBy = mutableSetOf<String>()
    val reportedAt = mutableMapOf<String, Long>()

    fun profileJson(viewer: String): JSONObject = JSONObject()
        .put("handle", handle)
        .put("title", title)
        .put("description", description)
        .put("isVerified", isVerified)
        .put("isOfficial", isOfficial)
        .put("isSubscribed", viewer in subscribers)
        .put("isMuted", viewer in mutedBy)
        .put("subscriberCount", subscribers.size)
        .put("postCount", posts.size)
        .put("historySizeBytes", posts.sumOf { it.getString("text").toByteArray().size.toLong() })
}

/** Bytes kept for an uploaded image or file; [meta] is the JSON the client reads. */
class Blob(val owner: String, val bytes: ByteArray, val meta: JSONObject)

class Upload(val owner: String, val init: JSONObject, val isImage: Boolean) {
    val chunks = sortedMapOf<Int, ByteArray>()
    var finished: JSONObject? = null
}

class SecretChatRecord(val id: String, val first: String, val second: String, val createdAt: Long) {
    var status = "active"
    var closedBy: String? = null
    var closedAt = 0L
    var updatedAt = createdAt

    fun peerOf(nickname: String) = if (nickname == first) second else first
}

class StubState(seed: JSONObject) {
    private val ids = AtomicLong(1000)
    val accounts = linkedMapOf<String, Account>()
    val invites = linkedMapOf<String, Invite>()
    val channels = linkedMapOf<String, Channel>()
    val newAccountInviteUses = seed.optInt("newAccountInviteUses", 3)
    /** A server without media routes hands out no media token. */
    val issuesMediaTokens = seed.optBoolean("mediaAuth", true)
    /** Time between two reports of one user or channel by the same reporter. */
    val reportCooldownMs = seed.optLong("reportCooldownSeconds", 3600) * 1000
    val mediaTokens = mutableMapOf<String, String>()
    val history = mutableListOf<JSONObject>()
    val images = mutableMapOf<String, Blob>()
    /** Live image download tokens to their image id and expiry. */
    val imageUrls = mutableMapOf<String, Pair<String, Long>>()
    val files = linkedMapOf<String, Blob>()
    val fileLinks = mutableMapOf<String, JSONObject>()
    val publicLinks = linkedMapOf<String, JSONObject>()
    val uploads = mutableMapOf<String, Upload>()
    val secretRequests = linkedMapOf<String, JSONObject>()
    val secretChats = linkedMapOf<String, SecretChatRecord>()
    /** Envelopes per device until that device confirms them; only ciphertext is ever kept. */
    val pendingSecretMessages = mutableMapOf<String, MutableList<JSONObject>>()
    val pendingClosures = mutableMapOf<String, MutableSet<String>>()

    init {
        seed.optJSONArray("invites")?.forEachObject { invites[it.getString("code")] = Invite(it.getString("code"), it.optInt("maxUses", 1), it.optInt("maxUses", 1), it.optLong("expiresAt")) }
        seed.optJSONArray("accounts")?.forEachObject { json ->
            createAccount(json.getString("nickname"), json.getString("password")).apply {
                bio = json.optString("bio")
                isVerified = json.optBoolean("isVerified")
                isBanned = json.optBoolean("isBanned")
                banReason = json.optString("banReason")
                searchVisibility = json.optString("searchVisibility", "prefix")
            }
        }
        seed.optJSONArray("channels")?.forEachObject { json ->
            val channel = Channel(handle(json.getString("handle")), json.getString("title"), json.optString("description"), json.optBoolean("isVerified"), json.optBoolean("isOfficial"))
            val start = System.currentTimeMillis() - 86_400_000L
            json.getJSONArray("posts").forEachIndexed { index, text ->
                channel.posts += JSONObject().put("postId", nextId()).put("channel", channel.handle).put("text", text)
                    .put("createdAt", start + index * 60_000L).put("createdBy", channel.handle)
            }
            channels[channel.handle] = channel
        }
    }

    fun nextId(): String = ids.incrementAndGet().toString()

    fun createAccount(nickname: String, password: String): Account {
        val account = Account(nick(nickname), password)
        val code = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
        account.invite = Invite(code, newAccountInviteUses, newAccountInviteUses).also { invites[code] = it }
        accounts[account.nickname] = account
        return account
    }

    fun relationship(viewer: Account, target: String): JSONObject {
        val other = accounts[target]
        val blockedByTarget = other?.blocked?.containsKey(viewer.nickname) == true
        val blocked = viewer.blocked.containsKey(target)
        return JSONObject()
            .put("nickname", target)
            .put("isMuted", viewer.muted.containsKey(target))
            .put("isBlocked", blocked)
            .put("isBlockedByTarget", blockedByTarget)
            .put("hasBlockingRelation", blocked || blockedByTarget)
    }

    fun secretChatJson(chat: SecretChatRecord, viewer: String): JSONObject {
        val peer = chat.peerOf(viewer)
        val device = accounts[peer]?.secretDevice
        return JSONObject()
            .put("secretChatId", chat.id)
            .put("status", chat.status)
            .put("peer", JSONObject()
                .put("nickname", peer)
                .put("deviceId", device?.optString("deviceId"))
                .put("identityKeyPublic", device?.optString("identityKeyPublic"))
                .put("preKeyBundle", device?.optJSONObject("preKeyBundle")))
            .put("closedByNickname", chat.closedBy)
            .put("closedAt", chat.closedAt)
            .put("createdAt", chat.createdAt)
            .put("updatedAt", chat.updatedAt)
    }

    companion object {
        /** "@name" for a user, whether the client sent it with or without the "@". */
        fun nick(value: String): String = "@" + value.trim().removePrefix("@")

        fun handle(value: String): String = "&" + value.trim().removePrefix("&")

        /** A JSON null or a missing key reads as null (Android's optString would give "null"). */
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

        fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
            for (index in 0 until length()) optJSONObject(index)?.let(block)
        }

        fun JSONArray.forEachIndexed(block: (Int, String) -> Unit) {
            for (index in 0 until length()) block(index, getString(index))
        }

        fun JSONArray.strings(): List<String> = List(length()) { optString(it) }.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
