/*
 * Renders a user profile page from state strings and data the caller passes in, and reports every
 * user action back through callbacks. UserProfileScreen shows a spinner until profile or
 * relationship data arrives, then the name, ban notice, bio, status messages and a stack of action
 * rows. Each row is enabled or disabled from the relationship and the "saving" or "sending"
 * states. The screen keeps only one piece of local state, whether the report dialog is open.
 * UserReportDialog collects a reason and optional text and hands them back to UserProfileScreen,
 * which forwards them to onSubmitReport.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The state parameters are compared with fixed string literals such as "loading", "saving",
 * "sending" and "requesting", so any other value counts as idle. The nickname argument is only a
 * fallback name for when profile is still null.
 */
@Composable
fun UserProfileScreen(
    nickname: String,
    profile: UserProfile?,
    relationship: UserRelationship?,
    profileState: String,
    relationshipState: String,
    reportState: String,
    actionMessage: String?,
    actionMessageIsError: Boolean,
    secretChatsState: String = "unavailable",
    showDeleteChatAction: Boolean = true,
    showDeleteSecretChatAction: Boolean = false,
    onBackClick: () -> Unit = {},
    onToggleMute: (Boolean) -> Unit = {},
    onToggleBlock: (Boolean) -> Unit = {},
    onSubmitReport: (String, String) -> Unit = { _, _ -> },
    onStartSecretChat: () -> Unit = {},
    onDeleteChat: () -> Unit = {},
    onDeleteSecretChat: () -> Unit = {},
    onClearActionMessage: () -> Unit = {},
    onScreenOpen: () -> Unit = {},
) {
    var showReportDialog by remember { mutableStateOf(false) }
    val displayName = profile?.nickname ?: nickname
    // && binds tighter than ||, so the spinner appears only while a value is still null and its
    // own state is "loading". For example, if profile is already set and profileState is "loading"
    // again, the content stays on screen.
    val loading = profile == null && profileState == "loading" || relationship == null && relationshipState == "loading"
    val isSaving = relationshipState == "saving"
    val isSending = reportState == "sending"

    // The Unit key runs onScreenOpen once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onScreenOpen() }
    // The effect restarts whenever actionMessage changes, which cancels the pending delay. A new
    // message therefore stays for a full 2500 ms before onClearActionMessage is called.
    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            delay(2500)
            onClearActionMessage()
        }
    }

    Column(Modifier.fillMaxSize().background(GooseBackground)) {
        GooseHeaderBar(
            title = "Профиль",
            leftContent = { IconButton(onBackClick, content = ComposableSingletonsUserProfileScreenKt.backIcon) },
        )

        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GooseAccent)
            }
            // Leaves the whole screen, so the report dialog is not shown while loading
            return
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(displayName, color = GooseWhite, fontSize = 32.sp)
                // The badge shows only when isVerified is true, so a null profile shows none.
                if (profile?.isVerified == true) {
                    Icon(
                        Icons.Default.Verified,
                        contentDescription = "Verified",
                        modifier = Modifier.padding(start = 8.dp).size(22.dp),
                        tint = GooseAccent,
                    )
                }
            }
            // The smart cast works because this branch runs only when profile is non-null, so
            // bannedUntil is read safely.
            if (profile?.isBanned == true) {
                Spacer(Modifier.height(14.dp))
                UserBanWarning(profile.bannedUntil)
            }
            Spacer(Modifier.height(18.dp))
            Text("Описание", color = GooseSecondaryText, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            // A null, empty or whitespace-only bio all fall back to the placeholder text.
            Text(
                profile?.bio?.takeIf { it.isNotBlank() } ?: "Нет описания",
                color = GooseWhite,
                fontSize = 16.sp,
            )

            if (!actionMessage.isNullOrBlank()) {
                Text(
                    actionMessage,
                    modifier = Modifier.padding(top = 14.dp),
                    color = if (actionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                    fontSize = 13.sp,
                )
            }
            when {
                // The when picks at most one notice. Being blocked by the target wins over the
                // general blocking flag when both are true.
                relationship?.isBlockedByTarget == true -> Text(
                    "Этот пользователь заблокировал вас. Отправка сообщений недоступна.",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color(0xFFFFB4AB),
                    fontSize = 13.sp,
                )
                relationship?.hasBlockingRelation == true -> Text(
                    "Между вами действует блокировка. Отправка сообщений ограничена.",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color(0xFFFFB4AB),
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(22.dp))

            // The callback receives the desired new state, which is the opposite of the current
            // mute flag. For example, isMuted true gives onToggleMute(false). The remember keys
            // rebuild the lambda when the relationship changes, so it never reads a stale flag.
            val onMuteClick = remember(onToggleMute, relationship) {
                { onToggleMute(relationship?.isMuted != true) }
            }
            ProfileActionRow(
                if (relationship?.isMuted == true) "Включить уведомления" else "Отключить уведомления",
                enabled = !isSaving && relationship != null,
                onClick = onMuteClick,
            )
            Spacer(Modifier.height(10.dp))
            // This row stays clickable in every secret-chat state except "requesting", as long as
            // a relationship is loaded and nothing is saving.
            ProfileActionRow(
                secretChatButtonText(secretChatsState),
                enabled = relationship != null && !isSaving && secretChatsState != "requesting",
                onClick = onStartSecretChat,
            )
            Spacer(Modifier.height(10.dp))
            // Works like the mute toggle: isBlocked true sends false, meaning unblock.
            val onBlockClick = remember(onToggleBlock, relationship) {
                { onToggleBlock(relationship?.isBlocked != true) }
            }
            ProfileActionRow(
                if (relationship?.isBlocked == true) "Разблокировать пользователя" else "Заблокировать пользователя",
                enabled = !isSaving && relationship != null,
                onClick = onBlockClick,
            )
            Spacer(Modifier.height(10.dp))
            // No keys are needed because the lambda writes the delegated state, which the delegate
            // reads when the lambda is invoked.
            val onReportClick = remember { { showReportDialog = true } }
            ProfileActionRow(
                "Пожаловаться",
                enabled = !isSending && relationship != null,
                textColor = Color(0xFFFF8A80),
                onClick = onReportClick,
            )
            Spacer(Modifier.height(10.dp))
            // Both delete rows depend only on isSaving, not on whether the relationship is loaded.
            if (showDeleteSecretChatAction) {
                ProfileActionRow(
                    "Удалить секретный чат",
                    enabled = !isSaving,
                    textColor = Color(0xFFFF8A80),
                    onClick = onDeleteSecretChat,
                )
            }
            if (showDeleteChatAction) {
                ProfileActionRow(
                    "Удалить переписку",
                    enabled = !isSaving,
                    onClick = onDeleteChat,
                )
            }
        }
    }

    // The dialog is composed outside the Column, so it overlays the loaded content.
    if (showReportDialog) {
        // Keyed on isSending so the lambda sees the current value. Dismissal is ignored while a
        // report is being sent.
        val onReportDismiss = remember(isSending) { { if (!isSending) showReportDialog = false } }
        // The dialog closes right after the callback returns, without waiting for reportState to
        // change.
        val onReportSubmit = remember(onSubmitReport) {
            { reason: String, text: String ->
                onSubmitReport(reason, text)
                showReportDialog = false
            }
        }
        UserReportDialog(
            targetNickname = displayName,
            isSending = isSending,
            onDismiss = onReportDismiss,
            onSubmit = onReportSubmit,
        )
    }
}

