/*
 * Holds the app's screen state as Compose state and turns user actions into socket requests, HTTP
 * media calls and database writes through two repositories. Server replies come back through the
 * callbacks wired in createSocket. Each one becomes a coroutine on viewModelScope, and the
 * handlers read the pending fields that were set when the request went out. A successful login
 * runs onAuthorized, which points the repositories at the account and starts the list collectors.
 * A dropped socket logs in again while the session is active, and logout tears all of this down.
 * Uploads and downloads are kept in activeTransfers by message or file id so they can be
 * cancelled.
 */
package com.meltanex.app.ui.viewmodel

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meltanex.app.data.crypto.NativeSecretCrypto
import com.meltanex.app.data.crypto.SecretCrypto
import com.meltanex.app.data.local.AppDatabase
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.data.model.Message
import com.meltanex.app.data.model.MessageSearchResult
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.model.SecretChat
import com.meltanex.app.data.model.SecretMessage
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.data.model.UserRelationshipListItem
import com.meltanex.app.data.model.UserSearchResult
import com.meltanex.app.data.model.VerifiedStatus
import com.meltanex.app.data.network.ChatHistoryPage
import com.meltanex.app.data.network.FileLinkAckResult
import com.meltanex.app.data.network.ImageAckResult
import com.meltanex.app.data.network.IncomingServerFileLink
import com.meltanex.app.data.network.IncomingServerImage
import com.meltanex.app.data.network.InviteInfo
import com.meltanex.app.data.network.MediaHttpClient
import com.meltanex.app.data.network.NetworkTransferController
import com.meltanex.app.data.network.PublicFileLink
import com.meltanex.app.data.network.SecretChatClosureInfo
import com.meltanex.app.data.network.SecretChatInfo
import com.meltanex.app.data.network.SecretChatRequestInfo
import com.meltanex.app.data.network.SecretMessageEnvelope
import com.meltanex.app.data.network.StoredFile
import com.meltanex.app.data.network.WebSocketClient
import com.meltanex.app.data.repository.ChatRepository
import com.meltanex.app.data.repository.SecretChatRepository
import com.meltanex.app.notifications.GooseNotificationManager
import com.meltanex.app.ui.screens.resolvePublicLinkUrl
import com.meltanex.app.ui.model.PendingStorageUpload
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Preview text set on a peer's normal chat row once a secret chat with that peer starts; see
 * startSecretChat.
 */
private const val SecretChatStartedPreview = "Секретный чат создан"

/**
 * Preview text set on a peer's normal chat row while a secret chat request with that peer is open;
 * see ensureSecretRequestChatVisible.
 */
private const val SecretRequestChatPreview = "Запрос на секретный чат"

/**
 * The app's one view model. Screens read its Compose state as plain properties; the socket
 * callbacks are handed to the extension handlers of this package on the main thread. They start in
 * the order the server sent them, but one may run on while another waits for the database.
 */
