/*
 * Renders an editable profile page in Compose. It shows a header, the nickname with a verified
 * badge, an optional ban notice, a bio editor with a length counter, a save button, a
 * search-visibility setting chosen in a dialog, and entries for the blocked and muted user lists.
 * ProfileScreen keeps local drafts of the bio and visibility, seeded from profileSettings, and
 * compares their trimmed values with the stored ones to decide whether saving is allowed. It never
 * saves by itself; every result goes back through callbacks. The caller's profileState strings
 * "loading" and "saving" switch between a full-screen spinner, an inline refresh notice and a busy
 * save button.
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The limit is checked against the trimmed bio only. Going over it does not stop typing; it
 * disables saving and switches the counter colour.
 */
private const val ProfileBioMaxLength = 200

/**
 * The screen owns only the edit drafts and the dialog flag. Loading, saving and message clearing
 * are done by the caller in response to the callbacks, and the caller reports progress back
 * through profileState and actionMessage.
 */
@Composable
fun ProfileScreen(
    nickname: String,
    profileSettings: ProfileSettings?,
    profileState: String,
    actionMessage: String?,
    actionMessageIsError: Boolean,
    showBackButton: Boolean = true,
    onBackClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    onSaveClick: (String, String) -> Unit = { _, _ -> },
    onBlockedUsersClick: () -> Unit = {},
    onMutedUsersClick: () -> Unit = {},
    onClearActionMessage: () -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    // Keyed on the loaded nickname and bio, so the draft is rebuilt whenever new settings arrive,
    // for example after a save returns updated data. Any unsaved typing is dropped at that point.
    var bio by remember(profileSettings?.nickname, profileSettings?.bio) { mutableStateOf(profileSettings?.bio ?: "") }
    // Same reset rule as the bio draft. With no settings loaded, the draft starts at "prefix",
    // which matches the default used for comparison below.
    var searchVisibility by remember(profileSettings?.nickname, profileSettings?.searchVisibility) {
        mutableStateOf(profileSettings?.searchVisibility ?: "prefix")
    }
    // Not keyed, so an open dialog stays open across settings reloads.
    var showSearchDialog by remember { mutableStateOf(false) }
    val displayNickname = profileSettings?.nickname ?: nickname
    val isSaving = profileState == "saving"
    // With settings still null the baseline is empty, so any non-blank typed bio counts as a
    // change.
    val originalBio = profileSettings?.bio.orEmpty()
    val originalSearchVisibility = profileSettings?.searchVisibility ?: "prefix"
    // Trimming keeps whitespace-only edits from counting as changes. A stored "hi" against a draft
    // "hi  " trims back to "hi", so profileChanged stays false.
    val trimmedBio = bio.trim()
    val profileChanged = trimmedBio != originalBio || searchVisibility != originalSearchVisibility
    // A draft with 201 non-edge characters gives 201 > 200, so the flag is true and the save
    // button is disabled.
    val bioTooLong = trimmedBio.length > ProfileBioMaxLength

    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        onScreenOpen()
    }

    // Hide the action message after a short delay.
    LaunchedEffect(actionMessage) {
        // The effect is keyed on the message text. A different message cancels the pending delay
        // and starts a fresh 2500 ms, while repeating the same text does not restart the timer.
        if (actionMessage != null) {
            delay(2500)
            onClearActionMessage()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(GooseBackground)) {
        // The back-button layout uses a plain titled header. Otherwise the root header is shown
        // with the nickname, verified flag and search action.
        if (showBackButton) {
            GooseHeaderBar(
                title = "Профиль",
                leftContent = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Назад",
                            tint = GooseWhite
                        )
                    }
                }
            )
        } else {
            RootHeaderBar(
                nickname = displayNickname,
                isVerified = profileSettings?.isVerified == true,
                onSearchClick = onSearchClick
            )
        }

        // The spinner replaces the content only while nothing has been loaded yet. Column is
        // inline, so this return leaves ProfileScreen entirely, and the search dialog below is not
        // composed in that case either.
        if (profileSettings == null && profileState == "loading") {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GooseAccent)
            }
            return
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 22.dp)
                .padding(bottom = if (showBackButton) 0.dp else GooseRootBottomPadding)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = displayNickname, color = GooseWhite, fontSize = 32.sp)
                if (profileSettings?.isVerified == true) {
                    Icon(
                        imageVector = Icons.Default.Verified,
                        contentDescription = "Verified",
                        tint = GooseAccent,
                        modifier = Modifier.padding(start = 8.dp).size(22.dp)
                    )
                }
            }
            // The true check makes profileSettings smart-cast to non-null, so its ban fields can
            // be read directly below.
            if (profileSettings?.isBanned == true) {
                Spacer(Modifier.height(14.dp))
                BanWarning(bannedUntil = profileSettings.bannedUntil, banReason = profileSettings.banReason)
            }

            Spacer(Modifier.height(18.dp))
            SectionTitle("Описание")
            // The counter shows the trimmed length while the field edits the raw text. "  ab  "
            // therefore shows "2 / 200".
            ProfileBioEditor(
                value = bio,
                counter = "${trimmedBio.length} / $ProfileBioMaxLength",
                onValueChange = { bio = it },
                isError = bioTooLong
            )
            Spacer(Modifier.height(12.dp))
            // Saving requires three things: no save in progress, a bio within the limit, and a
            // real change. The callback receives the trimmed bio, not the raw draft.
            ActionButton(
                text = if (isSaving) "Сохраняем..." else "Сохранить",
                enabled = !isSaving && !bioTooLong && profileChanged,
                onClick = { onSaveClick(trimmedBio, searchVisibility) }
            )

            // The message stays until the effect above clears it, or until the caller replaces it.
            if (!actionMessage.isNullOrBlank()) {
                Text(
                    text = actionMessage,
                    color = if (actionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }

            // If settings already exist during a reload, the content stays editable and only this
            // notice appears.
            if (profileState == "loading" && profileSettings != null) {
                Text(
                    text = "Обновляем профиль...",
                    color = GooseSecondaryText,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }

            Spacer(Modifier.height(28.dp))
            SectionTitle("Приватность")
            // The label reflects the draft value, so a choice made in the dialog shows here before
            // it is saved.
            SettingsRow(
                title = "Отображение в поиске",
                value = searchVisibilityLabel(searchVisibility),
                onClick = { showSearchDialog = true }
            )

            Spacer(Modifier.height(24.dp))
            SectionTitle("Другие пользователи")
            SettingsRow(
                title = "Список заблокированных",
                value = "Показать",
                onClick = onBlockedUsersClick
            )
            Spacer(Modifier.height(10.dp))
            SettingsRow(
                title = "Отключенные уведомления",
                value = "Показать",
                onClick = onMutedUsersClick
            )
        }
    }

    // Choosing an option only updates the local draft and closes the dialog. Persisting it still
    // needs the save button, which this change enables.
    if (showSearchDialog) {
        SearchVisibilityDialog(
            selectedValue = searchVisibility,
            onDismiss = { showSearchDialog = false },
            onSelect = {
                searchVisibility = it
                showSearchDialog = false
            }
        )
    }
}

