// Stand-in for the chat server (stubs/): one client's WebSocket. It answers each request type the
// client sends with the reply type the client handles, pushes to the other party's live
// connections, and speaks ordinary_session_v1 once the client has opened it.
package com.meltanex.stubserver

import com.meltanex.stubserver.StubState.Companion.nick
import com.meltanex.stubserver.StubState.Companion.handle
import com.meltanex.stubserver.StubState.Companion.strings
import com.meltanex.stubserver.StubState.Companion.text
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class StubConnection(private val server: StubServer) : WebSocketListener() {
    private val state = server.state
    private var socket: WebSocket? = null
    var account: Account? = null
        private set
    private var transport: TransportSession? = null
    /** The request types this client sent inside encrypted frames. */
    val encryptedRequestTypes = mutableListOf<String>()
    private var encryptedTransportOffered = false

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        synchronized(state) { server.connections += this }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
        gone()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

    fun drop() {
        socket?.close(1001, "server stopping")
    }

    private fun gone() {
        val nickname = synchronized(state) {
            if (!server.connections.remove(this)) return
            account?.nickname
        } ?: return
        if (server.online(nickname).isEmpty()) broadcastPresence(nickname, false)
    }

    /** Encrypted once the channel is ready, plaintext before. */
    fun send(payload: JSONObject) {
        synchronized(this) { socket?.send((transport?.seal(payload) ?: payload).toString()) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val outer = runCatching { JSONObject(text) }.getOrNull() ?: return
        val payload = if (outer.optString("type") == "encrypted_frame") {
            runCatching { transport!!.open(outer).also { encryptedRequestTypes += it.optString("type") } }.getOrElse {
                webSocket.send(JSONObject().put("type", "channel_error").toString())
                webSocket.close(1008, "channel_error")
                return
            }
        } else {
            outer
        }
        synchronized(state) { handle(payload) }
    }

    private fun handle(json: JSONObject) {
        val type = json.optString("type")
        when (type) {
            "auth" -> return auth(json)
            "register" -> return register(json)
            "channel_init" -> return channelInit(json)
        }
        val me = account
        if (me == null) {
            REPLY_TYPES[type]?.let { send(reply(it, "error").put("errorCode", "unauthorized")) }
            return
        }
        when (type) {
            "search_users" -> searchUsers(me, json)
            "get_online_users" -> send(JSONObject().put("type", "online_users_snapshot")
                .put("users", JSONArray(server.connections.mapNotNull { it.account?.nickname }.filter { it != me.nickname }.distinct())))
            "get_auto_delete_settings" -> send(reply("auto_delete_settings_result").put("deleteAfterMonths", me.autoDeleteMonths))
            "set_auto_delete_settings" -> {
                val months = json.optInt("months")
                if (months in AUTO_DELETE_MONTHS) me.autoDeleteMonths = months
                send(reply("auto_delete_settings_result", if (months in AUTO_DELETE_MONTHS) "success" else "error")
                    .put("deleteAfterMonths", me.autoDeleteMonths).put("errorCode", if (months in AUTO_DELETE_MONTHS) null else "invalid_input"))
            }
            "get_profile_settings" -> send(profileSettings(me))
            "set_profile_settings" -> setProfileSettings(me, json)
            "get_invite_info" -> send(inviteInfo(me, reply("invite_info_result")))
            "get_user_profile" -> {
                val user = state.accounts[nick(json.optString("nickname"))]
                send(if (user == null) reply("user_profile_result", "error").put("errorCode", "not_found") else merge(reply("user_profile_result"), user.profileJson()))
            }
            "get_user_relationship" -> relationship(me, json.optString("nickname"), "user_relationship_result") {}
            "set_user_mute" -> relationship(me, json.optString("nickname"), "user_relationship_result") { target ->
                if (json.optBoolean("isMuted")) me.muted[target] = now() else me.muted.remove(target)
            }
            "set_user_block" -> relationship(me, json.optString("nickname"), "user_relationship_result") { target ->
                if (json.optBoolean("isBlocked")) me.blocked[target] = now() else me.blocked.remove(target)
            }
            "remove_user_relationship" -> relationship(me, json.optString("nickname"), "remove_user_relationship_result", json.optString("relationshipType")) { target ->
                (if (json.optString("relationshipType") == "block") me.blocked else me.muted).remove(target)
            }
            "get_user_relationship_list" -> relationshipList(me, json)
            "submit_user_report" -> report(me, json)
            "fcm_token_register" -> json.text("token")?.let { me.fcmTokens += it }
            "fcm_token_delete" -> json.text("token")?.let { me.fcmTokens -= it }
            "message_send" -> sendMessage(me, json)
            "undelivered_received" -> json.optJSONArray("serverMessageIds")?.strings()?.toSet()?.let { ids ->
                me.undeliveredMessages.removeIf { it.getString("serverMessageId") in ids }
            }
            "get_chat_history" -> chatHistory(me, json)
            "typing_set" -> server.pushTo(nick(json.optString("to")), JSONObject().put("type", "typing_update").put("from", me.nickname).put("isTyping", json.optBoolean("isTyping")))
            "image_send" -> sendImage(me, json)
            "image_received", "image_downloaded" -> json.optJSONArray("serverImageIds")?.strings()?.let { me.undeliveredImages.removeAll(it.toSet()) }
            "refresh_image_download_url" -> {
                val id = json.optString("serverImageId")
                val image = state.images[id]?.takeIf { me.nickname == it.owner || me.nickname == it.meta.getString("to") }
                send(if (image == null) reply("refresh_image_download_url_result", "error").put("errorCode", "not_found").put("serverImageId", id)
                    else reply("refresh_image_download_url_result").put("serverImageId", id).put("image", server.imageJson(id)))
            }
            "file_upload" -> uploadFile(me, json)
            "file_delete" -> {
                val ids = json.optJSONArray("fileIds")?.strings().orEmpty()
                val deleted = ids.count { id -> state.files[id]?.takeIf { it.owner == me.nickname }?.let { state.files.remove(id) } != null }
                send(reply("file_delete_result").put("deletedCount", deleted))
            }
            "get_my_files" -> send(reply("my_files_result").put("files", JSONArray(server.myFiles(me))))
            "file_share" -> shareFile(me, json)
            "file_links_received" -> json.optJSONArray("serverFileLinkIds")?.strings()?.toSet()?.let { ids ->
                me.undeliveredFileLinks.removeIf { it.getString("serverFileLinkId") in ids }
            }
            "get_channel_profile", "set_channel_subscription", "set_channel_mute" -> channelProfile(me, type, json)
            "get_channel_posts" -> channelPosts(me, json)
            "get_subscribed_channels" -> {
                val subscribed = state.channels.values.filter { me.nickname in it.subscribers }
                val offset = json.optInt("offset")
                val page = subscribed.drop(offset).take(json.optInt("limit", 50).coerceIn(1, 50))
                val hasMore = offset + page.size < subscribed.size
                send(reply("subscribed_channels_result").put("channels", JSONArray(page.map { it.profileJson(me.nickname) }))
                    .put("hasMore", hasMore).put("nextOffset", if (hasMore) offset + page.size else null))
            }
            "submit_channel_report" -> channelReport(me, json)
            else -> SecretRelay(me).handle(type, json)
        }
    }

    private fun auth(json: JSONObject) {
        val nickname = nick(json.optString("nickname"))
        val problem = credentialsProblem(nickname, json.optString("password"))
        val user = state.accounts[nickname]
        val status = problem ?: if (user == null || user.password != json.optString("password")) "invalid_credentials" else "success"
        if (status != "success" || user == null) return send(reply("auth_result", status))
        // A new auth on this socket starts a new transport, as the client resets its own.
        transport = null
        account = user
        val token = UUID.randomUUID().toString()
        state.mediaTokens[token] = user.nickname
        encryptedTransportOffered = json.optJSONObject("transport")?.optJSONArray("supportedModes")?.strings()?.contains(MODE) == true
        val answer = merge(reply("auth_result"), user.profileJson())
            .put("nickname", user.nickname)
            .put("searchVisibility", user.searchVisibility)
            .put("deleteAfterMonths", user.autoDeleteMonths)
            .put("mediaAuthToken", token.takeIf { state.issuesMediaTokens })
            .put("mediaAuthExpiresAt", now() + 86_400_000L)
            .put("capabilities", JSONObject().put("normalChatHistory", true).put("secretChats", true))
        if (encryptedTransportOffered) answer.put("transport", JSONObject().put("selectedMode", MODE))
        send(inviteInfo(user, answer))
        if (server.online(user.nickname).size == 1) broadcastPresence(user.nickname, true)
        // With the encrypted transport, the backlog waits for channel_ready.
        if (!encryptedTransportOffered) pushBacklog(user)
    }

    private fun register(json: JSONObject) {
        val nickname = nick(json.optString("nickname"))
        val code = json.optString("inviteCode").trim().uppercase()
        val invite = state.invites[code]
        val status = when {
            credentialsProblem(nickname, json.optString("password")) != null -> "invalid_input"
            state.accounts.containsKey(nickname) -> "exists"
            code.isEmpty() -> "invite_code_required"
            invite == null -> "invalid_invite_code"
            invite.expiresAt in 1 until now() -> "invite_code_expired"
            invite.usesLeft <= 0 -> "invite_code_exhausted"
            else -> "success"
        }
        if (status != "success" || invite == null) return send(reply("register_result", status))
        invite.usesLeft -= 1
        send(inviteInfo(state.createAccount(nickname, json.optString("password")), reply("register_result")))
    }

    private fun channelInit(json: JSONObject) {
        val me = account ?: return send(JSONObject().put("type", "channel_error"))
        if (!encryptedTransportOffered) return send(JSONObject().put("type", "channel_error"))
        val session = TransportSession(me.nickname, json)
        send(session.channelReady)
        synchronized(this) { transport = session }
        pushBacklog(me)
    }

    /** What arrived while the user was away, kept until the client confirms it. */
    private fun pushBacklog(me: Account) {
        if (me.undeliveredMessages.isNotEmpty()) send(JSONObject().put("type", "undelivered_messages_result").put("messages", JSONArray(me.undeliveredMessages)))
        if (me.undeliveredImages.isNotEmpty()) send(JSONObject().put("type", "undelivered_images_result").put("images", JSONArray(me.undeliveredImages.map(server::imageJson))))
        if (me.undeliveredFileLinks.isNotEmpty()) send(JSONObject().put("type", "undelivered_file_links_result").put("links", JSONArray(me.undeliveredFileLinks)))
    }

    private fun broadcastPresence(nickname: String, isOnline: Boolean) {
        val update = JSONObject().put("type", "presence_update").put("nickname", nickname).put("isOnline", isOnline)
        synchronized(state) { server.connections.filter { it.account != null && it.account?.nickname != nickname } }.forEach { it.send(update) }
    }

    private fun profileSettings(me: Account) = merge(reply("profile_settings_result"), me.profileJson()).put("searchVisibility", me.searchVisibility)

    private fun setProfileSettings(me: Account, json: JSONObject) {
        val bio = if (json.has("bio")) json.optString("bio") else me.bio
        val visibility = json.text("searchVisibility") ?: me.searchVisibility
        if (bio.length > 200 || visibility !in setOf("prefix", "exact", "hidden")) {
            return send(reply("profile_settings_result", "error").put("errorCode", "invalid_input"))
        }
        me.bio = bio
        me.searchVisibility = visibility
        send(profileSettings(me))
    }

    private fun inviteInfo(user: Account, into: JSONObject) = into.put("inviteCode", user.invite.code)
        .put("inviteCodeUsesLeft", user.invite.usesLeft).put("inviteCodeMaxUses", user.invite.maxUses)

    private fun searchUsers(me: Account, json: JSONObject) {
        val query = json.optString("query").trim()
        val name = query.removePrefix("@").removePrefix("&").lowercase()
        val users = if (query.startsWith("&") || name.isEmpty()) emptyList() else state.accounts.values.filter { user ->
            val candidate = user.nickname.removePrefix("@").lowercase()
            user !== me && when (user.searchVisibility) {
                "hidden" -> false
                "exact" -> candidate == name
                else -> candidate.startsWith(name)
            }
        }
        val channels = if (query.startsWith("@") || name.isEmpty()) emptyList() else state.channels.values.filter {
            it.handle.removePrefix("&").lowercase().startsWith(name) || it.title.lowercase().contains(name)
        }
        send(reply("search_users_result")
            .put("users", JSONArray(users.map { JSONObject().put("nickname", it.nickname).put("bio", it.bio).put("isVerified", it.isVerified) }))
            .put("channels", JSONArray(channels.map { it.profileJson(me.nickname) })))
    }

    private fun relationship(me: Account, nickname: String, replyType: String, relationshipType: String? = null, change: (String) -> Unit) {
        val target = nick(nickname)
        if (!state.accounts.containsKey(target) || target == me.nickname) {
            return send(reply(replyType, "error").put("errorCode", "not_found"))
        }
        change(target)
        send(merge(reply(replyType), state.relationship(me, target)).put("relationshipType", relationshipType))
    }

    private fun relationshipList(me: Account, json: JSONObject) {
        val type = json.optString("relationshipType")
        val entries = (if (type == "block") me.blocked else me.muted).entries.toList()
        val offset = json.optInt("offset")
        val page = entries.drop(offset).take(json.optInt("limit", 100).coerceIn(1, 100))
        val hasMore = offset + page.size < entries.size
        send(reply("user_relationship_list_result").put("relationshipType", type)
            .put("users", JSONArray(page.map { (nickname, since) -> JSONObject().put("nickname", nickname).put("bio", state.accounts[nickname]?.bio.orEmpty()).put("createdAt", since) }))
            .put("hasMore", hasMore).put("nextOffset", if (hasMore) offset + page.size else null))
    }

    private fun report(me: Account, json: JSONObject) {
        val target = nick(json.optString("nickname"))
        if (!state.accounts.containsKey(target)) return send(reply("user_report_result", "error").put("errorCode", "not_found"))
        val wait = cooldown(me.reportedAt[target])
        if (wait != null) return send(reply("user_report_result", "error").put("errorCode", "rate_limited").put("nickname", target)
            .put("isMuted", me.muted.containsKey(target)).put("retryAfterSeconds", wait / 1000).put("nextAllowedAt", now() + wait))
        me.reportedAt[target] = now()
        // A reported user is muted for the reporter.
        me.muted.putIfAbsent(target, now())
        send(reply("user_report_result").put("nickname", target).put("isMuted", true))
    }

    private fun cooldown(last: Long?): Long? = last?.let { it + state.reportCooldownMs - now() }?.takeIf { it > 0 }

    private fun sendMessage(me: Account, json: JSONObject) {
        val to = nick(json.optString("to"))
        val recipient = state.accounts[to]
        val clientMessageId = json.optString("clientMessageId")
        val error = when {
            me.isBanned -> "user_banned"
            recipient == null -> "user_not_found"
            recipient.blocked.containsKey(me.nickname) || me.blocked.containsKey(to) -> "blocked"
            json.optString("text").isBlank() || json.optString("text").length > 4096 -> "invalid_input"
            else -> null
        }
        if (error != null || recipient == null) {
            return send(reply("message_ack", "error").put("clientMessageId", clientMessageId).put("errorCode", error))
        }
        val message = JSONObject().put("serverMessageId", state.nextId()).put("clientMessageId", clientMessageId)
            .put("from", me.nickname).put("to", to).put("text", json.optString("text"))
            .put("sentAt", json.optLong("sentAt", now())).put("serverReceivedAt", now())
        state.history += message
        val live = server.online(to)
        if (live.isEmpty()) recipient.undeliveredMessages += message
        live.forEach { it.send(JSONObject(message.toString()).put("type", "message_new")) }
        send(reply("message_ack", "sent").put("clientMessageId", clientMessageId).put("serverMessageId", message.getString("serverMessageId"))
            .put("serverReceivedAt", message.getLong("serverReceivedAt")).put("deliveryStatus", if (live.isEmpty()) "queued" else "delivered"))
    }

    private fun chatHistory(me: Account, json: JSONObject) {
        val peer = nick(json.optString("nickname"))
        val all = state.history.filter { (it.getString("from") == me.nickname && it.getString("to") == peer) || (it.getString("from") == peer && it.getString("to") == me.nickname) }
        val before = json.text("beforeMessageId")
        val end = before?.let { id -> all.indexOfFirst { it.getString("serverMessageId") == id }.takeIf { it >= 0 } } ?: all.size
        val start = (end - json.optInt("limit", 50).coerceIn(1, 50)).coerceAtLeast(0)
        val page = all.subList(start, end)
        send(reply("chat_history_result").put("nickname", peer).put("messages", JSONArray(page)).put("hasMore", start > 0)
            .put("nextBeforeMessageId", page.firstOrNull()?.getString("serverMessageId")?.takeIf { start > 0 }))
    }

    private fun sendImage(me: Account, json: JSONObject) {
        val to = nick(json.optString("to"))
        val bytes = StubServer.decode(json.optString("imageData"))
        val clientMessageId = json.optString("clientMessageId")
        val error = when {
            state.accounts[to] == null -> "user_not_found"
            state.accounts[to]?.blocked?.containsKey(me.nickname) == true -> "blocked"
            bytes == null || bytes.isEmpty() -> "invalid_input"
            else -> null
        }
        if (error != null || bytes == null) return send(reply("image_ack", "error").put("clientMessageId", clientMessageId).put("errorCode", error))
        val id = state.nextId()
        state.images[id] = Blob(me.nickname, bytes, JSONObject().put("serverImageId", id).put("clientMessageId", clientMessageId)
            .put("from", me.nickname).put("to", to).put("fileName", json.optString("fileName")).put("mimeType", json.optString("mimeType"))
            .put("sizeBytes", bytes.size).put("sentAt", json.optLong("sentAt", now())).put("serverReceivedAt", now()))
        send(reply("image_ack", "sent").put("clientMessageId", clientMessageId).put("serverImageId", id).put("serverReceivedAt", now()))
        server.deliverImage(id)
    }

    private fun uploadFile(me: Account, json: JSONObject) {
        val bytes = StubServer.decode(json.optString("fileData"))
        val clientFileId = json.optString("clientFileId")
        val error = when {
            bytes == null || bytes.isEmpty() || json.optString("fileName").isBlank() -> "invalid_input"
            state.files.values.count { it.owner == me.nickname } >= StubServer.STORAGE_LIMIT -> "storage_full"
            else -> null
        }
        if (error != null || bytes == null) return send(reply("file_upload_result", "error").put("clientFileId", clientFileId).put("errorCode", error))
        send(reply("file_upload_result").put("clientFileId", clientFileId).put("file", server.storeFile(me, json.optString("fileName"), json.optString("mimeType", "application/octet-stream"), bytes)))
    }

    private fun shareFile(me: Account, json: JSONObject) {
        val to = nick(json.optString("to"))
        val file = state.files[json.optString("fileId")]?.takeIf { it.owner == me.nickname }
        val clientMessageId = json.optString("clientMessageId")
        val error = when {
            file == null -> "file_not_found"
            state.accounts[to] == null -> "user_not_found"
            state.accounts[to]?.blocked?.containsKey(me.nickname) == true -> "blocked"
            else -> null
        }
        if (error != null || file == null) return send(reply("file_link_ack", "error").put("clientMessageId", clientMessageId).put("errorCode", error))
        file.meta.put("shareCount", file.meta.getInt("shareCount") + 1)
        val id = state.nextId()
        val link = JSONObject().put("serverFileLinkId", id).put("fileId", file.meta.getString("fileId")).put("clientMessageId", clientMessageId)
            .put("from", me.nickname).put("to", to).put("fileName", file.meta.getString("fileName")).put("mimeType", file.meta.getString("mimeType"))
            .put("sizeBytes", file.bytes.size).put("sentAt", json.optLong("sentAt", now())).put("serverReceivedAt", now())
            .put("downloadPath", "${server.httpBase}/media/file-links/$id/download")
        state.fileLinks[id] = link
        val live = server.online(to)
        if (live.isEmpty()) state.accounts.getValue(to).undeliveredFileLinks += link
        live.forEach { it.send(JSONObject(link.toString()).put("type", "file_link_new")) }
        send(reply("file_link_ack", "sent").put("clientMessageId", clientMessageId).put("serverFileLinkId", id)
            .put("serverReceivedAt", link.getLong("serverReceivedAt")).put("downloadPath", link.getString("downloadPath")))
    }

    private fun channelProfile(me: Account, type: String, json: JSONObject) {
        val replyType = REPLY_TYPES.getValue(type)
        val channel = state.channels[handle(json.optString("channel"))] ?: return send(reply(replyType, "error").put("errorCode", "channel_not_found"))
        when (type) {
            "set_channel_subscription" -> if (json.optBoolean("isSubscribed")) channel.subscribers += me.nickname else channel.subscribers -= me.nickname
            "set_channel_mute" -> if (json.optBoolean("isMuted")) channel.mutedBy += me.nickname else channel.mutedBy -= me.nickname
        }
        send(reply(replyType).put("channel", channel.profileJson(me.nickname)))
    }

    private fun channelPosts(me: Account, json: JSONObject) {
        val channel = state.channels[handle(json.optString("channel"))] ?: return send(reply("channel_posts_result", "error").put("errorCode", "channel_not_found"))
        val before = json.text("beforePostId")
        val end = before?.let { id -> channel.posts.indexOfFirst { it.getString("postId") == id }.takeIf { it >= 0 } } ?: channel.posts.size
        val start = (end - json.optInt("limit", 50).coerceIn(1, 50)).coerceAtLeast(0)
        val page = channel.posts.subList(start, end)
        send(reply("channel_posts_result").put("channel", channel.handle).put("posts", JSONArray(page)).put("hasMore", start > 0)
            .put("nextBeforePostId", page.firstOrNull()?.getString("postId")?.takeIf { start > 0 }))
    }

    private fun channelReport(me: Account, json: JSONObject) {
        val channel = state.channels[handle(json.optString("channel"))] ?: return send(reply("channel_report_result", "error").put("errorCode", "channel_not_found"))
        val wait = cooldown(channel.reportedAt[me.nickname])
        if (wait != null) return send(reply("channel_report_result", "error").put("errorCode", "rate_limited").put("channel", channel.handle)
            .put("retryAfterSeconds", wait / 1000).put("nextAllowedAt", now() + wait))
        channel.reportedAt[me.nickname] = now()
        send(reply("channel_report_result").put("channel", channel.handle))
    }

    /** Secret chats: devices, requests, chats and the opaque envelopes relayed between devices. */
    private inner class SecretRelay(private val me: Account) {
        fun handle(type: String, json: JSONObject) {
            when (type) {
                "device_register" -> {
                    val device = JSONObject().put("deviceId", json.optString("deviceId")).put("identityKeyPublic", json.optString("identityKeyPublic"))
                        .put("preKeyBundle", json.optJSONObject("preKeyBundle") ?: JSONObject()).put("updatedAt", now())
                    if (device.getString("deviceId").isBlank() || device.getString("identityKeyPublic").isBlank()) {
                        return send(reply("device_register_result", "error").put("errorCode", "invalid_input"))
                    }
                    me.secretDevice = device
                    send(reply("device_register_result").put("device", device))
                }
                "secret_chat_request_create" -> createRequest(json)
                "get_secret_chat_requests" -> send(reply("secret_chat_requests_result")
                    .put("incoming", JSONArray(pending().filter { it.getString("targetNickname") == me.nickname }))
                    .put("outgoing", JSONArray(pending().filter { it.getString("requesterNickname") == me.nickname })))
                "secret_chat_request_accept" -> answerRequest(json, accept = true)
                "secret_chat_request_decline" -> answerRequest(json, accept = false)
                "get_secret_chats" -> {
                    val closures = state.pendingClosures[json.optString("deviceId")].orEmpty()
                    send(reply("secret_chats_result")
                        .put("chats", JSONArray(state.secretChats.values.filter { it.status == "active" && me.nickname in setOf(it.first, it.second) }.map { state.secretChatJson(it, me.nickname) }))
                        .put("closedChats", JSONArray(closures.mapNotNull { state.secretChats[it] }.map { state.secretChatJson(it, me.nickname) })))
                }
                "get_pending_secret_messages" -> send(reply("pending_secret_messages_result")
                    .put("messages", JSONArray(state.pendingSecretMessages[json.optString("deviceId")].orEmpty())).put("hasMore", false))
                "secret_chat_delete" -> deleteChat(json)
                "secret_message_send" -> relay(json)
                "secret_messages_received" -> {
                    val ids = json.optJSONArray("serverSecretMessageIds")?.strings().orEmpty().toSet()
                    val held = state.pendingSecretMessages[json.optString("deviceId")]
                    val before = held?.size ?: 0
                    held?.removeIf { it.getString("serverSecretMessageId") in ids }
                    send(reply("secret_messages_received_result").put("deletedCount", before - (held?.size ?: 0)))
                }
                "secret_chat_closures_received" -> {
                    val ids = json.optJSONArray("secretChatIds")?.strings().orEmpty().toSet()
                    val held = state.pendingClosures[json.optString("deviceId")]
                    val before = held?.size ?: 0
                    held?.removeAll(ids)
                    send(reply("secret_chat_closures_received_result").put("deletedCount", before - (held?.size ?: 0)))
                }
            }
        }

        private fun pending() = state.secretRequests.values.filter { it.getString("status") == "pending" }

        private fun createRequest(json: JSONObject) {
            val target = state.accounts[nick(json.optString("nickname"))]
            val error = when {
                me.secretDevice?.optString("deviceId") != json.optString("deviceId") -> "device_not_registered"
                target == null || target === me -> "not_found"
                target.secretDevice == null -> "peer_device_not_found"
                target.blocked.containsKey(me.nickname) -> "blocked"
                else -> null
            }
            if (error != null || target == null) return send(reply("secret_chat_request_result", "error").put("errorCode", error))
            val request = JSONObject().put("requestId", state.nextId()).put("requesterNickname", me.nickname)
                .put("requesterDeviceId", json.optString("deviceId")).put("targetNickname", target.nickname)
                .put("status", "pending").put("createdAt", now()).put("expiresAt", now() + 86_400_000L)
            state.secretRequests[request.getString("requestId")] = request
            send(reply("secret_chat_request_result").put("request", request))
            server.pushTo(target.nickname, JSONObject().put("type", "secret_chat_request_new").put("request", request))
        }

        private fun answerRequest(json: JSONObject, accept: Boolean) {
            val replyType = if (accept) "secret_chat_accept_result" else "secret_chat_decline_result"
            val requestId = json.optString("requestId")
            val request = state.secretRequests[requestId]?.takeIf { it.getString("targetNickname") == me.nickname && it.getString("status") == "pending" }
                ?: return send(reply(replyType, "error").put("errorCode", "request_not_found").put("requestId", requestId))
            val requester = request.getString("requesterNickname")
            if (!accept) {
                request.put("status", "declined")
                send(reply(replyType).put("requestId", requestId))
                return server.pushTo(requester, JSONObject().put("type", "secret_chat_request_declined").put("requestId", requestId))
            }
            if (me.secretDevice?.optString("deviceId") != json.optString("deviceId")) {
                return send(reply(replyType, "error").put("errorCode", "device_not_registered").put("requestId", requestId))
            }
            request.put("status", "accepted")
            val chat = SecretChatRecord(state.nextId(), requester, me.nickname, now())
            state.secretChats[chat.id] = chat
            send(reply(replyType).put("requestId", requestId).put("secretChat", state.secretChatJson(chat, me.nickname)))
            server.pushTo(requester, JSONObject().put("type", "secret_chat_started").put("secretChat", state.secretChatJson(chat, requester)))
        }

        private fun deleteChat(json: JSONObject) {
            val id = json.optString("secretChatId")
            val chat = state.secretChats[id]?.takeIf { me.nickname in setOf(it.first, it.second) }
                ?: return send(reply("secret_chat_delete_result", "error").put("errorCode", "secret_chat_not_found").put("secretChatId", id))
            chat.status = "closed"
            chat.closedBy = me.nickname
            chat.closedAt = now()
            chat.updatedAt = chat.closedAt
            val peer = chat.peerOf(me.nickname)
            state.accounts[peer]?.secretDevice?.optString("deviceId")?.let { device ->
                state.pendingClosures.getOrPut(device) { mutableSetOf() } += id
                state.pendingSecretMessages[device]?.removeIf { it.getString("secretChatId") == id }
            }
            send(reply("secret_chat_delete_result").put("secretChatId", id).put("secretChat", state.secretChatJson(chat, me.nickname)))
            server.pushTo(peer, JSONObject().put("type", "secret_chat_closed").put("secretChat", state.secretChatJson(chat, peer)))
        }

        private fun relay(json: JSONObject) {
            val chat = state.secretChats[json.optString("secretChatId")]?.takeIf { me.nickname in setOf(it.first, it.second) }
            val clientMessageId = json.optString("clientMessageId")
            val peerDevice = chat?.let { state.accounts[it.peerOf(me.nickname)]?.secretDevice?.optString("deviceId") }
            val error = when {
                chat == null -> "secret_chat_not_found"
                chat.status != "active" -> "secret_chat_closed"
                peerDevice == null -> "peer_device_not_found"
                json.optString("ciphertext").isBlank() -> "invalid_input"
                else -> null
            }
            if (error != null || chat == null || peerDevice == null) {
                return send(reply("secret_message_ack", "error").put("errorCode", error).put("clientMessageId", clientMessageId).put("secretChatId", json.optString("secretChatId")))
            }
            val envelope = JSONObject().put("serverSecretMessageId", state.nextId()).put("secretChatId", chat.id)
                .put("clientMessageId", clientMessageId).put("ciphertext", json.getString("ciphertext")).put("messageType", "text")
                .put("fromDeviceId", me.secretDevice?.optString("deviceId")).put("toDeviceId", peerDevice)
                .put("sentAt", json.optLong("sentAt", now())).put("serverReceivedAt", now())
            state.pendingSecretMessages.getOrPut(peerDevice) { mutableListOf() } += envelope
            val live = server.online(chat.peerOf(me.nickname))
            live.forEach { it.send(JSONObject(envelope.toString()).put("type", "secret_message_new")) }
            send(reply("secret_message_ack", "sent").put("deliveryStatus", if (live.isEmpty()) "queued" else "delivered")
                .put("secretChatId", chat.id).put("clientMessageId", clientMessageId).put("serverSecretMessageId", envelope.getString("serverSecretMessageId"))
                .put("sentAt", envelope.getLong("sentAt")).put("serverReceivedAt", envelope.getLong("serverReceivedAt")))
        }
    }

    companion object {
        private const val MODE = "ordinary_session_v1"
        private val AUTO_DELETE_MONTHS = setOf(1, 3, 6, 12)

        /** The reply type of each request, for answering requests that arrive before auth. */
        private val REPLY_TYPES = mapOf(
            "search_users" to "search_users_result", "get_channel_profile" to "channel_profile_result",
            "get_channel_posts" to "channel_posts_result", "get_subscribed_channels" to "subscribed_channels_result",
            "set_channel_subscription" to "channel_subscription_result", "set_channel_mute" to "channel_mute_result",
            "submit_channel_report" to "channel_report_result", "get_auto_delete_settings" to "auto_delete_settings_result",
            "set_auto_delete_settings" to "auto_delete_settings_result", "get_profile_settings" to "profile_settings_result",
            "set_profile_settings" to "profile_settings_result", "get_invite_info" to "invite_info_result",
            "get_my_files" to "my_files_result", "get_user_profile" to "user_profile_result",
            "get_user_relationship" to "user_relationship_result", "set_user_mute" to "user_relationship_result",
            "set_user_block" to "user_relationship_result", "get_user_relationship_list" to "user_relationship_list_result",
            "remove_user_relationship" to "remove_user_relationship_result", "submit_user_report" to "user_report_result",
            "get_chat_history" to "chat_history_result", "refresh_image_download_url" to "refresh_image_download_url_result",
            "file_upload" to "file_upload_result", "file_delete" to "file_delete_result",
            "device_register" to "device_register_result", "secret_chat_request_create" to "secret_chat_request_result",
            "get_secret_chat_requests" to "secret_chat_requests_result", "secret_chat_request_accept" to "secret_chat_accept_result",
            "secret_chat_request_decline" to "secret_chat_decline_result", "get_secret_chats" to "secret_chats_result",
            "get_pending_secret_messages" to "pending_secret_messages_result", "secret_chat_delete" to "secret_chat_delete_result",
        )

        private fun now() = System.currentTimeMillis()

        private fun reply(type: String, status: String = "success") = JSONObject().put("type", type).put("status", status)

        private fun merge(into: JSONObject, from: JSONObject): JSONObject = into.apply { from.keys().forEach { put(it, from.get(it)) } }

        /** The client's own rules: a nickname of 3 to 16 letters, digits or _, a password of 8 to 128. */
        private fun credentialsProblem(nickname: String, password: String): String? {
            val name = nickname.removePrefix("@")
            return when {
                name.length !in 3..16 -> "invalid_nickname_length"
                !name.matches(Regex("[A-Za-z0-9_]+")) -> "invalid_nickname_format"
                password.length !in 8..128 -> "invalid_password_length"
                else -> null
            }
        }
    }
}