/**
 * Shows a highlighted box with the ban title and the end time, or an indefinite-ban notice, from
 * banUntilLabel.
 */
@Composable
private fun UserBanWarning(bannedUntil: Long?) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF4A1D1D), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text("Пользователь забанен", color = Color(0xFFFFB4AB), fontSize = 15.sp)
        Text(banUntilLabel(bannedUntil), modifier = Modifier.padding(top = 4.dp), color = GooseWhite, fontSize = 13.sp)
    }
}

/**
 * A full-width clickable row. When it is disabled, clicks are turned off and it switches to the
 * muted background and the secondary text color, ignoring textColor.
 */
@Composable
private fun ProfileActionRow(
    text: String,
    enabled: Boolean,
    textColor: Color = GooseAccent,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(if (enabled) Color(0xFF1A1A1C) else Color(0xFF202022), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Text(text, color = if (enabled) textColor else GooseSecondaryText, fontSize = 16.sp)
    }
}

/**
 * bannedUntil is epoch milliseconds, as Date(Long) expects. The date is formatted as
 * day.month.year hour:minute in the device's default locale and time zone, and null means the ban
 * has no end.
 */
private fun banUntilLabel(bannedUntil: Long?): String {
    return if (bannedUntil == null) {
        "Бан бессрочный"
    } else {
        "Разбан: " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(bannedUntil))
    }
}

/**
 * Any state not listed here, for example "ready", gets the plain secret-chat label.
 */
private fun secretChatButtonText(state: String): String = when (state) {
    "unavailable" -> "Секретные чаты не поддерживаются"
    "registering_device" -> "Секретные чаты: регистрация устройства"
    "requesting" -> "Запрос секретного чата..."
    "crypto_unavailable" -> "Секретный чат недоступен"
    else -> "Секретный чат"
}

/**
 * Holds the selected reason and the typed text as local state. The reason is one of "spam", "scam"
 * or "other", and both values are passed to onSubmit exactly as they are.
 */
@Composable
private fun UserReportDialog(
    targetNickname: String,
    isSending: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // The initial reason is "spam", so the dialog can be submitted right away without picking an
    // option.
    var reason by remember { mutableStateOf("spam") }
    var text by remember { mutableStateOf("") }
    // The "other" reason needs non-blank text, while the other reasons can be sent with empty
    // text. The 1000-character check matches the cut applied in onValueChange.
    val canSubmit = !isSending && (reason != "other" || text.trim().isNotEmpty()) && text.length <= 1000
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(reason, text) }, enabled = canSubmit) {
                Text(if (isSending) "Отправка..." else "Отправить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSending, content = ComposableSingletonsUserProfileScreenKt.reportBackButtonText)
        },
        title = { Text("Жалоба на $targetNickname") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While sending, the options are disabled, so the reason cannot change in the
                // middle of a request.
                ReportReasonOption("Спам", reason == "spam", !isSending) { reason = "spam" }
                ReportReasonOption("Мошенничество", reason == "scam", !isSending) { reason = "scam" }
                ReportReasonOption("Другое", reason == "other", !isSending) { reason = "other" }
                if (reason == "other") {
                    // The field appears only for "other". Its text is kept when the user switches
                    // reasons, and text.take(1000) silently cuts longer pasted input.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(1000) },
                        label = ComposableSingletonsUserProfileScreenKt.reportDescriptionLabel,
                        enabled = !isSending,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 5,
                    )
                }
            }
        },
    )
}

/**
 * The same onClick is bound to both the whole row and the radio button, so tapping the label or
 * the circle selects the option.
 */
@Composable
private fun ReportReasonOption(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        Text(title, modifier = Modifier.padding(start = 6.dp), color = if (enabled) GooseWhite else GooseSecondaryText, fontSize = 16.sp)
    }
}