/**
 * banUntilLabel builds the expiry line. The reason line is shown only when the reason is not
 * blank.
 */
@Composable
private fun BanWarning(bannedUntil: Long?, banReason: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF4A1D1D), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(text = "Ваш аккаунт забанен", color = Color(0xFFFFB4AB), fontSize = 15.sp)
        Text(text = banUntilLabel(bannedUntil), color = GooseWhite, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        if (banReason.isNotBlank()) {
            Text(text = "Причина: $banReason", color = GooseWhite, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * The text is drawn in the background colour on top of the field colour. The placeholder checks
 * the raw value, so typing only spaces still hides it.
 */
@Composable
private fun ProfileBioEditor(
    value: String,
    counter: String,
    onValueChange: (String) -> Unit,
    isError: Boolean
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(color = GooseBackground, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            keyboardType = KeyboardType.Text
        ),
        cursorBrush = SolidColor(GooseBackground),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GooseFieldBackground, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // A fixed 92 dp box holds both the placeholder and the text. The placeholder is
                // drawn first so the input field sits over it.
                Box(modifier = Modifier.fillMaxWidth().height(92.dp), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) {
                        Text(text = "Расскажите немного о себе", color = GooseMutedText, fontSize = 16.sp)
                    }
                    innerTextField()
                }
                Text(
                    text = counter,
                    color = if (isError) Color(0xFFFF8A80) else GooseMutedText,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    )
}

/**
 * A null timestamp means a ban with no end date. Otherwise the value is treated as epoch
 * milliseconds and formatted in the device's default locale and time zone. For example, 0 becomes
 * "01.01.1970 00:00" when the zone is UTC.
 */
private fun banUntilLabel(bannedUntil: Long?): String {
    if (bannedUntil == null) {
        return "Бан бессрочный"
    }
    // A new formatter is created on every call, so no formatter instance is shared between calls.
    val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return "Разбан: ${formatter.format(Date(bannedUntil))}"
}

@Composable
private fun SearchVisibilityDialog(
    selectedValue: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // Each option emits one of the fixed keys "prefix", "exact" or "hidden". The close button and
    // outside taps only dismiss, leaving the draft unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Отображение в поиске", fontSize = 17.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SearchVisibilityOption(
                    title = "Все",
                    description = "Пользователь находится по началу ника",
                    isSelected = selectedValue == "prefix",
                    onClick = { onSelect("prefix") }
                )
                SearchVisibilityOption(
                    title = "Точное имя",
                    description = "Пользователь виден только по полному нику",
                    isSelected = selectedValue == "exact",
                    onClick = { onSelect("exact") }
                )
                SearchVisibilityOption(
                    title = "Скрыт",
                    description = "Профиль не показывается в поиске",
                    isSelected = selectedValue == "hidden",
                    onClick = { onSelect("hidden") }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        containerColor = GooseCardBackground
    )
}

@Composable
private fun SearchVisibilityOption(
    title: String,
    description: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The selected option is marked only by the accent colour of its title.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF202022), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(text = title, color = if (isSelected) GooseAccent else GooseWhite, fontSize = 15.sp)
        Text(text = description, color = GooseSecondaryText, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, color = GooseSecondaryText, fontSize = 18.sp, modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    // The whole row is one click target. The title takes the remaining width, which pushes the
    // value text to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GooseCardBackground, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = GooseWhite, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, color = GooseAccent, fontSize = 15.sp)
    }
}

/**
 * When disabled, clickable ignores taps and the background switches to the dimmer colour, so the
 * look and the behaviour change together.
 */
@Composable
private fun ActionButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (enabled) GooseAccent else Color(0xFF6F5420), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = GooseWhite, fontSize = 16.sp)
    }
}

/**
 * Any value other than "exact" or "hidden", including "prefix" and unknown strings, shows the
 * "all" label, matching the "prefix" default used elsewhere.
 */
private fun searchVisibilityLabel(value: String): String {
    return when (value) {
        "exact" -> "Точное имя"
        "hidden" -> "Скрыт"
        else -> "Все"
    }
}
