package com.meltanex.app.data.network

import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.data.model.UserRelationshipListItem
import com.meltanex.app.data.model.UserSearchResult
import okhttp3.OkHttpClient
import okhttp3.WebSocket

// WebSocket client holding the connection state and the callbacks invoked for each kind of server reply.
class WebSocketClient(
    private val onConnectionStateChanged: (String) -> Unit,
    private val onAuthResult: (String, Int?, InviteInfo?, String?, Long?, String?, String?, String?, Boolean?, Boolean?, Long?, String?, Boolean?, Boolean?) -> Unit,
    private val onRegisterResult: (String, InviteInfo?) -> Unit,
    private val onInviteInfoResult: (String, String?, InviteInfo?) -> Unit,
    private val onMyFilesResult: (String, String?, List<StoredFile>?) -> Unit,
    private val onFileUploadResult: (String, String?, StoredFile?, String?) -> Unit,
    private val onFileDeleteResult: (String, Int?, String?) -> Unit,
    private val onImageAck: (ImageAckResult) -> Unit,
    private val onImageNew: (IncomingServerImage) -> Unit,
    private val onUndeliveredImages: (List<IncomingServerImage>) -> Unit,
    private val onImageDownloadUrlRefreshResult: (String, String?, String?, IncomingServerImage?) -> Unit,
    private val onFileLinkAck: (FileLinkAckResult) -> Unit,
    private val onFileLinkNew: (IncomingServerFileLink) -> Unit,
    private val onUndeliveredFileLinks: (List<IncomingServerFileLink>) -> Unit,
    private val onSearchResult: (String, List<UserSearchResult>?) -> Unit,
    private val onChannelProfileResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelPostsResult: (String, String?, String?, List<ChannelPost>?, Boolean?, String?) -> Unit,
    private val onSubscribedChannelsResult: (String, String?, List<ChannelProfile>?, Boolean?, Int?) -> Unit,
    private val onChannelSubscriptionResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelMuteResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelReportResult: (String, String?, String?, Int?, Long?) -> Unit,
    private val onProfileSettingsResult: (String, String?, ProfileSettings?) -> Unit,
    private val onUserProfileResult: (String, String?, String?, UserProfile?) -> Unit,
    private val onUserRelationshipResult: (String, String?, UserRelationship?) -> Unit,
    private val onUserRelationshipListResult: (String, String?, String?, List<UserRelationshipListItem>?, Boolean?, Int?, Int?) -> Unit,
    private val onRemoveUserRelationshipResult: (String, String?, String?, UserRelationship?, Int?) -> Unit,
    private val onUserReportResult: (String, String?, String?, Boolean?, Int?, Long?) -> Unit,
    private val onAutoDeleteSettingsResult: (String, Int?) -> Unit,
    private val onOnlineUsersSnapshot: (List<String>) -> Unit,
    private val onPresenceChanged: (String, Boolean) -> Unit,
    private val onTypingUpdate: (String, Boolean) -> Unit,
    private val onMessageAck: (String, String?, String?, Long?, String?, String?) -> Unit,
    private val onMessageNew: (String, String, String, String, Long, Long) -> Unit,
    private val onUndeliveredMessages: (List<IncomingServerMessage>) -> Unit,
    private val onChatHistoryResult: (String, String?, ChatHistoryPage?) -> Unit,
    private val onSecretDeviceRegisterResult: (String, String?, SecretDeviceInfo?) -> Unit,
    private val onSecretChatRequestResult: (String, String?, SecretChatRequestInfo?) -> Unit,
    private val onSecretChatRequestNew: (SecretChatRequestInfo) -> Unit,
    private val onSecretChatRequestsResult: (String, String?, List<SecretChatRequestInfo>?, List<SecretChatRequestInfo>?) -> Unit,
    private val onSecretChatAcceptResult: (String, String?, String?, SecretChatInfo?) -> Unit,
    private val onSecretChatStarted: (SecretChatInfo) -> Unit,
    private val onSecretChatDeclineResult: (String, String?, String?) -> Unit,
    private val onSecretChatRequestDeclined: (String) -> Unit,
    private val onSecretChatsResult: (String, String?, List<SecretChatInfo>?, List<SecretChatClosureInfo>?) -> Unit,
    private val onSecretChatDeleteResult: (String, String?, String?, SecretChatInfo?) -> Unit,
    private val onSecretChatClosed: (SecretChatInfo) -> Unit,
    private val onSecretMessageAck: (SecretMessageAck) -> Unit,
    private val onSecretMessageNew: (SecretMessageEnvelope) -> Unit,
    private val onPendingSecretMessagesResult: (String, String?, List<SecretMessageEnvelope>?, Boolean?) -> Unit,
    private val onSecretMessagesReceivedResult: (String, String?, Int?) -> Unit,
    private val onSecretChatClosuresReceivedResult: (String, String?, Int?) -> Unit,
) {
    // One OkHttpClient per WebSocketClient instance, so its connection pool and dispatcher threads
    // last as long as this object does.
    private val client = OkHttpClient()
    // Starts null, so any use of the socket has to handle the case where none has been assigned
    // yet.
    private var webSocket: WebSocket? = null
    // Starts false; nothing at construction marks the connection as up.
    private var isConnected = false
    private var authorizedNickname: String? = null
    // A mutable list keeps insertion order, so payloads queued earlier stay ahead of later ones.
    private val pendingMessages = mutableListOf<PendingPayload>()
    private var ordinarySessionTransport: OrdinarySessionTransport? = null
    // Holds one of the TRANSPORT_PHASE_* strings below, or null before any phase is set.
    // Comparisons are by string value, so a typo in a literal would never match.
    private var transportPhase: String? = null
    // Starts null, alongside transportPhase, until a mode is chosen.
    private var selectedTransportMode: String? = null
    // Private companion, so these constants are visible only inside this class.
    private companion object {
        /**
         * The wss scheme makes OkHttp open the socket over TLS.
         */
        const val SOCKET_URL = "wss://chat-server.example/ws/"
        /**
         * These phase names are plain strings, not an enum, so every check against them must use
         * these constants to stay consistent.
         */
        const val TRANSPORT_PHASE_AWAITING_HANDSHAKE = "awaiting_handshake"
        const val TRANSPORT_PHASE_PLAINTEXT = "plaintext"
        const val TRANSPORT_PHASE_READY = "ready"
    }

}