class ChatViewModel(
    db: AppDatabase,
    val appContext: Context,
) : ViewModel() {
    /**
     * Serves normal chats, messages, history and verified marks. It shares the database with
     * secretRepo, and onAuthorized points both at the logged-in account.
     */
    internal val repo = ChatRepository(db)
    internal val secretRepo = SecretChatRepository(db)
    private val sessionManager = SessionManager(appContext)
    /**
     * Device id from SessionManager. It is sent with device registration, secret chat requests,
     * accepts, deletes and pending-message fetches.
     */
    internal val secretDeviceId: String = sessionManager.getOrCreateSecretDeviceId()
    /**
     * May come back without working crypto, so prepareSecretChatsAfterAuth checks isAvailable
     * before any secret chat step.
     */
    internal val crypto: SecretCrypto = NativeSecretCrypto.createOrUnavailable(appContext)
    /**
     * Set by createSocket and set to null in logout. Requests go through socket?., so with no
     * socket a request is skipped or reported as not sent.
     */
    internal var socket: WebSocketClient? = null
    internal val mediaClient = MediaHttpClient()
    /**
     * Client for GET downloads of images and stored files; authorizedDownloadRequest adds the
     * media token to each request.
     */
    internal val downloadClient = OkHttpClient()
    /** Fed by the process lifecycle; in the background an incoming message posts a notification. */
    internal var isAppInForeground = true

    /**
     * Set to loading or register_loading here and to the server's answer by the auth handlers;
     * restoreSession waits for it to leave loading.
     */
    var authState by mutableStateOf("idle")
        internal set
    /**
     * Written from the socket status callback. checkConnection and ensureConnected do not connect
     * again while it is connected or loading.
     */
    var connectionState by mutableStateOf("idle")
        internal set
    /**
     * Normalized nickname taken at login, before the server answers; onAuthorized hands this value
     * to both repositories as the owner.
     */
    var currentNickname by mutableStateOf("")
        private set
    /**
     * Raised by connectAndAuth and lowered by logout; register does not raise it.
     */
    internal var authRequestInFlight = false
    /**
     * Trimmed nickname and raw password of the last login or registration. They are kept for the
     * automatic re-login in handleSocketDisconnected and dropped on logout.
     */
    internal var lastAuthNickname: String? = null
        private set
    internal var lastAuthPassword: String? = null
        private set
    /** True from a successful auth until logout; a dropped socket then reconnects and authenticates again. */
    private var sessionActive = false
    private var reconnectJob: Job? = null
    /**
     * Both start false, so openChat requests no history and prepareSecretChatsAfterAuth stops at
     * unavailable until they are set.
     */
    internal var normalChatHistoryEnabled = false
    internal var secretChatsCapabilityEnabled = false
    /**
     * HTTP media token and its expiry in epoch milliseconds; they are read through
     * currentMediaAuthToken, which treats an expired token as none.
     */
    internal var mediaAuthToken: String? = null
    internal var mediaAuthExpiresAt: Long? = null
    /**
     * Trimmed push token, or null when blank. It is sent to the server only while a session is
     * active and is deleted there on logout.
     */
    private var pushToken: String? = null

    fun setAuthState(state: String) {
        authState = state
    }

    fun resetAuthState() {
        authState = "idle"
    }

    /**
     * Connects only when neither connected nor connecting. Unlike connectAndAuth, it does not
     * authenticate.
     */
    fun checkConnection() {
        if (connectionState == "connected" || connectionState == "loading") return
        connectSocket()
    }

    /**
     * Stores the credentials for later re-login before anything is sent, marks the request
     * loading, and then sends auth on the current socket or a new one.
     */
    fun connectAndAuth(nickname: String, password: String) {
        lastAuthNickname = nickname.trim()
        lastAuthPassword = password
        // The owner nickname is set before the reply; onAuthorized passes this value to the
        // repositories.
        currentNickname = normalizeNickname(nickname)
        authRequestInFlight = true
        setAuthState("loading")
        val client = ensureConnected()
        client.auth(nickname.trim(), password)
    }

    /**
     * Does the same credential bookkeeping as connectAndAuth, but shows register_loading and does
     * not raise authRequestInFlight; the invite code is trimmed.
     */
    fun register(nickname: String, password: String, inviteCode: String) {
        lastAuthNickname = nickname.trim()
        lastAuthPassword = password
        currentNickname = normalizeNickname(nickname)
        setAuthState("register_loading")
        ensureConnected().register(nickname.trim(), password, inviteCode.trim())
    }

    /**
     * Logs in with stored credentials. A refused login answers false; without a server it keeps
     * trying, so stored credentials are only dropped when the server rejects them.
     */
    suspend fun restoreSession(nickname: String, password: String): Boolean {
        // Each attempt goes through connectAndAuth, which sets loading synchronously, so the
        // snapshotFlow below first sees loading and waits for the reply.
        while (true) {
            connectAndAuth(nickname, password)
            // Suspends until authState leaves loading. Example: connection_error leads to a 20
            // second pause and another try, success returns true, and any other status returns
            // false.
            val result = snapshotFlow { authState }.first { it != "loading" }
            if (result != "connection_error") return result == "success"
            delay(RECONNECT_DELAY_MS)
        }
    }

    /**
     * The order matters. The push token is deleted while the socket still exists, and
     * sessionActive is cleared before the socket closes, so handleSocketDisconnected schedules no
     * re-login afterwards.
     */
    fun logout() {
        pushToken?.let { socket?.deleteFcmToken(it) }
        sessionActive = false
        reconnectJob?.cancel()
        socket?.close()
        socket = null
        // Running transfers and the list collectors are stopped before the repositories lose their
        // owner nickname.
        activeTransfers.values.forEach { it.cancel() }
        activeTransfers = emptyMap()
        collectorJobs.forEach { it.cancel() }
        collectorJobs = emptyList()
        // Closing the open chats also clears the draft. A typing stop is then skipped, because
        // socket is already null here.
        activeChatId?.let(::closeChat)
        activeSecretChatId?.let(::closeSecretChat)
        repo.setOwnerNickname("")
        secretRepo.setOwnerNickname("")
        currentNickname = ""
        lastAuthNickname = null
        lastAuthPassword = null
        authRequestInFlight = false
        clearMediaAuth()
        chats = emptyList()
        secretChats = emptyList()
        onlineUsers = emptySet()
        typingNicknames = emptySet()
        myProfileSettings = null
        myProfileState = "idle"
        storageFiles = emptyList()
        storagePendingUploads = emptyList()
        storageState = "idle"
        incomingSecretChatRequests = emptyList()
        outgoingSecretChatRequests = emptyList()
        secretChatsState = "unavailable"
        inviteInfo = null
        authState = "idle"
        connectionState = "idle"
    }

    /**
     * Returns the current client or builds one, and connects it only when it is not connected or
     * connecting, so repeated logins reuse one socket.
     */
    private fun ensureConnected(): WebSocketClient {
        val client = socket ?: createSocket()
        if (connectionState != "connected" && connectionState != "loading") {
            client.connect()
        }
        return client
    }

    /**
     * Connects without checking connectionState; checkConnection does that check before calling
     * this.
     */
    private fun connectSocket() {
        (socket ?: createSocket()).connect()
    }

    /** After auth: the repositories serve this account and its lists start flowing. */
    private fun onAuthorized() {
        // Marks the session active, which allows re-login after a dropped socket and lets
        // registerPushTokenIfPossible send the token.
        sessionActive = true
        repo.setOwnerNickname(currentNickname)
        secretRepo.setOwnerNickname(currentNickname)
        // A re-login after a reconnect calls this again, so the old collectors are cancelled first
        // and each list keeps a single collector.
        collectorJobs.forEach { it.cancel() }
        collectorJobs = listOf(
            viewModelScope.launch { repo.observeChats().collect(ChatsCollector(this@ChatViewModel)) },
            viewModelScope.launch { secretRepo.observeSecretChats().collect(SecretChatsCollector(this@ChatViewModel)) },
            viewModelScope.launch { repo.observeVerifiedStatuses().collect(VerifiedStatusesCollector(this@ChatViewModel)) },
        )
    }

    /**
     * Runs when the socket drops. Presence and typing are cleared at once, while chat rows and
     * messages still being sent are updated in the database.
     */
    internal fun handleSocketDisconnected() {
        onlineUsers = emptySet()
        typingNicknames = emptySet()
        // The ids of transfers running at the moment of the drop are read before the coroutine
        // starts and are passed along when sending messages are marked as errors.
        val uploading = activeTransfers.keys
        viewModelScope.launch {
            repo.markAllChatsOffline()
            repo.markAllSendingMessagesError(uploading)
        }
        // A session that was logged in comes back by itself once the server answers again.
        if (sessionActive && reconnectJob?.isActive != true) {
            // Only one re-login job runs at a time. After 20 seconds it checks sessionActive and
            // the stored credentials again, since a logout in between clears them.
            reconnectJob = viewModelScope.launch {
                delay(RECONNECT_DELAY_MS)
                val nickname = lastAuthNickname
                val password = lastAuthPassword
                if (sessionActive && nickname != null && password != null) connectAndAuth(nickname, password)
            }
        }
    }

    /**
     * Dev log text for a failed login, with the raw status appended.
     */
    internal fun authErrorLogMessage(status: String): String = "Вход не выполнен: $status"

    /**
     * Delegates to the repository so that nicknames here compare the same way as in stored chat
     * rows.
     */
    internal fun normalizeNickname(nickname: String): String = repo.normalizeNickname(nickname)

    /**
     * Returns null when there is no token or its expiry has passed; a null expiry means no limit.
     * Example: expiresAt equal to now gives null, because the check is strictly greater.
     */
    internal fun currentMediaAuthToken(): String? {
        val token = mediaAuthToken ?: return null
        val expiresAt = mediaAuthExpiresAt
        return token.takeIf { expiresAt == null || expiresAt > System.currentTimeMillis() }
    }

    /**
     * Called when a media call answers unauthorized, so later calls see no token until a new one
     * is stored.
     */
    internal fun clearMediaAuth() {
        mediaAuthToken = null
        mediaAuthExpiresAt = null
    }

    /** An absolute URL as it is, a path against the chat server's host, with the media token. */
    internal fun authorizedDownloadRequest(url: String, token: String? = currentMediaAuthToken()): Request =
        Request.Builder().url(resolvePublicLinkUrl(url) ?: url).apply {
            // The Authorization header is added only when a token is given; with null the request
            // goes out without it.
            token?.let { header("Authorization", "Bearer $it") }
        }.build()

    /**
     * The user's own profile settings, the state of loading them, and a one-shot message with its
     * error flag for the profile screen.
     */
    var myProfileSettings by mutableStateOf<ProfileSettings?>(null)
        private set
    var myProfileState by mutableStateOf("idle")
        private set
    var myProfileActionMessage by mutableStateOf<String?>(null)
        private set
    var myProfileActionMessageIsError by mutableStateOf(false)
        private set
    /**
     * Mark a profile load or save as sent but not yet answered; saveProfileSettings lowers the
     * save flag again when the send fails.
     */
    internal var pendingMyProfileRequest = false
    internal var pendingMyProfileSave = false
    /**
     * Filled from cached verified statuses by applyCachedVerifiedStatuses, with user nicknames and
     * channel handles kept apart.
     */
    var verifiedUserNicknames by mutableStateOf<Set<String>>(emptySet())
        private set
    var verifiedChannelHandles by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * Nicknames whose profile was asked for to learn their verified mark, and nicknames whose mark
     * is already known; refreshChatUserVerificationStatuses skips both.
     */
    internal var pendingUserVerificationNicknames: Set<String> = emptySet()
    internal var knownUserVerificationNicknames: Set<String> = emptySet()
    var inviteInfo by mutableStateOf<InviteInfo?>(null)
        private set
    var inviteInfoState by mutableStateOf("idle")
        private set
    internal var pendingInviteInfoRequest = false
    /**
     * Starts at 0 and is changed only through setAutoDeleteMonths.
     */
    var autoDeleteMonths by mutableStateOf(0)
        private set
    var autoDeleteState by mutableStateOf("idle")
        private set
    var latestAppVersion by mutableStateOf<String?>(null)
        private set
    /**
     * Entries are kept newest last and capped at DEV_LOG_LIMIT by appendDevLog.
     */
    var devLogEntries by mutableStateOf<List<DevLogEntry>>(emptyList())
        private set
    var isDevLogEnabled by mutableStateOf(false)
        private set
    /**
     * Counts build-number taps for onVersionTap; nothing here resets it.
     */
    private var versionTapCount = 0

    internal fun setMyProfileSettings(settings: ProfileSettings) {
        myProfileSettings = settings
    }

    internal fun setMyProfileState(state: String) {
        myProfileState = state
    }

    internal fun showMyProfileInfo(message: String) {
        myProfileActionMessage = message
        myProfileActionMessageIsError = false
    }

    internal fun showMyProfileError(message: String) {
        myProfileActionMessage = message
        myProfileActionMessageIsError = true
    }

    fun clearMyProfileActionMessage() {
        myProfileActionMessage = null
    }

    /**
     * Shows loading only while no settings are cached, so a refresh keeps the old values on
     * screen.
     */
    fun loadMyProfile() {
        pendingMyProfileRequest = true
        if (myProfileSettings == null) myProfileState = "loading"
        socket?.requestProfileSettings()
    }

    /**
     * Both flags are raised before sending. If there is no socket or the send fails, only the save
     * flag is lowered and an error is shown.
     */
    fun saveProfileSettings(bio: String, searchVisibility: String) {
        pendingMyProfileRequest = true
        pendingMyProfileSave = true
        if (socket?.updateProfileSettings(bio, searchVisibility) != true) {
            pendingMyProfileSave = false
            showMyProfileError("Нет соединения с сервером")
        }
    }

    /**
     * Sets the banned flag on the cached settings. When none are cached, it creates settings with
     * an empty bio and prefix visibility.
     */
    internal fun markCurrentUserBanned() {
        myProfileSettings = myProfileSettings?.copy(isBanned = true)
            ?: ProfileSettings(nickname = currentNickname, bio = "", searchVisibility = "prefix", isBanned = true)
    }

    /**
     * Maps the server's error code to the profile screen text; an unknown or null code gives the
     * generic save failure.
     */
    internal fun profileSettingsErrorMessage(errorCode: String?): String = when (errorCode) {
        "unauthorized" -> "Войдите в аккаунт заново"
        "invalid_input" -> "Проверьте описание и видимость в поиске"
        "rate_limited" -> "Слишком много запросов. Подождите."
        else -> "Не удалось сохранить профиль"
    }

    /**
     * Trims and lowercases the value, then accepts only prefix, exact or hidden. Example: " Exact
     * " becomes exact, while null or any other value becomes prefix.
     */
    internal fun normalizeSearchVisibility(value: String?): String =
        value?.trim()?.lowercase()?.takeIf { it in setOf("prefix", "exact", "hidden") } ?: "prefix"

    /**
     * Adds the nickname to the known set so refreshChatUserVerificationStatuses will not ask for
     * it again, then stores the mark in the database.
     */
    internal suspend fun rememberVerifiedUser(nickname: String, isVerified: Boolean) {
        knownUserVerificationNicknames = knownUserVerificationNicknames + normalizeNickname(nickname)
        repo.rememberVerifiedStatus(nickname, isVerified)
    }

    /**
     * Stores the verified marks of search hits in one call; unlike rememberVerifiedUser, it does
     * not add them to the known set.
     */
    internal suspend fun rememberVerifiedSearchResults(users: List<UserSearchResult>) {
        repo.rememberVerifiedStatuses(users.map { it.nickname to it.isVerified })
    }

    internal fun applyCachedVerifiedStatuses(statuses: List<VerifiedStatus>) {
        val verified = statuses.filter { it.isVerified }.map { it.entityKey }
        verifiedUserNicknames = verified.filterNot { it.startsWith("&") }.toSet()
        verifiedChannelHandles = verified.filter { it.startsWith("&") }.toSet()
    }

    /** Asks once for the profile of each chat peer whose verified mark is not known yet. */
    internal fun refreshChatUserVerificationStatuses() {
        // Goes on only with a socket and with either a successful auth state or an active session.
        val client = socket ?: return
        if (authState != "success" && !sessionActive) return
        // Only @-prefixed chat names count as users. A nickname is marked pending only when the
        // socket accepted the request, so a failed send is tried again on the next call.
        chats.asSequence()
            .map { it.nickname }
            .filter { it.startsWith("@") }
            .filterNot { it in knownUserVerificationNicknames || it in pendingUserVerificationNicknames }
            .forEach { nickname ->
                if (client.requestUserProfile(nickname)) pendingUserVerificationNicknames = pendingUserVerificationNicknames + nickname
            }
    }

    /**
     * Stores the invite data and marks it loaded; onInviteInfoResult uses this on success.
     */
    internal fun updateInviteInfo(info: InviteInfo) {
        inviteInfo = info
        inviteInfoState = "success"
    }

    /**
     * Shows loading only when nothing is cached yet.
     */
    fun requestInviteInfo() {
        pendingInviteInfoRequest = true
        if (inviteInfo == null) inviteInfoState = "loading"
        socket?.requestInviteInfo()
    }

    /**
     * Handles the socket's invite reply. Success with data stores it; otherwise the state becomes
     * unauthorized or error, depending on the code.
     */
    private fun onInviteInfoResult(status: String, errorCode: String?, info: InviteInfo?) {
        pendingInviteInfoRequest = false
        if (status == "success" && info != null) {
            updateInviteInfo(info)
        } else {
            inviteInfoState = if (errorCode == "unauthorized") "unauthorized" else "error"
        }
    }

    internal fun setAutoDeleteMonths(months: Int) {
        autoDeleteMonths = months
    }

    internal fun setAutoDeleteState(state: String) {
        autoDeleteState = state
    }

    /**
     * The state becomes connection_error when there is no connected socket and saving otherwise.
     * The request is still passed to any socket that exists.
     */
    fun updateAutoDeleteSettings(months: Int) {
        setAutoDeleteState(if (socket == null || connectionState != "connected") "connection_error" else "saving")
        socket?.updateAutoDeleteSettings(months)
    }

    internal fun updateLatestAppVersion(version: String?) {
        latestAppVersion = version
    }

    /**
     * Clears the database in a coroutine and writes a dev log line once that is done.
     */
    fun clearLocalDatabase() {
        viewModelScope.launch {
            repo.clearLocalDatabase()
            appendDevLog("database", "Локальная БД очищена")
        }
    }

    /**
     * Appends an entry with a random id and the current time, then keeps the last DEV_LOG_LIMIT
     * entries. Example: with 500 entries, a new one drops the oldest.
     */
    fun appendDevLog(source: String, message: String) {
        val entry = DevLogEntry(UUID.randomUUID().toString(), source, message, System.currentTimeMillis())
        devLogEntries = (devLogEntries + entry).takeLast(DEV_LOG_LIMIT)
    }

    fun clearDevLog() {
        devLogEntries = emptyList()
    }

    /** Taps on the build number: the seventh one turns the dev log on. */
    fun onVersionTap() {
        versionTapCount += 1
        // Taps after the seventh leave the flag on; nothing here turns it off.
        if (versionTapCount >= DEV_LOG_TAPS) isDevLogEnabled = true
    }

    /**
     * A blank or null token is stored as null. The token is sent at once only during an active
     * session, so a token given before login goes out when registerPushTokenIfPossible runs again.
     */
    fun setPushToken(token: String?) {
        pushToken = token?.trim()?.takeIf { it.isNotEmpty() }
        registerPushTokenIfPossible()
    }

    internal fun registerPushTokenIfPossible() {
        val token = pushToken ?: return
        if (sessionActive) socket?.registerFcmToken(token)
    }

    /**
     * Chat list set through setChats; getChat looks chats up in this list, not in the database.
     */
    var chats by mutableStateOf<List<Chat>>(emptyList())
        private set
    /**
     * Id of the open chat. Sending, typing and history paging all find the peer through getChat
     * with this id.
     */
    var activeChatId by mutableStateOf<String?>(null)
        private set
    var activeChatMessages by mutableStateOf<List<Message>>(emptyList())
        private set
    /**
     * Text shown in place of the input when a block applies to the open chat;
     * applyActiveChatRelationship sets it.
     */
    var activeChatInputDisabledPlaceholder by mutableStateOf<String?>(null)
        private set
    var chatActionMessage by mutableStateOf<String?>(null)
        private set
    var messageDraft by mutableStateOf("")
        private set
    var onlineUsers by mutableStateOf<Set<String>>(emptySet())
        internal set
    var typingNicknames by mutableStateOf<Set<String>>(emptySet())
        internal set
    /**
     * Ids of messages with a running file download; downloadMessageFile refuses a second download
     * of the same id.
     */
    var downloadingMessageIds by mutableStateOf<Set<String>>(emptySet())
        internal set
    /**
     * Upload progress from 0 to 1 by client message id; an entry exists only while sendImage's
     * upload runs.
     */
    var uploadingImageProgress by mutableStateOf<Map<String, Float>>(emptyMap())
        private set
    /**
     * Whether the server has older history for the open chat, taken from the last page that
     * arrived for it.
     */
    var chatHistoryHasMore by mutableStateOf(false)
        private set
    var messageSearchResults by mutableStateOf<List<MessageSearchResult>>(emptyList())
        private set
    var messageSearchState by mutableStateOf("idle")
        private set
    /**
     * Nickname whose relationship openChat asked for; it is cleared when the relationship is
     * applied or the chat closes.
     */
    internal var pendingActiveChatRelationshipNickname: String? = null
    /**
     * Mark a history request as sent but not yet answered; while the nickname is set,
     * loadOlderMessages sends nothing.
     */
    internal var pendingChatHistoryNickname: String? = null
        private set
    internal var pendingChatHistoryBeforeMessageId: String? = null
        private set
    /**
     * Cursor for the next older page; it is null until a page for the open chat arrives.
     */
    private var chatHistoryNextBeforeMessageId: String? = null
    /**
     * Jobs collecting chats, secret chats and verified statuses; onAuthorized replaces them each
     * time.
     */
    private var collectorJobs: List<Job> = emptyList()
    private var activeChatJob: Job? = null
    /**
     * One timeout job per typing peer; a new typing signal cancels and replaces it.
     */
    private var typingTimeouts: Map<String, Job> = emptyMap()
    /**
     * Last typing state sent. One flag covers whichever chat is open, so only changes are sent.
     */
    private var isTypingSent = false
    /**
     * Cancellable transfers by client message id or stored file id; each entry is removed when its
     * job completes.
     */
    internal var activeTransfers: Map<String, ActiveTransfer> = emptyMap()

    internal fun setChats(value: List<Chat>) {
        chats = value
    }

    /**
     * Looks up the in-memory list, so a chat not yet in the current list gives null.
     */
    internal fun getChat(chatId: String): Chat? = chats.firstOrNull { it.id == chatId }

    internal fun setActiveChatMessages(messages: List<Message>) {
        activeChatMessages = messages
    }

    internal fun setActiveChatInputDisabledPlaceholder(text: String?) {
        activeChatInputDisabledPlaceholder = text
    }

    internal fun setChatActionMessage(message: String?) {
        chatActionMessage = message
    }

    internal fun showChatError(message: String) = setChatActionMessage(message)

    fun clearChatActionMessage() = setChatActionMessage(null)

    /**
     * A different open chat is closed first, while its id is still active, so its draft and typing
     * state are reset for the old peer.
     */
    fun openChat(chatId: String) {
        if (activeChatId != chatId) activeChatId?.let(::closeChat)
        activeChatId = chatId
        // Messages, history paging and the collector are reset before the new collector starts, so
        // nothing from the previous chat stays on screen.
        activeChatMessages = emptyList()
        chatHistoryHasMore = false
        chatHistoryNextBeforeMessageId = null
        activeChatJob?.cancel()
        activeChatJob = viewModelScope.launch { repo.observeMessages(chatId).collect(ActiveChatMessagesCollector(this@ChatViewModel)) }
        // Clears the unread flag and the notification. Channels stop here; other chats ask for the
        // relationship and, when enabled, the newest history page (null cursor).
        viewModelScope.launch {
            repo.setChatUnread(chatId, false)
            val chat = repo.getChat(chatId) ?: return@launch
            GooseNotificationManager.clearIncomingMessageNotification(appContext, chat.nickname)
            if (chat.isChannel) return@launch
            pendingActiveChatRelationshipNickname = chat.nickname
            socket?.requestUserRelationship(chat.nickname)
            if (normalChatHistoryEnabled) requestChatHistory(chat.nickname, null)
        }
    }

    /**
     * Ignored unless the id is the open chat. The draft is cleared first, while activeChatId still
     * points at the chat, so a typing stop reaches its peer.
     */
    fun closeChat(chatId: String) {
        if (activeChatId != chatId) return
        updateMessageDraft("")
        activeChatJob?.cancel()
        activeChatJob = null
        activeChatId = null
        activeChatMessages = emptyList()
        activeChatInputDisabledPlaceholder = null
        pendingActiveChatRelationshipNickname = null
    }

    /**
     * Keeps an incoming message in the open chat from raising the unread flag.
     */
    internal suspend fun clearUnreadIfChatIsOpen(chatId: String) {
        if (chatId == activeChatId) repo.setChatUnread(chatId, false)
    }

    /**
     * Clears the pending marker and sets the placeholder. The user's own block takes precedence
     * over a block by the peer, and null enables the input again.
     */
    internal fun applyActiveChatRelationship(relationship: UserRelationship) {
        pendingActiveChatRelationshipNickname = null
        setActiveChatInputDisabledPlaceholder(
            when {
                relationship.isBlocked -> "Вы заблокировали этого пользователя"
                relationship.isBlockedByTarget -> "Пользователь ограничил вам сообщения"
                else -> null
            }
        )
    }

    /**
     * Blank text is dropped. The message is stored as pending first so it shows at once, then
     * sent; with no socket or a refused send it is marked as an error.
     */
    fun sendMessage(text: String) {
        val chat = activeChatId?.let(::getChat) ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        val clientMessageId = UUID.randomUUID().toString()
        val sentAt = System.currentTimeMillis()
        viewModelScope.launch {
            repo.addOutgoingPendingTextMessage(chat.id, body, clientMessageId, sentAt)
            if (socket?.sendMessage(chat.nickname, body, clientMessageId, sentAt) != true) {
                repo.markOutgoingMessageError(clientMessageId)
                showChatError(messageSendErrorMessage("connection_error"))
            }
        }
        // The draft is cleared right away, before the send finishes, which also sends a typing
        // stop.
        updateMessageDraft("")
    }

    /** The draft of the open chat; the peer sees typing while it is not empty. */
    fun updateMessageDraft(text: String) {
        messageDraft = text
        val peer = activeChatId?.let(::getChat)?.nickname ?: return
        // The draft is kept even with no open chat, but typing is sent only when the peer is
        // known. Example: "h" sends true, "hi" sends nothing, and erasing to "" or spaces sends
        // false.
        val typing = text.isNotBlank()
        if (typing != isTypingSent) {
            isTypingSent = typing
            socket?.setTyping(peer, typing)
        }
    }

    /**
     * Any earlier timeout for the peer is cancelled first, so each typing signal restarts the 6
     * second countdown.
     */
    internal fun setIncomingTypingState(nickname: String, typing: Boolean) {
        typingTimeouts[nickname]?.cancel()
        if (typing) {
            typingNicknames = typingNicknames + nickname
            // A peer whose "stopped typing" never arrives stops showing as typing after a while.
            typingTimeouts = typingTimeouts + (nickname to viewModelScope.launch {
                delay(TYPING_TIMEOUT_MS)
                typingNicknames = typingNicknames - nickname
            })
        } else {
            typingNicknames = typingNicknames - nickname
            typingTimeouts = typingTimeouts - nickname
        }
    }

    /**
     * Maps a send error code to the chat error text; an unknown or null code gives the generic
     * failure.
     */
    internal fun messageSendErrorMessage(errorCode: String?): String = when (errorCode) {
        "user_banned" -> "Ваш аккаунт заблокирован, сообщения не отправляются"
        "blocked" -> "Пользователь ограничил сообщения"
        "user_not_found" -> "Пользователь не найден"
        "invalid_input" -> "Сообщение не может быть пустым или слишком длинным"
        "connection_error" -> "Нет соединения с сервером"
        "unauthorized" -> "Войдите в аккаунт заново"
        else -> "Сообщение не отправлено"
    }

    fun deleteChat(chatId: String) {
        viewModelScope.launch { repo.deleteChat(chatId) }
    }

    fun clearChatMessages(chatId: String) {
        viewModelScope.launch { repo.clearChatMessages(chatId) }
    }

    /**
     * Gets or creates the chat row for the nickname and calls back with its id; an empty id skips
     * the callback.
     */
    fun addChatAndOpen(nickname: String, onOpened: (String) -> Unit) {
        viewModelScope.launch {
            val chatId = repo.getOrCreateChatId(nickname)
            if (chatId.isNotEmpty()) onOpened(chatId)
        }
    }

    /**
     * Records the request before sending, which lets the reply handler match it and makes
     * loadOlderMessages wait until it is answered.
     */
    private fun requestChatHistory(nickname: String, beforeMessageId: String?) {
        pendingChatHistoryNickname = nickname
        pendingChatHistoryBeforeMessageId = beforeMessageId
        socket?.requestChatHistory(nickname, beforeMessageId, CHAT_HISTORY_PAGE)
    }

    /** The chat scrolled to its top: the server's next older page, once the previous one arrived. */
    fun loadOlderMessages() {
        // Needs an open chat, a cursor, hasMore from the last page and no history request in
        // flight.
        val chat = activeChatId?.let(::getChat) ?: return
        val before = chatHistoryNextBeforeMessageId ?: return
        if (!chatHistoryHasMore || pendingChatHistoryNickname != null) return
        requestChatHistory(chat.nickname, before)
    }

    /**
     * Clears the pending markers first, whatever the result, so paging can go on; a failure is
     * only logged.
     */
    internal suspend fun handleChatHistoryResult(status: String, errorCode: String?, page: ChatHistoryPage?) {
        pendingChatHistoryNickname = null
        pendingChatHistoryBeforeMessageId = null
        if (status != "success" || page == null) {
            appendDevLog("history", "История не загружена: ${errorCode ?: status}")
            return
        }
        // Messages are saved for the page's chat even if another chat is open now. Paging state
        // changes only for the open chat, compared by normalized nickname.
        repo.saveChatHistoryMessages(page.nickname, page.messages)
        if (activeChatId?.let(::getChat)?.nickname == normalizeNickname(page.nickname)) {
            chatHistoryHasMore = page.hasMore
            chatHistoryNextBeforeMessageId = page.nextBeforeMessageId
        }
    }

    /**
     * Searches the local database; the state becomes empty or success depending on how many
     * results come back.
     */
    fun searchMessages(query: String) {
        messageSearchState = "loading"
        viewModelScope.launch {
            messageSearchResults = repo.searchMessages(query)
            messageSearchState = if (messageSearchResults.isEmpty()) "empty" else "success"
        }
    }

    fun clearMessageSearch() {
        messageSearchResults = emptyList()
        messageSearchState = "idle"
    }

    /** Copies a picked image into the app's files, sends it in the open chat with progress and cancel. */
    fun sendImage(uri: Uri) {
        // Without an open chat nothing is sent. The client message id ties together the pending
        // row, the progress entry and the transfer.
        val chat = activeChatId?.let(::getChat) ?: return
        val clientMessageId = UUID.randomUUID().toString()
        val controller = NetworkTransferController()
        val job = viewModelScope.launch {
            // Copying and size probing run on IO; a failure shows its message and stops before any
            // row is stored.
            val prepared = prepareChatImage(uri)
            val image = prepared.image ?: return@launch showChatError(prepared.errorMessage ?: "Не удалось открыть изображение")
            val sentAt = System.currentTimeMillis()
            repo.addOutgoingPendingImageMessage(
                chat.id, clientMessageId, image.fileName, image.mimeType, image.sizeBytes,
                image.width, image.height, image.thumbnail, image.blurHash, image.localPath, sentAt,
            )
            // Without a valid media token the upload is skipped and result stays null, which leads
            // to the error branch below.
            val token = currentMediaAuthToken()
            val result = if (token == null) {
                null
            } else {
                uploadingImageProgress = uploadingImageProgress + (clientMessageId to 0f)
                mediaClient.uploadImage(
                    token, clientMessageId, chat.nickname, image.fileName, image.mimeType, image.sizeBytes,
                    image.width, image.height, image.thumbnail, image.blurHash, sentAt,
                    openStream = { File(image.localPath).inputStream() },
                    controller = controller,
                    onProgress = { sent, total ->
                        viewModelScope.launch {
                            // Progress is written through viewModelScope as sent over total; e.g.
                            // 512 of 2048 bytes gives 0.25.
                            uploadingImageProgress = uploadingImageProgress + (clientMessageId to sent.toFloat() / total)
                        }
                    },
                )
            }
            // Progress and the transfer entry are removed before the outcome is stored.
            uploadingImageProgress = uploadingImageProgress - clientMessageId
            activeTransfers = activeTransfers - clientMessageId
            val uploaded = result?.image
            when {
                // On success the message gets img_ plus the server image id as its server id,
                // along with the receive time and download path.
                uploaded != null -> repo.markOutgoingMessageSent(
                    clientMessageId,
                    "img_${uploaded.serverImageId}",
                    uploaded.serverReceivedAt,
                    uploaded.downloadPath
                )
                // A cancelled upload leaves no row in the chat; an unauthorized answer also drops
                // the media token.
                result?.errorCode == "cancelled" -> repo.removeOutgoingPendingMessage(clientMessageId)
                else -> {
                    if (result?.errorCode == "unauthorized") clearMediaAuth()
                    repo.markOutgoingMessageError(clientMessageId)
                    showChatError("Изображение не отправлено")
                }
            }
        }
        // The entry holds the controller given to uploadImage and no job; invokeOnCompletion
        // removes it however the job ends, early returns included.
        activeTransfers = activeTransfers + (clientMessageId to ActiveTransfer(controller, null))
        job.invokeOnCompletion { activeTransfers = activeTransfers - clientMessageId }
    }

    /** A file picked in the chat goes to the storage and is shared into the chat as a file message. */
    fun sendFile(uri: Uri) {
        val chat = activeChatId?.let(::getChat) ?: return
        // A media token is needed before anything is read; without one the unauthorized message is
        // shown.
        val token = currentMediaAuthToken() ?: return showChatError(storageUploadErrorMessage("unauthorized"))
        viewModelScope.launch {
            val (name, _) = withContext(Dispatchers.IO) { queryNameAndSize(uri) }
            val mimeType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
            // The content is copied to a cache file so its length is known and the upload can open
            // the stream again; any failure gives null.
            val copy = withContext(Dispatchers.IO) {
                runCatching {
                    File(appContext.cacheDir, "outgoing-${UUID.randomUUID()}").also { file ->
                        appContext.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    }
                }.getOrNull()
            } ?: return@launch showChatError("Не удалось открыть файл")
            // A missing display name becomes file.
            val fileName = name ?: "file"
            val clientMessageId = UUID.randomUUID().toString()
            val sentAt = System.currentTimeMillis()
            repo.addOutgoingPendingFileMessage(chat.id, clientMessageId, fileName, mimeType, copy.length(), sentAt)
            val result = mediaClient.uploadFile(token, fileName, mimeType, copy.length(), { copy.inputStream() })
            // The cache copy is deleted after the upload, whatever its result.
            copy.delete()
            val stored = result.file
            // Fails when the upload returned no file or the share over the socket was not sent;
            // the upload's own error code is used first, else connection_error.
            if (stored == null || socket?.shareFile(chat.nickname, stored.fileId, clientMessageId, sentAt) != true) {
                repo.markOutgoingMessageError(clientMessageId)
                showChatError(storageUploadErrorMessage(result.errorCode ?: "connection_error"))
                return@launch
            }
            // The shared file also joins the storage list, replacing any entry with the same id,
            // and the list is sorted again.
            storageFiles = sortStorageFiles(storageFiles.filterNot { it.fileId == stored.fileId } + stored)
        }
    }

    /**
     * Asks the transfer registered under this id to cancel; an unknown id is ignored.
     */
    fun cancelImageUpload(clientMessageId: String) {
        activeTransfers[clientMessageId]?.cancel()
    }

    /**
     * Copies the picked image to filesDir/images and reads only its bounds. A width or height that
     * decodes as 0 or less becomes null, and the thumbnail and blur hash stay null. An empty copy
     * or any exception gives an error result.
     */
    private suspend fun prepareChatImage(uri: Uri): PreparedChatImageResult = withContext(Dispatchers.IO) {
        runCatching {
            val (name, _) = queryNameAndSize(uri)
            val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
            // The random prefix keeps two picks with the same name from overwriting each other.
            val file = File(appContext.filesDir, "images/${UUID.randomUUID()}-${name ?: "image"}").apply { parentFile?.mkdirs() }
            val input = appContext.contentResolver.openInputStream(uri)
                ?: return@withContext PreparedChatImageResult(errorMessage = "Не удалось открыть изображение")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            if (file.length() == 0L) return@withContext PreparedChatImageResult(errorMessage = "Изображение пустое")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            PreparedChatImageResult(
                PreparedChatImage(
                    name ?: file.name,
                    mimeType,
                    file.length(),
                    bounds.outWidth.takeIf { it > 0 },
                    bounds.outHeight.takeIf { it > 0 },
                    null,
                    null,
                    file.path
                )
            )
        }.getOrElse { PreparedChatImageResult(errorMessage = "Не удалось открыть изображение") }
    }

    /**
     * Socket ack for an outgoing image. Status sent stores img_ plus the server id and the receive
     * time; any other status marks the message as an error.
     */
    internal suspend fun handleOutgoingImageAck(result: ImageAckResult) {
        if (result.status == "sent") {
            repo.markOutgoingMessageSent(result.clientMessageId, result.serverImageId?.let { "img_$it" }, result.serverReceivedAt)
        } else {
            repo.markOutgoingMessageError(result.clientMessageId)
        }
    }

    /** Stores a received image and fetches it; an expired link is refreshed, then fetched again. */
    internal suspend fun handleIncomingImage(image: IncomingServerImage) {
        repo.receiveIncomingImageMessage(image, localPath = null)
        socket?.confirmImagesReceived(listOf(image.serverImageId))
        clearUnreadIfChatIsOpen(repo.getOrCreateChatId(image.from))
        downloadIncomingImage(image)
    }

    /**
     * Acts on the fetch result. A saved file is stored and confirmed, 410 asks for a fresh link,
     * and 404 marks an error. Other failures are only logged and the stored status is left
     * unchanged.
     */
    private suspend fun downloadIncomingImage(image: IncomingServerImage) {
        when (val result = fetchIncomingImage(image)) {
            is IncomingImageDownloadResult.Available -> {
                repo.updateIncomingImageDownloadState(image.serverImageId, result.localPath, "sent")
                socket?.confirmImagesDownloaded(listOf(image.serverImageId))
            }
            IncomingImageDownloadResult.Expired -> socket?.requestImageDownloadUrlRefresh(image.serverImageId)
            IncomingImageDownloadResult.Missing -> repo.updateIncomingImageStatus(image.serverImageId, "error")
            IncomingImageDownloadResult.Error -> appendDevLog("images", "Не удалось скачать изображение ${image.serverImageId}")
        }
    }

    /**
     * A GET with the media token on IO that tells 410 and 404 apart from other failures. The file
     * is named by server image id and file name under filesDir/images; a missing body or any
     * exception gives Error.
     */
    private suspend fun fetchIncomingImage(image: IncomingServerImage): IncomingImageDownloadResult = withContext(Dispatchers.IO) {
        runCatching {
            downloadClient.newCall(authorizedDownloadRequest(image.downloadPath)).execute().use { response ->
                when {
                    response.code == 410 -> IncomingImageDownloadResult.Expired
                    response.code == 404 -> IncomingImageDownloadResult.Missing
                    !response.isSuccessful -> IncomingImageDownloadResult.Error
                    else -> {
                        val file = File(appContext.filesDir, "images/${image.serverImageId}-${image.fileName}")
                            .apply { parentFile?.mkdirs() }
                        response.body?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } }
                            ?: return@use IncomingImageDownloadResult.Error
                        IncomingImageDownloadResult.Available(file.path)
                    }
                }
            }
        }.getOrDefault(IncomingImageDownloadResult.Error)
    }

    /**
     * Reply to a link refresh. Success retries the download with the new data; otherwise the image
     * is marked as an error when its id is known, and the failure is logged.
     */
    internal suspend fun handleImageDownloadUrlRefreshResult(
        status: String,
        errorCode: String?,
        serverImageId: String?,
        image: IncomingServerImage?
    ) {
        if (status == "success" && image != null) {
            downloadIncomingImage(image)
        } else {
            serverImageId?.let { repo.updateIncomingImageStatus(it, "error") }
            appendDevLog("images", "Ссылка на изображение не обновлена: ${errorCode ?: status}")
        }
    }

    /**
     * Restarts pending downloads, each in its own coroutine. With a socket, a fresh link is
     * requested and the download waits for that reply; without one, the stored link is tried.
     */
    internal suspend fun resumePendingIncomingImageDownloads() {
        repo.pendingIncomingImageDownloads().forEach { image ->
            viewModelScope.launch { socket?.requestImageDownloadUrlRefresh(image.serverImageId) ?: downloadIncomingImage(image) }
        }
    }

    /**
     * Stores the file message with its remote path; nothing is downloaded until the user taps it.
     */
    internal suspend fun handleIncomingFileLink(link: IncomingServerFileLink) {
        repo.receiveIncomingFileMessage(link, link.downloadPath)
        clearUnreadIfChatIsOpen(repo.getOrCreateChatId(link.from))
    }

    /**
     * Socket ack for a shared file. Status sent stores file_ plus the link id, the time and the
     * download path; otherwise the message is marked as an error and the reason is shown.
     */
    internal suspend fun handleOutgoingFileLinkAck(result: FileLinkAckResult) {
        if (result.status == "sent") {
            repo.markOutgoingMessageSent(
                result.clientMessageId,
                result.serverFileLinkId?.let { "file_$it" },
                result.serverReceivedAt,
                result.downloadPath
            )
        } else {
            repo.markOutgoingMessageError(result.clientMessageId)
            setChatActionMessage(storageShareErrorMessage(result.errorCode))
        }
    }

    /** A tap on a file message: saves it to Downloads/MeltaNexFile. */
    fun downloadMessageFile(message: Message) {
        // A message without a remote URL cannot be downloaded, and a second tap while the same
        // message is downloading is ignored.
        val url = message.remoteUrl ?: return showChatError("Файл недоступен")
        if (message.id in downloadingMessageIds) return
        downloadingMessageIds = downloadingMessageIds + message.id
        val job = viewModelScope.launch { downloadMessageFileTask(message, url) }
        // Registered with the job and a fresh controller; the entry is removed when the job
        // completes.
        activeTransfers = activeTransfers + (message.id to ActiveTransfer(NetworkTransferController(), job))
        job.invokeOnCompletion { activeTransfers = activeTransfers - message.id }
    }

    /**
     * Cancels the transfer and clears the downloading mark at once, without waiting for the job to
     * end.
     */
    fun cancelFileDownload(messageId: String) {
        activeTransfers[messageId]?.cancel()
        downloadingMessageIds = downloadingMessageIds - messageId
    }

    /** Writes the stream to Downloads/MeltaNexFile: through MediaStore from API 29, as a file before. */
    internal fun saveFileToDownloads(fileName: String, mimeType: String, input: InputStream): DownloadToDownloadsResult = runCatching {
        // The input stream is not closed here; the caller owns it. A failed insert or open, or any
        // exception, gives Error.
        val resolver = appContext.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // Relative path Download/MeltaNexFile; the result carries the content URI as a
                // string.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOADS_FOLDER")
            }
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return DownloadToDownloadsResult.Error
            val output = resolver.openOutputStream(uri) ?: return DownloadToDownloadsResult.Error
            output.use { input.copyTo(it) }
            DownloadToDownloadsResult.Success(uri.toString())
        } else {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Before API 29 the file is written directly, overwriting any file with the same name,
            // and the result carries its path.
            val folder = File(downloads, DOWNLOADS_FOLDER).apply { mkdirs() }
            val file = File(folder, fileName)
            file.outputStream().use { input.copyTo(it) }
            DownloadToDownloadsResult.Success(file.path)
        }
    }.getOrDefault(DownloadToDownloadsResult.Error)

    /**
     * Stored files, uploads in progress and the storage screen state; sendFile and
     * StorageFileUploader sort storageFiles through sortStorageFiles after each change.
     */
    var storageFiles by mutableStateOf<List<StoredFile>>(emptyList())
        internal set
    var storagePendingUploads by mutableStateOf<List<PendingStorageUpload>>(emptyList())
        internal set
    var storageState by mutableStateOf("idle")
        internal set
    var storageActionMessage by mutableStateOf<String?>(null)
        private set
    var storageActionMessageIsError by mutableStateOf(false)
        private set
    /**
     * Ids of stored files being downloaded; downloadStorageFile ignores a second request for one.
     */
    var downloadingStorageFileIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var downloadingStorageFileProgress by mutableStateOf<Map<String, Float>>(emptyMap())
        private set
    /**
     * The share screen's current public link, its load state and a one-shot message.
     */
    var storagePublicLink by mutableStateOf<PublicFileLink?>(null)
        private set
    var storagePublicLinkState by mutableStateOf("idle")
        private set
    var storagePublicLinkActionMessage by mutableStateOf<String?>(null)
        private set
    var storagePublicLinkActionMessageIsError by mutableStateOf(false)
        private set
    /**
     * Requests waiting for a media token or a socket reply: a list load without a token, a link
     * list without a token, and a delete in flight.
     */
    internal var pendingStorageFilesRequest = false
    internal var pendingStorageShareLinksFileId: String? = null
        private set
    internal var pendingStorageDeleteFileId: String? = null

    fun setStorageState(state: String) {
        storageState = state
    }

    internal fun showStorageError(message: String) {
        storageActionMessage = message
        storageActionMessageIsError = true
    }

    internal fun showStorageInfo(message: String) {
        storageActionMessage = message
        storageActionMessageIsError = false
    }

    internal fun clearStorageActionMessageState() {
        storageActionMessage = null
        storageActionMessageIsError = false
    }

    /**
     * Sorts with StoredFileIdDescending wrapped around StoredFileCreatedAtDescending.
     */
    internal fun sortStorageFiles(files: List<StoredFile>): List<StoredFile> =
        files.sortedWith(StoredFileIdDescending(StoredFileCreatedAtDescending()))

    /** The storage tab opened: its list, or its error when there is no media token. */
    fun loadStorage() {
        // Without a valid token the load is recorded as pending and the screen shows unauthorized;
        // nothing is sent.
        val token = currentMediaAuthToken()
        if (token == null) {
            pendingStorageFilesRequest = true
            storageState = "unauthorized"
            return
        }
        viewModelScope.launch { loadStorageFiles(token) }
    }

    /**
     * Shows loading only when the list is empty, so a refresh keeps the old list visible. An
     * unauthorized answer drops the token, and any error code counts as an error.
     */
    internal suspend fun loadStorageFiles(token: String) {
        if (storageFiles.isEmpty()) storageState = "loading"
        val result = mediaClient.listMyFiles(token)
        if (result.errorCode == "unauthorized") clearMediaAuth()
        handleStorageFilesResult(if (result.errorCode == null) "success" else "error", result.files, result.errorCode)
    }

    /**
     * Reloads only when a valid token exists; without one it does nothing.
     */
    internal fun refreshStorageFiles() {
        val token = currentMediaAuthToken() ?: return
        viewModelScope.launch { loadStorageFiles(token) }
    }

    /** Uploads over HTTP with the media token; without one, as base64 over the socket. */
    fun uploadStorageFile(uri: Uri) {
        val token = currentMediaAuthToken()
        if (token != null) {
            viewModelScope.launch { StorageFileUploader(this@ChatViewModel, uri, token)() }
            return
        }
        // On the socket path the file is read whole and base64-encoded, then listed as pending.
        // The entry is removed again if the send fails.
        viewModelScope.launch {
            val prepared = prepareStorageUpload(uri)
            val upload = prepared.upload ?: return@launch showStorageError(prepared.errorMessage ?: storageUploadErrorMessage(null))
            storagePendingUploads = storagePendingUploads + PendingStorageUpload(upload.clientFileId, upload.fileName, upload.sizeBytes)
            if (!uploadStorageFileSent(upload)) {
                storagePendingUploads = storagePendingUploads.filterNot { it.clientFileId == upload.clientFileId }
                showStorageError(storageUploadErrorMessage("connection_error"))
            }
        }
    }

    /**
     * Removes the entry from the pending list and shows an info message.
     */
    fun cancelStorageUpload(upload: PendingStorageUpload) {
        storagePendingUploads = storagePendingUploads.filterNot { it.clientFileId == upload.clientFileId }
        showStorageInfo("Загрузка отменена")
    }

    /**
     * Both upload paths run this on IO, so the HTTP path also reads the whole file and gets the
     * same empty and size checks. A missing name becomes file and a missing type becomes
     * application/octet-stream.
     */
    internal suspend fun prepareStorageUpload(uri: Uri): PreparedStorageUploadResult = withContext(Dispatchers.IO) {
        val (name, _) = queryNameAndSize(uri)
        val mimeType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        when (val read = readBase64(uri)) {
            is Base64ReadResult.Success -> PreparedStorageUploadResult(
                PreparedStorageUpload(UUID.randomUUID().toString(), name ?: "file", mimeType, read.sizeBytes, uri, read.encodedData)
            )
            Base64ReadResult.Empty -> PreparedStorageUploadResult(errorMessage = "Файл пустой")
            Base64ReadResult.TooLarge -> PreparedStorageUploadResult(errorMessage = "Файл слишком большой")
            Base64ReadResult.CannotOpen -> PreparedStorageUploadResult(errorMessage = "Не удалось открыть файл")
        }
    }

    /**
     * No stream or an exception gives CannotOpen, zero bytes gives Empty, and more than
     * MAX_STORAGE_FILE_BYTES gives TooLarge, so exactly 26,214,400 bytes still passes. NO_WRAP
     * keeps the base64 on one line.
     */
    private fun readBase64(uri: Uri): Base64ReadResult {
        val bytes = runCatching { appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return Base64ReadResult.CannotOpen
        return when {
            bytes.isEmpty() -> Base64ReadResult.Empty
            bytes.size > MAX_STORAGE_FILE_BYTES -> Base64ReadResult.TooLarge
            else -> Base64ReadResult.Success(Base64.encodeToString(bytes, Base64.NO_WRAP), bytes.size.toLong())
        }
    }

    /**
     * Reads the display name and size from the provider; a null size column gives null, and no row
     * gives (null, null). A failed or null query falls back to the last path segment after its
     * last slash, e.g. primary:Download/a.txt gives a.txt.
     */
    private fun queryNameAndSize(uri: Uri): Pair<String?, Long?> = runCatching {
        val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        appContext.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null to null
            cursor.getString(0) to cursor.getLong(1).takeIf { !cursor.isNull(1) }
        }
    }.getOrNull() ?: (uri.lastPathSegment?.substringAfterLast('/') to null)

    /**
     * One download runs per file id. A stored download path is used first; otherwise the token is
     * used to fetch through a link; with neither, an unauthorized error is shown.
     */
    fun downloadStorageFile(file: StoredFile) {
        if (file.fileId in downloadingStorageFileIds) return
        downloadingStorageFileIds = downloadingStorageFileIds + file.fileId
        val job = viewModelScope.launch {
            val path = file.downloadPath
            val token = currentMediaAuthToken()
            when {
                path != null -> downloadStorageFileWithCurrentToken(file, path)
                token != null -> downloadStorageFileWithLink(token, file.fileId, file)
                else -> showStorageError(storageShareErrorMessage("unauthorized"))
            }
        }
        activeTransfers = activeTransfers + (file.fileId to ActiveTransfer(NetworkTransferController(), job))
        // On completion both the transfer and the downloading mark are cleared, whether the job
        // ended by success, error or cancel.
        job.invokeOnCompletion {
            activeTransfers = activeTransfers - file.fileId
            downloadingStorageFileIds = downloadingStorageFileIds - file.fileId
        }
    }

    /**
     * Asks the transfer to cancel; the completion handler set in downloadStorageFile clears the
     * downloading mark.
     */
    fun cancelStorageDownload(file: StoredFile) {
        activeTransfers[file.fileId]?.cancel()
    }

    /**
     * A blank path fails without a request. 404 and 410 both mean the file is gone; other failures
     * and any exception give Error. The body is streamed into Downloads, and use closes the
     * response.
     */
    internal suspend fun downloadStoredFile(file: StoredFile, rawDownloadPath: String, token: String?): StorageFileDownloadResult {
        if (rawDownloadPath.isBlank()) return StorageFileDownloadResult.MissingDownloadPath
        return withContext(Dispatchers.IO) {
            runCatching {
                downloadClient.newCall(authorizedDownloadRequest(rawDownloadPath, token)).execute().use { response ->
                    when {
                        response.code == 404 || response.code == 410 -> StorageFileDownloadResult.Missing
                        !response.isSuccessful -> StorageFileDownloadResult.Error
                        else -> when (val saved = saveFileToDownloads(file.fileName, file.mimeType, response.body!!.byteStream())) {
                            is DownloadToDownloadsResult.Success -> StorageFileDownloadResult.Success(saved.localPath)
                            DownloadToDownloadsResult.Cancelled -> StorageFileDownloadResult.Cancelled
                            else -> StorageFileDownloadResult.Error
                        }
                    }
                }
            }.getOrDefault(StorageFileDownloadResult.Error)
        }
    }

    /**
     * Records the file as pending deletion before sending; a refused or impossible send clears it
     * and shows the connection error.
     */
    fun deleteStorageFile(file: StoredFile) {
        pendingStorageDeleteFileId = file.fileId
        if (socket?.deleteFiles(listOf(file.fileId)) != true) {
            pendingStorageDeleteFileId = null
            showStorageError(storageDeleteErrorMessage("connection_error"))
        }
    }

    /**
     * Maps upload error codes to text; connection_error and network_error share one message, and
     * an unknown or null code gives the generic failure.
     */
    internal fun storageUploadErrorMessage(errorCode: String?): String = when (errorCode) {
        "storage_full" -> "Склад заполнен: удалите файл, чтобы загрузить новый"
        "unauthorized" -> "Войдите в аккаунт заново"
        "connection_error", "network_error" -> "Нет соединения с сервером"
        "cancelled" -> "Загрузка отменена"
        else -> "Не удалось загрузить файл"
    }

    internal fun storageDeleteErrorMessage(errorCode: String?): String = when (errorCode) {
        "connection_error" -> "Нет соединения с сервером"
        "unauthorized" -> "Войдите в аккаунт заново"
        else -> "Не удалось удалить файл"
    }

    /**
     * Maps share and link error codes to text; an unknown or null code gives the generic share
     * failure.
     */
    internal fun storageShareErrorMessage(errorCode: String?): String = when (errorCode) {
        "unauthorized" -> "Войдите в аккаунт заново"
        "file_not_found" -> "Файл больше недоступен"
        "user_not_found" -> "Пользователь не найден"
        "blocked" -> "Пользователь ограничил сообщения"
        "network_error", "connection_error" -> "Нет соединения с сервером"
        else -> "Не удалось поделиться файлом"
    }

    /** The share screen opened for a file: its current public link. */
    fun openStorageShare(fileId: String) {
        storagePublicLink = null
        storagePublicLinkActionMessage = null
        val token = currentMediaAuthToken()
        if (token == null) {
            pendingStorageShareLinksFileId = fileId
            storagePublicLinkState = "unauthorized"
            return
        }
        viewModelScope.launch { loadStoragePublicLinks(token, fileId) }
    }

    /**
     * Clears the pending file id, then loads the links. An error code sets error with its message;
     * otherwise the link chosen by activePublicLink, or null, is shown.
     */
    internal suspend fun loadStoragePublicLinks(token: String, fileId: String) {
        pendingStorageShareLinksFileId = null
        storagePublicLinkState = "loading"
        val result = mediaClient.listPublicLinks(token, fileId)
        if (result.errorCode != null) {
            storagePublicLinkState = "error"
            showPublicLinkMessage(storageShareErrorMessage(result.errorCode), isError = true)
            return
        }
        storagePublicLink = activePublicLink(result.links)
        storagePublicLinkState = "success"
    }

    /**
     * Drops revoked links and links whose expiry is at or before now; a null expiry never lapses.
     * The rest is sorted with PublicLinkIdDescending wrapped around PublicLinkCreatedAtDescending,
     * and the first is taken, or null when none is left.
     */
    internal fun activePublicLink(links: List<PublicFileLink>): PublicFileLink? {
        val now = System.currentTimeMillis()
        return links.filter { it.revokedAt == null && (it.expiresAt == null || it.expiresAt > now) }
            .sortedWith(PublicLinkIdDescending(PublicLinkCreatedAtDescending()))
            .firstOrNull()
    }

    /**
     * Without a token the error shows on the share screen; on success the new link replaces the
     * one shown.
     */
    fun createPublicLink(fileId: String) {
        val token = currentMediaAuthToken() ?: return showPublicLinkMessage(storageShareErrorMessage("unauthorized"), isError = true)
        viewModelScope.launch {
            val result = mediaClient.createPublicLink(token, fileId)
            val link = result.publicLink
            if (link == null) {
                showPublicLinkMessage(storageShareErrorMessage(result.errorCode), isError = true)
            } else {
                storagePublicLink = link
                showPublicLinkMessage("Ссылка создана", isError = false)
            }
        }
    }

    /**
     * After a revoke the links are loaded again, so the screen shows whichever link is still
     * active, if any.
     */
    fun deletePublicLink(fileId: String, linkId: String) {
        val token = currentMediaAuthToken() ?: return showPublicLinkMessage(storageShareErrorMessage("unauthorized"), isError = true)
        viewModelScope.launch {
            val result = mediaClient.deletePublicLink(token, linkId)
            if (result.revoked) {
                showPublicLinkMessage("Ссылка удалена", isError = false)
                loadStoragePublicLinks(token, fileId)
            } else {
                showPublicLinkMessage(storageShareErrorMessage(result.errorCode), isError = true)
            }
        }
    }

    private fun showPublicLinkMessage(message: String, isError: Boolean) {
        storagePublicLinkActionMessage = message
        storagePublicLinkActionMessageIsError = isError
    }

    /** Sends a stored file into the chat with a user, as a file message of that chat. */
    fun shareStorageFile(fileId: String, nickname: String) {
        // Only files in the loaded storage list can be shared; an unknown id does nothing.
        val file = storageFiles.firstOrNull { it.fileId == fileId } ?: return
        val peer = normalizeNickname(nickname)
        viewModelScope.launch {
            // The chat row is created when missing and the message is stored as pending before the
            // send, so it appears in that chat right away.
            val chatId = repo.getOrCreateChatId(peer)
            val clientMessageId = UUID.randomUUID().toString()
            val sentAt = System.currentTimeMillis()
            repo.addOutgoingPendingFileMessage(chatId, clientMessageId, file.fileName, file.mimeType, file.sizeBytes, sentAt)
            if (socket?.shareFile(peer, fileId, clientMessageId, sentAt) == true) {
                setChatActionMessage("Файл отправлен $peer")
            } else {
                repo.markOutgoingMessageError(clientMessageId)
                setChatActionMessage(storageShareErrorMessage("connection_error"))
            }
        }
    }

    /**
     * User search results, their state, and the query in flight.
     */
    var searchResults by mutableStateOf<List<UserSearchResult>>(emptyList())
        internal set
    var searchState by mutableStateOf("idle")
        internal set
    internal var pendingSearchQuery: String? = null
    /**
     * Profile and relationship of the user being viewed, their load states, the report state and a
     * one-shot message.
     */
    var viewedUserProfile by mutableStateOf<UserProfile?>(null)
        private set
    var viewedUserProfileState by mutableStateOf("idle")
        private set
    var viewedUserRelationship by mutableStateOf<UserRelationship?>(null)
        internal set
    var viewedUserRelationshipState by mutableStateOf("idle")
        internal set
    var viewedUserReportState by mutableStateOf("idle")
        private set
    var viewedUserActionMessage by mutableStateOf<String?>(null)
        private set
    var viewedUserActionMessageIsError by mutableStateOf(false)
        private set
    /**
     * Normalized nicknames of profile and relationship requests in flight, and the success text
     * kept while a mute or block change is in flight.
     */
    internal var pendingViewedUserProfileNickname: String? = null
    internal var pendingViewedUserRelationshipNickname: String? = null
    internal var pendingViewedUserActionMessage: String? = null
    /**
     * The muted or blocked list: the type shown, its users, the state, a message and the removal
     * in flight.
     */
    var relationshipListType by mutableStateOf("")
        private set
    var relationshipListUsers by mutableStateOf<List<UserRelationshipListItem>>(emptyList())
        private set
    var relationshipListState by mutableStateOf("idle")
        private set
    var relationshipListActionMessage by mutableStateOf<String?>(null)
        private set
    var relationshipListActionMessageIsError by mutableStateOf(false)
        private set
    var relationshipListRemovingNickname by mutableStateOf<String?>(null)
        private set
    /**
     * Type and offset of the page in flight; handleUserRelationshipListResult reads the offset to
     * decide whether to replace or append.
     */
    internal var pendingRelationshipListType: String? = null
        private set
    internal var pendingRelationshipListOffset: Int? = null
        private set

    /**
     * A blank query clears the search instead of sending; the trimmed query is recorded as
     * pending.
     */
    fun searchUsers(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return clearSearch()
        pendingSearchQuery = trimmed
        searchState = "loading"
        socket?.searchUsers(trimmed)
    }

    fun clearSearch() {
        pendingSearchQuery = null
        searchResults = emptyList()
        searchState = "idle"
    }

    /**
     * The shown profile is kept when the same user opens again, compared by normalized nickname; a
     * different user clears it first. Both the profile and the relationship are requested.
     */
    fun openUserProfile(nickname: String) {
        val key = normalizeNickname(nickname)
        if (viewedUserProfile?.let { normalizeNickname(it.nickname) } != key) {
            viewedUserProfile = null
            viewedUserRelationship = null
        }
        pendingViewedUserProfileNickname = key
        pendingViewedUserRelationshipNickname = key
        viewedUserProfileState = "loading"
        viewedUserRelationshipState = "loading"
        socket?.requestUserProfile(key)
        socket?.requestUserRelationship(key)
    }

    internal fun setViewedUserProfile(profile: UserProfile?) {
        viewedUserProfile = profile
    }

    internal fun setViewedUserProfileState(state: String) {
        viewedUserProfileState = state
    }

    internal fun showViewedUserInfo(message: String) {
        viewedUserActionMessage = message
        viewedUserActionMessageIsError = false
    }

    internal fun showViewedUserError(message: String) {
        viewedUserActionMessage = message
        viewedUserActionMessageIsError = true
    }

    fun clearViewedUserActionMessage() {
        viewedUserActionMessage = null
    }

    fun clearViewedUserProfile() {
        viewedUserProfile = null
        viewedUserProfileState = "idle"
        viewedUserRelationship = null
        viewedUserRelationshipState = "idle"
        viewedUserReportState = "idle"
        viewedUserActionMessage = null
        pendingViewedUserProfileNickname = null
        pendingViewedUserRelationshipNickname = null
        pendingViewedUserActionMessage = null
    }

    /**
     * The success text is stored before sending; a missing socket or refused send clears it and
     * shows the connection error.
     */
    fun setUserMute(nickname: String, isMuted: Boolean) {
        pendingViewedUserActionMessage = if (isMuted) "Уведомления отключены" else "Уведомления включены"
        viewedUserRelationshipState = "saving"
        if (socket?.setUserMute(normalizeNickname(nickname), isMuted) != true) failRelationshipSave()
    }

    fun setUserBlock(nickname: String, isBlocked: Boolean) {
        pendingViewedUserActionMessage = if (isBlocked) "Пользователь заблокирован" else "Пользователь разблокирован"
        viewedUserRelationshipState = "saving"
        if (socket?.setUserBlock(normalizeNickname(nickname), isBlocked) != true) failRelationshipSave()
    }

    private fun failRelationshipSave() {
        pendingViewedUserActionMessage = null
        viewedUserRelationshipState = "error"
        showViewedUserError(userRelationshipErrorMessage("connection_error"))
    }

    /**
     * Sends the report for the normalized nickname; a failed send sets error at once.
     */
    fun submitUserReport(nickname: String, reason: String, text: String) {
        viewedUserReportState = "sending"
        if (socket?.submitUserReport(normalizeNickname(nickname), reason, text) != true) {
            viewedUserReportState = "error"
            showViewedUserError("Не удалось отправить жалобу")
        }
    }

    /**
     * On success, a report that also muted the user updates the shown relationship locally. A
     * rate_limited error shows when a report may be sent again.
     */
    internal fun handleUserReportResult(
        status: String,
        errorCode: String?,
        nickname: String?,
        isMuted: Boolean,
        retryAfterSeconds: Int?,
        nextAllowedAt: Long?
    ) {
        if (status == "success") {
            viewedUserReportState = "success"
            if (isMuted) viewedUserRelationship = viewedUserRelationship?.copy(isMuted = true)
            showViewedUserInfo("Жалоба отправлена")
        } else {
            viewedUserReportState = "error"
            showViewedUserError(
                if (errorCode == "rate_limited") reportRetryMessage(retryAfterSeconds, nextAllowedAt) else "Не удалось отправить жалобу"
            )
        }
    }

    internal fun userProfileErrorMessage(errorCode: String?): String = when (errorCode) {
        "not_found" -> "Пользователь не найден"
        "unauthorized" -> "Войдите в аккаунт заново"
        else -> "Не удалось загрузить профиль"
    }

    internal fun userRelationshipErrorMessage(errorCode: String?): String = when (errorCode) {
        "not_found" -> "Пользователь не найден"
        "unauthorized" -> "Войдите в аккаунт заново"
        "connection_error" -> "Нет соединения с сервером"
        "rate_limited" -> "Слишком много запросов. Подождите."
        else -> "Не удалось изменить настройки пользователя"
    }

    /** The muted or blocked list opened. */
    fun openRelationshipList(relationshipType: String) {
        // Starts from an empty list at offset 0; handleUserRelationshipListResult then fetches the
        // following pages on its own.
        relationshipListType = relationshipType
        relationshipListUsers = emptyList()
        relationshipListActionMessage = null
        requestRelationshipListPage(relationshipType, 0)
    }

    internal fun requestRelationshipListPage(relationshipType: String, offset: Int) {
        pendingRelationshipListType = relationshipType
        pendingRelationshipListOffset = offset
        relationshipListState = "loading"
        socket?.requestUserRelationshipList(relationshipType, offset)
    }

    /**
     * Reads the offset of the request in flight, then clears the pending fields. A reply for a
     * type other than the one shown is dropped, so a late reply after a list switch or
     * clearRelationshipListScreen changes nothing. Offset 0 replaces the list; later pages are
     * appended without duplicate nicknames.
     */
    internal fun handleUserRelationshipListResult(
        status: String,
        errorCode: String?,
        relationshipType: String?,
        users: List<UserRelationshipListItem>,
        hasMore: Boolean,
        nextOffset: Int?,
        retryAfterSeconds: Int?
    ) {
        val offset = pendingRelationshipListOffset ?: 0
        pendingRelationshipListType = null
        pendingRelationshipListOffset = null
        if (relationshipType != null && relationshipType != relationshipListType) return
        if (status != "success") {
            relationshipListState = if (errorCode == "rate_limited") "rate_limited" else "error"
            return
        }
        relationshipListUsers = if (offset == 0) users else (relationshipListUsers + users).distinctBy { it.nickname }
        relationshipListState = if (relationshipListUsers.isEmpty()) "empty" else "success"
        // While hasMore and a next offset come back, the next page is requested at once. Example:
        // with next offsets 50 and then 100, three pages load one after another into one list.
        if (hasMore && nextOffset != null) requestRelationshipListPage(relationshipListType, nextOffset)
    }

    /**
     * Marks the nickname being removed; on a failed send the mark is cleared and a connection
     * error is shown.
     */
    fun removeUserRelationship(relationshipType: String, nickname: String) {
        relationshipListRemovingNickname = nickname
        if (socket?.removeUserRelationship(nickname, relationshipType) != true) {
            relationshipListRemovingNickname = null
            showRelationshipListMessage(userRelationshipErrorMessage("connection_error"), isError = true)
        }
    }

    /**
     * Clears the removal mark. On success the user leaves the list, matched by the returned
     * nickname or else the marked one. The new relationship also updates the viewed profile and
     * the open chat's placeholder when they belong to the same user.
     */
    internal fun handleRemoveUserRelationshipResult(
        status: String,
        errorCode: String?,
        relationshipType: String?,
        relationship: UserRelationship?,
        retryAfterSeconds: Int?
    ) {
        val nickname = relationshipListRemovingNickname
        relationshipListRemovingNickname = null
        if (status != "success") {
            showRelationshipListMessage(userRelationshipErrorMessage(errorCode), isError = true)
            return
        }
        relationshipListUsers = relationshipListUsers.filterNot { it.nickname == (relationship?.nickname ?: nickname) }
        if (relationshipListUsers.isEmpty()) relationshipListState = "empty"
        // The message follows the list type: mute gives the unmute text, and any other type gives
        // the unblock text.
        showRelationshipListMessage(
            if (relationshipType == "mute") "Уведомления включены" else "Пользователь разблокирован",
            isError = false
        )
        relationship?.let {
            if (viewedUserRelationship?.nickname == it.nickname) viewedUserRelationship = it
            if (activeChatId?.let(::getChat)?.nickname == it.nickname) applyActiveChatRelationship(it)
        }
    }

    /**
     * Keeps the open list in step with a relationship change: a user no longer muted or blocked
     * leaves the matching list, and other list types are left alone.
     */
    internal fun synchronizeRelationshipListWithRelationship(relationship: UserRelationship) {
        val keep = when (relationshipListType) {
            "mute" -> relationship.isMuted
            "block" -> relationship.isBlocked
            else -> return
        }
        if (!keep) relationshipListUsers = relationshipListUsers.filterNot { it.nickname == relationship.nickname }
    }

    private fun showRelationshipListMessage(message: String, isError: Boolean) {
        relationshipListActionMessage = message
        relationshipListActionMessageIsError = isError
    }

    fun clearRelationshipListActionMessage() {
        relationshipListActionMessage = null
    }

    /**
     * Resets the screen but keeps the pending page fields; a late reply that carries a type is
     * then ignored, because the shown type is empty.
     */
    fun clearRelationshipListScreen() {
        relationshipListType = ""
        relationshipListUsers = emptyList()
        relationshipListState = "idle"
        relationshipListActionMessage = null
        relationshipListRemovingNickname = null
    }

    /**
     * The channel being viewed: its profile, posts with a paging cursor, and the state of each
     * load.
     */
    var viewedChannelProfile by mutableStateOf<ChannelProfile?>(null)
        private set
    var viewedChannelPosts by mutableStateOf<List<ChannelPost>>(emptyList())
        internal set
    var viewedChannelHasMorePosts by mutableStateOf(false)
        internal set
    internal var viewedChannelNextBeforePostId: String? = null
    var viewedChannelPostsState by mutableStateOf("idle")
        internal set
    var viewedChannelOlderPostsState by mutableStateOf("idle")
        internal set
    var viewedChannelProfileState by mutableStateOf("idle")
        internal set
    var viewedChannelReportState by mutableStateOf("idle")
        private set
    var viewedChannelActionMessage by mutableStateOf<String?>(null)
        private set
    var viewedChannelActionMessageIsError by mutableStateOf(false)
        private set
    /**
     * Handle of the channel on screen; openChannel compares against it to decide whether to reset.
     */
    private var viewedChannelHandle: String? = null
    /**
     * Markers for channel requests in flight, one per kind of request.
     */
    internal var pendingViewedChannelHandle: String? = null
    internal var pendingChannelPostsHandle: String? = null
    internal var pendingChannelOlderBeforePostId: String? = null
    internal var pendingChannelPreviewHandles: Set<String> = emptySet()
    internal var pendingSubscribedChannelsOffset: Int? = null
    internal var pendingChannelMuteHandle: String? = null
    internal var pendingChannelReportHandle: String? = null
    internal var pendingChannelSubscriptionHandle: String? = null

    /**
     * A different channel resets what was shown, while the same one keeps it during the reload.
     * The profile is requested again each time.
     */
    fun openChannel(handle: String) {
        if (viewedChannelHandle != handle) {
            viewedChannelProfile = null
            viewedChannelPosts = emptyList()
            viewedChannelHasMorePosts = false
            viewedChannelNextBeforePostId = null
            viewedChannelActionMessage = null
            viewedChannelReportState = "idle"
        }
        viewedChannelHandle = handle
        pendingViewedChannelHandle = handle
        viewedChannelProfileState = "loading"
        viewedChannelPostsState = "loading"
        socket?.requestChannelProfile(handle)
        // A posts reply is told apart only by the pending fields, so one request runs at a time.
        if (pendingChannelPostsHandle == handle) return
        pendingChannelPostsHandle = handle
        // A fresh posts load has no cursor, which marks it as the first page.
        pendingChannelOlderBeforePostId = null
        socket?.requestChannelPosts(handle, limit = CHANNEL_PAGE)
    }

    /**
     * Needs a viewed channel, a cursor, more posts and no posts request in flight. A failed send
     * rolls the markers back and sets the older-posts state to error.
     */
    fun loadOlderChannelPosts() {
        val handle = viewedChannelHandle ?: return
        val before = viewedChannelNextBeforePostId ?: return
        if (!viewedChannelHasMorePosts || pendingChannelPostsHandle != null) return
        pendingChannelPostsHandle = handle
        pendingChannelOlderBeforePostId = before
        viewedChannelOlderPostsState = "loading"
        if (socket?.requestChannelPosts(handle, before, CHANNEL_PAGE) != true) {
            pendingChannelPostsHandle = null
            pendingChannelOlderBeforePostId = null
            viewedChannelOlderPostsState = "error"
        }
    }

    /**
     * Records the handle as pending; a failed send shows a connection error.
     */
    fun setChannelSubscription(handle: String, isSubscribed: Boolean) {
        pendingChannelSubscriptionHandle = handle
        if (socket?.setChannelSubscription(handle, isSubscribed) != true) showViewedChannelError(channelErrorMessage("connection_error"))
    }

    fun setChannelMute(handle: String, isMuted: Boolean) {
        pendingChannelMuteHandle = handle
        if (socket?.setChannelMute(handle, isMuted) != true) showViewedChannelError(channelErrorMessage("connection_error"))
    }

    fun submitChannelReport(handle: String, reason: String, text: String) {
        pendingChannelReportHandle = handle
        viewedChannelReportState = "sending"
        if (socket?.submitChannelReport(handle, reason, text) != true) {
            viewedChannelReportState = "error"
            showViewedChannelError("Не удалось отправить жалобу")
        }
    }

    /**
     * The verified mark is stored for any channel profile, but the profile is shown only when it
     * matches the channel on screen.
     */
    internal suspend fun applyChannelProfile(profile: ChannelProfile) {
        if (profile.handle == viewedChannelHandle) viewedChannelProfile = profile
        repo.rememberVerifiedStatus(profile.handle, profile.isVerified)
    }

    /**
     * Does nothing unless both the channel and the text are given.
     */
    internal suspend fun updateSubscribedChannelPreview(channel: String?, previewText: String?) {
        if (channel == null || previewText == null) return
        // Only a subscribed channel has a chat row; for any other the update changes nothing.
        repo.updateChatPreviewByNickname(channel, previewText)
    }

    fun setViewedChannelProfileState(state: String) {
        viewedChannelProfileState = state
    }

    internal fun setViewedChannelReportState(state: String) {
        viewedChannelReportState = state
    }

    internal fun showViewedChannelError(message: String) {
        viewedChannelActionMessage = message
        viewedChannelActionMessageIsError = true
    }

    internal fun showViewedChannelInfo(message: String) {
        viewedChannelActionMessage = message
        viewedChannelActionMessageIsError = false
    }

    fun clearViewedChannelActionMessage() {
        viewedChannelActionMessage = null
    }

    internal fun channelErrorMessage(errorCode: String?): String = when (errorCode) {
        "channel_not_found" -> "Канал не найден"
        "unauthorized" -> "Войдите в аккаунт заново"
        "connection_error" -> "Нет соединения с сервером"
        "rate_limited" -> "Слишком много запросов. Подождите."
        else -> "Не удалось загрузить канал"
    }

    /**
     * A rate limit turns into a wait message; an unknown code gives the generic report failure.
     */
    internal fun channelReportErrorMessage(errorCode: String?, retryAfterSeconds: Int?, nextAllowedAt: Long?): String = when (errorCode) {
        "rate_limited" -> reportRetryMessage(retryAfterSeconds, nextAllowedAt)
        "channel_not_found" -> "Канал не найден"
        else -> "Не удалось отправить жалобу"
    }

    /** The answer to a user or channel report sent again too soon: when it may be sent. */
    private fun reportRetryMessage(retryAfterSeconds: Int?, nextAllowedAt: Long?): String {
        // Uses retryAfterSeconds first, else the time left until nextAllowedAt, else 0, and rounds
        // minutes up. Example: 61 seconds gives 2 min, 45 gives 1 min, and 0 gives 0 sec.
        val seconds = retryAfterSeconds?.toLong() ?: nextAllowedAt?.let { (it - System.currentTimeMillis()) / 1000 } ?: 0L
        val minutes = (seconds + 59) / 60
        return "Жалоба уже отправлена. Повторить можно через " + if (minutes > 0) "$minutes мин" else "$seconds сек"
    }

    /**
     * Starts as unavailable and is reset to it on logout; prepareSecretChatsAfterAuth moves it on.
     */
    var secretChatsState by mutableStateOf("unavailable")
        private set
    /**
     * Secret chats, pending requests in both directions, the open secret chat and its messages,
     * and a one-shot error.
     */
    var secretChats by mutableStateOf<List<SecretChat>>(emptyList())
        private set
    var incomingSecretChatRequests by mutableStateOf<List<SecretChatRequestInfo>>(emptyList())
        private set
    var outgoingSecretChatRequests by mutableStateOf<List<SecretChatRequestInfo>>(emptyList())
        private set
    var activeSecretChatId by mutableStateOf<String?>(null)
        private set
    var activeSecretChatMessages by mutableStateOf<List<SecretMessage>>(emptyList())
        private set
    var secretChatActionMessage by mutableStateOf<String?>(null)
        private set
    /**
     * The request and delete in flight; the delete callback is kept with the id until the delete
     * reply is handled.
     */
    internal var pendingSecretChatRequestNickname: String? = null
    internal var pendingSecretChatDeleteId: String? = null
    internal var pendingSecretChatDeleteSuccess: (() -> Unit)? = null
    /**
     * Collector of the open secret chat's messages; it is cancelled on close or when another
     * secret chat opens.
     */
    private var activeSecretChatJob: Job? = null
    /** Chats that a secret message arrived for before they were stored here. */
    private var secretChatsAwaitedByMessages: Set<String> = emptySet()

    internal fun setSecretChatsState(state: String) {
        secretChatsState = state
    }

    internal fun setSecretChats(chats: List<SecretChat>) {
        secretChats = chats
    }

    internal fun setActiveSecretChatMessages(messages: List<SecretMessage>) {
        activeSecretChatMessages = messages
    }

    internal fun setIncomingSecretChatRequests(requests: List<SecretChatRequestInfo>) {
        incomingSecretChatRequests = requests
    }

    internal fun setOutgoingSecretChatRequests(requests: List<SecretChatRequestInfo>) {
        outgoingSecretChatRequests = requests
    }

    /**
     * Keeps only pending requests, the first of each request id, sorted by
     * IncomingSecretRequestCreatedAtComparator. Example: the same pending id twice plus one
     * accepted request give one entry.
     */
    internal fun dedupeIncomingSecretRequests(requests: List<SecretChatRequestInfo>): List<SecretChatRequestInfo> =
        requests.filter { it.status == "pending" }.distinctBy { it.requestId }.sortedWith(IncomingSecretRequestCreatedAtComparator())

    internal fun dedupeOutgoingSecretRequests(requests: List<SecretChatRequestInfo>): List<SecretChatRequestInfo> =
        requests.filter { it.status == "pending" }.distinctBy { it.requestId }.sortedWith(OutgoingSecretRequestCreatedAtComparator())

    /** The peer's normal chat shows the request, as a chat with the request as its preview. */
    internal suspend fun ensureSecretRequestChatVisible(request: SecretChatRequestInfo, incoming: Boolean) {
        // The peer is the requester for an incoming request and the target for an outgoing one;
        // the chat row is created when missing.
        val peer = if (incoming) request.requesterNickname else request.targetNickname
        repo.addChatIfNotExists(peer)
        repo.updateChatPreviewByNickname(peer, SecretRequestChatPreview)
    }

    internal suspend fun ensureSecretRequestChatsVisible(requests: List<SecretChatRequestInfo>, incoming: Boolean) {
        requests.forEach { ensureSecretRequestChatVisible(it, incoming) }
    }

    internal fun secretChatErrorMessage(errorCode: String?): String = when (errorCode) {
        "peer_device_not_found" -> "У пользователя нет устройства для секретных чатов"
        "device_not_registered" -> "Устройство не готово к секретным чатам"
        "secret_chat_closed" -> "Секретный чат закрыт"
        "secret_chat_not_found", "request_not_found" -> "Секретный чат не найден"
        "blocked" -> "Пользователь ограничил сообщения"
        "not_found" -> "Пользователь не найден"
        "connection_error" -> "Нет соединения с сервером"
        else -> "Не удалось выполнить действие с секретным чатом"
    }

    internal fun showSecretChatError(message: String) {
        secretChatActionMessage = message
    }

    fun clearSecretChatActionMessage() {
        secretChatActionMessage = null
    }

    /** After auth: this device registers its identity key and bundle, when crypto and the server allow it. */
    internal suspend fun prepareSecretChatsAfterAuth() {
        // Stops at the first missing piece, each with its own state: no server capability, no
        // crypto, or no identity key or a failed send.
        if (!secretChatsCapabilityEnabled) return setSecretChatsState("unavailable")
        if (!crypto.isAvailable) {
            appendDevLog("secret", crypto.unavailableReason ?: "crypto unavailable")
            return setSecretChatsState("crypto_unavailable")
        }
        setSecretChatsState("registering_device")
        val identity = crypto.identityKeyPublic()
        // Registration sends the device id, identity key and prekey bundle; the state after
        // registering_device comes from the registration reply.
        if (identity == null || socket?.registerSecretDevice(secretDeviceId, identity, crypto.preKeyBundleJson()) != true) {
            setSecretChatsState("error")
        }
    }

    /**
     * The request goes to the normalized nickname; a failed send sets error and shows it on the
     * viewed user's screen.
     */
    fun requestSecretChat(nickname: String) {
        pendingSecretChatRequestNickname = normalizeNickname(nickname)
        setSecretChatsState("requesting")
        if (socket?.createSecretChatRequest(normalizeNickname(nickname), secretDeviceId) != true) {
            setSecretChatsState("error")
            showViewedUserError(secretChatErrorMessage("connection_error"))
        }
    }

    /**
     * Accepts with this device's id. Only a failed send is reported here; the outcome comes
     * through onSecretChatAcceptResult.
     */
    fun acceptSecretChatRequest(request: SecretChatRequestInfo) {
        if (socket?.acceptSecretChatRequest(request.requestId, secretDeviceId) != true) {
            showChatError(secretChatErrorMessage("connection_error"))
        }
    }

    fun declineSecretChatRequest(request: SecretChatRequestInfo) {
        if (socket?.declineSecretChatRequest(request.requestId) != true) showChatError(secretChatErrorMessage("connection_error"))
    }

    /** The secret chat with a request's peer, once the request was accepted. */
    fun secretChatIdForRequest(request: SecretChatRequestInfo): String? {
        // Both sides are normalized, so the lookup works whichever side this user is on. Example:
        // a request from @a to @b and an active chat whose peer is @b return that chat's id, while
        // a closed chat is skipped.
        val peers = setOf(request.requesterNickname, request.targetNickname).map(::normalizeNickname)
        return secretChats.firstOrNull { it.status == "active" && normalizeNickname(it.peerNickname) in peers }?.secretChatId
    }

    /**
     * A success with a chat removes the answered incoming request and starts the chat; anything
     * else shows the error.
     */
    private suspend fun onSecretChatAcceptResult(status: String, errorCode: String?, requestId: String?, chat: SecretChatInfo?) {
        if (status != "success" || chat == null) {
            showChatError(secretChatErrorMessage(errorCode))
            return
        }
        setIncomingSecretChatRequests(incomingSecretChatRequests.filterNot { it.requestId == requestId })
        startSecretChat(chat)
    }

    /**
     * Drops every outgoing request to that peer, matched by normalized nickname, then starts the
     * chat.
     */
    private suspend fun onSecretChatStarted(chat: SecretChatInfo) {
        val peer = chat.peerNickname?.let(::normalizeNickname)
        setOutgoingSecretChatRequests(outgoingSecretChatRequests.filterNot { normalizeNickname(it.targetNickname) == peer })
        startSecretChat(chat)
    }

    /**
     * Saves the chat and sets the started preview on the peer's normal chat.
     */
    private suspend fun startSecretChat(chat: SecretChatInfo) {
        secretRepo.saveStartedSecretChat(chat)
        chat.peerNickname?.let { repo.updateChatPreviewByNickname(it, SecretChatStartedPreview) }
    }

    private fun onSecretChatDeclineResult(status: String, errorCode: String?, requestId: String?) {
        if (status != "success") return showChatError(secretChatErrorMessage(errorCode))
        setIncomingSecretChatRequests(incomingSecretChatRequests.filterNot { it.requestId == requestId })
    }

    private fun onSecretChatRequestDeclined(requestId: String?) {
        setOutgoingSecretChatRequests(outgoingSecretChatRequests.filterNot { it.requestId == requestId })
    }

    /**
     * Failures are only logged. If any chat a message was waiting for is now known, the whole
     * waiting set is cleared and pending messages are fetched again. Closures are stored, then
     * confirmed to the server in one batch.
     */
    private suspend fun onSecretChatsResult(
        status: String,
        errorCode: String?,
        chats: List<SecretChatInfo>,
        closures: List<SecretChatClosureInfo>
    ) {
        if (status != "success") return appendDevLog("secret", "Secret chats failed: ${errorCode ?: status}")
        secretRepo.saveServerSecretChats(chats)
        if (chats.any { it.secretChatId in secretChatsAwaitedByMessages }) {
            secretChatsAwaitedByMessages = emptySet()
            socket?.requestPendingSecretMessages(secretDeviceId)
        }
        closures.forEach { secretRepo.markSecretChatClosed(it.secretChatId, it.closedByNickname, it.closedAt) }
        if (closures.isNotEmpty()) socket?.confirmSecretChatClosuresReceived(secretDeviceId, closures.map { it.secretChatId })
    }

    /**
     * Stores the closure and confirms it at once for this device.
     */
    private suspend fun onSecretChatClosed(chat: SecretChatInfo) {
        secretRepo.markSecretChatClosed(chat.secretChatId, chat.closedByNickname, chat.closedAt)
        socket?.confirmSecretChatClosuresReceived(secretDeviceId, listOf(chat.secretChatId))
    }

    /**
     * Another open secret chat is closed first. The unread flag is cleared in the same job that
     * then collects messages, so closing cancels both.
     */
    fun openSecretChat(secretChatId: String) {
        if (activeSecretChatId != secretChatId) activeSecretChatId?.let(::closeSecretChat)
        activeSecretChatId = secretChatId
        activeSecretChatMessages = emptyList()
        activeSecretChatJob?.cancel()
        activeSecretChatJob = viewModelScope.launch {
            secretRepo.setSecretChatUnread(secretChatId, false)
            secretRepo.observeSecretMessages(secretChatId).collect(ActiveSecretChatMessagesCollector(this@ChatViewModel))
        }
    }

    /**
     * Ignored unless this is the open secret chat.
     */
    fun closeSecretChat(secretChatId: String) {
        if (activeSecretChatId != secretChatId) return
        activeSecretChatJob?.cancel()
        activeSecretChatJob = null
        activeSecretChatId = null
        activeSecretChatMessages = emptyList()
    }

    /** Encrypts for the peer's device; the session is created from the peer's keys on the first message. */
    fun sendSecretMessage(text: String) {
        val secretChatId = activeSecretChatId ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        viewModelScope.launch {
            // A missing chat drops the message without a message to the user. Session setup and
            // encryption run before anything is stored, so a crypto failure leaves no pending row.
            val chat = secretRepo.getSecretChat(secretChatId) ?: return@launch
            if (!crypto.createOutboundSession(secretChatId, chat.peerIdentityKeyPublic, chat.peerPreKeyBundleJson)) {
                return@launch showSecretChatError("Не удалось установить защищённую сессию")
            }
            val ciphertext = crypto.encryptText(secretChatId, body) ?: return@launch showSecretChatError("Не удалось зашифровать сообщение")
            secretRepo.markSecretChatHasLocalSession(secretChatId, chat.securityCode)
            val clientMessageId = UUID.randomUUID().toString()
            val sentAt = System.currentTimeMillis()
            // The plain text is stored locally as pending; only the ciphertext goes to the server.
            secretRepo.addOutgoingPendingTextMessage(secretChatId, body, clientMessageId, sentAt)
            if (socket?.sendSecretMessage(secretChatId, clientMessageId, ciphertext, sentAt) != true) {
                secretRepo.markOutgoingMessageError(clientMessageId)
                showSecretChatError(secretChatErrorMessage("connection_error"))
            }
        }
    }

    /** Decrypts and stores one envelope; true once it is stored, so the server may drop it. */
    internal suspend fun handleSecretMessage(envelope: SecretMessageEnvelope): Boolean {
        val chat = secretRepo.getSecretChat(envelope.secretChatId)
        if (chat == null) {
            // Held on the server until the chat is known here; then it is fetched again.
            secretChatsAwaitedByMessages = secretChatsAwaitedByMessages + envelope.secretChatId
            socket?.requestSecretChats(secretDeviceId)
            return false
        }
        // A message that cannot be decrypted is stored as unavailable and still returns true.
        val plaintext = crypto.decryptText(envelope.secretChatId, chat.peerIdentityKeyPublic, envelope.ciphertext)
        if (plaintext != null) {
            secretRepo.addLocalDecryptedIncoming(
                envelope.secretChatId,
                envelope.serverSecretMessageId,
                plaintext,
                envelope.sentAt,
                envelope.serverReceivedAt,
                envelope.expiresAt
            )
            secretRepo.markSecretChatHasLocalSession(envelope.secretChatId, chat.securityCode)
        } else {
            secretRepo.addLocalUnavailableIncoming(
                envelope.secretChatId,
                envelope.serverSecretMessageId,
                envelope.sentAt,
                envelope.serverReceivedAt,
                envelope.expiresAt
            )
        }
        // Keeps the open secret chat from showing as unread.
        if (envelope.secretChatId == activeSecretChatId) secretRepo.setSecretChatUnread(envelope.secretChatId, false)
        return true
    }

    /**
     * The callback is kept with the pending id until the delete reply; a failed send drops both
     * and shows the error.
     */
    fun deleteSecretChat(secretChatId: String, onSuccess: () -> Unit) {
        pendingSecretChatDeleteId = secretChatId
        pendingSecretChatDeleteSuccess = onSuccess
        if (socket?.deleteSecretChat(secretChatId, secretDeviceId) != true) {
            pendingSecretChatDeleteId = null
            pendingSecretChatDeleteSuccess = null
            showSecretChatError(secretChatErrorMessage("connection_error"))
        }
    }

    /**
     * Closes the chat first so its collector stops before the rows are deleted.
     */
    internal suspend fun removeSecretChatLocally(secretChatId: String) {
        closeSecretChat(secretChatId)
        secretRepo.deleteSecretChat(secretChatId)
    }

    /**
     * Wraps a socket callback in its own coroutine on viewModelScope, so suspend handlers can be
     * passed straight in.
     */
    private fun post(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    /**
     * Builds the client, routes each callback through post to its handler, and stores the new
     * client in socket.
     */
    private fun createSocket(): WebSocketClient = WebSocketClient(
        onConnectionStateChanged = { post { applySocketStatus(it) } },
        onAuthResult = { status, months, invite, token, expiresAt, latestVersion, bio, visibility, isVerified, isBanned,
                         bannedUntil, banReason, history, secret ->
            post {
                // onAuthorized runs before the auth handler in the same coroutine, so the
                // repositories already have their owner while the handler works.
                if (status == "success") onAuthorized()
                handleAuthStateUpdate(
                    status, history, secret, token, expiresAt, latestVersion, bio, visibility,
                    isVerified, isBanned, bannedUntil, banReason, months, invite
                )
            }
        },
        onRegisterResult = { status, invite -> post { registerResultAction(status, invite) } },
        onInviteInfoResult = { status, errorCode, invite -> post { onInviteInfoResult(status, errorCode, invite) } },
        onMyFilesResult = { status, errorCode, files -> post { handleStorageFilesResult(status, files, errorCode) } },
        onFileUploadResult = { status, clientFileId, file, errorCode ->
            post { applyStorageUploadResult(clientFileId, status, file, errorCode) }
        },
        onFileDeleteResult = { status, _, errorCode -> post { applyStorageDeleteResult(status, errorCode) } },
        onImageAck = { post { forwardImageAck(it) } },
        onImageNew = { post { forwardIncomingImage(it) } },
        onUndeliveredImages = { post { handleIncomingImages(it) } },
        onImageDownloadUrlRefreshResult = { status, errorCode, id, image ->
            post { forwardImageDownloadUrlRefreshResult(status, errorCode, id, image) }
        },
        onFileLinkAck = { post { handleFileLinkAck(it) } },
        onFileLinkNew = { post { handleFileLink(it) } },
        onUndeliveredFileLinks = { post { handleFileLinks(it) } },
        onSearchResult = { status, users -> post { applySearchResults(users, status) } },
        onChannelProfileResult = { status, errorCode, profile -> post { applyViewedChannelProfile(status, profile, errorCode) } },
        onChannelPostsResult = { status, errorCode, channel, posts, hasMore, next ->
            post { applyViewedChannelPosts(channel, status, posts, hasMore, next, errorCode) }
        },
        onSubscribedChannelsResult = { status, errorCode, channels, hasMore, next ->
            post { applySubscribedChannels(status, channels, hasMore, next, errorCode) }
        },
        onChannelSubscriptionResult = { status, errorCode, channel ->
            post { handleChannelSubscriptionResult(status, channel, errorCode) }
        },
        onChannelMuteResult = { status, errorCode, channel -> post { handleChannelMuteResult(status, channel, errorCode) } },
        onChannelReportResult = { status, errorCode, _, retry, next ->
            post { handleChannelReportResult(status, errorCode.orEmpty(), retry, next) }
        },
        onProfileSettingsResult = { status, errorCode, settings -> post { handleMyProfileResult(status, settings, errorCode) } },
        onUserProfileResult = { status, errorCode, nickname, profile ->
            post { viewedUserProfileUpdate(profile, nickname, status, errorCode) }
        },
        onUserRelationshipResult = { status, errorCode, relationship ->
            post { viewedUserRelationshipUpdate(status, relationship, errorCode) }
        },
        onUserRelationshipListResult = { status, errorCode, type, users, hasMore, next, retry ->
            post { userRelationshipListUpdate(status, errorCode, type, users, hasMore, next, retry) }
        },
        onRemoveUserRelationshipResult = { status, errorCode, type, relationship, retry ->
            post { removeUserRelationshipUpdate(status, errorCode, type, relationship, retry) }
        },
        onUserReportResult = { status, errorCode, nickname, isMuted, retry, next ->
            post { userReportUpdate(status, errorCode, nickname, isMuted, retry, next) }
        },
        onAutoDeleteSettingsResult = { status, months -> post { autoDeleteUpdate(status, months) } },
        onOnlineUsersSnapshot = { post { onlineUsersUpdate(it) } },
        onPresenceChanged = { nickname, isOnline -> post { setOnlineStatusAction(nickname, isOnline) } },
        onTypingUpdate = { from, isTyping -> post { setTypingStateAction(from, isTyping) } },
        onMessageAck = { clientMessageId, status, serverMessageId, receivedAt, _, errorCode ->
            post { messageSentStatusAction(status, clientMessageId, serverMessageId, receivedAt, errorCode) }
        },
        onMessageNew = { from, text, clientMessageId, serverMessageId, sentAt, receivedAt ->
            post { incomingMessageAction(from, text, serverMessageId, sentAt, receivedAt, clientMessageId) }
        },
        onUndeliveredMessages = { post { handleUndeliveredMessages(it) } },
        onChatHistoryResult = { status, errorCode, page -> post { forwardChatHistoryResult(status, errorCode, page) } },
        onSecretDeviceRegisterResult = { status, errorCode, _ -> post { handleSecretDeviceRegisterResult(status, errorCode) } },
        onSecretChatRequestResult = { status, errorCode, request -> post { handleSecretChatRequestResult(status, request, errorCode) } },
        onSecretChatRequestNew = { post { handleIncomingSecretChatRequest(it) } },
        onSecretChatRequestsResult = { status, errorCode, incoming, outgoing ->
            post { handleSecretChatRequestsResult(status, incoming, outgoing, errorCode) }
        },
        onSecretChatAcceptResult = { status, errorCode, requestId, chat ->
            post { onSecretChatAcceptResult(status, errorCode, requestId, chat) }
        },
        onSecretChatStarted = { post { onSecretChatStarted(it) } },
        onSecretChatDeclineResult = { status, errorCode, requestId -> post { onSecretChatDeclineResult(status, errorCode, requestId) } },
        onSecretChatRequestDeclined = { post { onSecretChatRequestDeclined(it) } },
        onSecretChatsResult = { status, errorCode, chats, closures -> post { onSecretChatsResult(status, errorCode, chats, closures) } },
        onSecretChatDeleteResult = { status, errorCode, secretChatId, chat ->
            post { handleSecretChatDeleteResult(status, secretChatId, chat, errorCode) }
        },
        onSecretChatClosed = { post { onSecretChatClosed(it) } },
        onSecretMessageAck = { post { handleSecretMessageAck(it) } },
        onSecretMessageNew = { post { dispatchSecretMessage(it) } },
        onPendingSecretMessagesResult = { status, errorCode, messages, _ ->
            post { handlePendingSecretMessages(status, messages, errorCode) }
        },
        onSecretMessagesReceivedResult = { status, errorCode, count -> post { logSecretPendingAck(status, errorCode, count) } },
        onSecretChatClosuresReceivedResult = { status, errorCode, count -> post { logSecretClosuresAck(status, errorCode, count) } },
    ).also { socket = it }

    /**
     * Closes the socket; the jobs on viewModelScope are cancelled by the framework when the model
     * is cleared.
     */
    override fun onCleared() {
        socket?.close()
    }

    internal companion object {
        /**
         * 20 seconds between login attempts, both in restoreSession and after a dropped socket.
         */
        const val RECONNECT_DELAY_MS = 20_000L
        /**
         * A typing peer is dropped after 6 seconds without a new signal.
         */
        const val TYPING_TIMEOUT_MS = 6_000L
        /**
         * Messages requested per chat history page.
         */
        const val CHAT_HISTORY_PAGE = 50
        /**
         * Posts requested per channel page.
         */
        const val CHANNEL_PAGE = 50
        /**
         * The dev log keeps the last 500 entries.
         */
        const val DEV_LOG_LIMIT = 500
        const val DEV_LOG_TAPS = 7
        /**
         * Folder under Downloads for saved files.
         */
        const val DOWNLOADS_FOLDER = "MeltaNexFile"
        /**
         * 25 MiB, or 26,214,400 bytes, the largest file readBase64 accepts.
         */
        const val MAX_STORAGE_FILE_BYTES = 25 * 1024 * 1024
    }
}
