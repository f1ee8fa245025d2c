/*
 * Draws the settings screen: a header bar, then the app image and name, two cards of tappable
 * rows, and a build label, with three dialogs layered over them. SettingsScreen holds only three
 * remembered flags that decide which dialog shows. The caller supplies all other data, such as the
 * nickname, the auto-delete period and its save state. Rows for clearing the database, auto-delete
 * and logout only raise a flag. The matching caller callback runs when the user confirms in the
 * dialog, or, for auto-delete, picks a period.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoDelete
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.BuildConfig
import com.meltanex.app.R
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/**
 * Month values offered in the auto-delete dialog, in display order. autoDeleteOptionLabel has its
 * own wording for exactly these four values.
 */
private val AUTO_DELETE_OPTIONS = listOf(1, 3, 6, 12)

/**
 * autoDeleteMonths chooses the highlighted option and autoDeleteState drives the status line in
 * the auto-delete dialog. The callbacks default to no-ops, so a caller can leave out the ones it
 * does not handle.
 */
@Composable
fun SettingsScreen(
    nickname: String,
    isVerified: Boolean = false,
    autoDeleteMonths: Int,
    autoDeleteState: String,
    isDevLogEnabled: Boolean,
    onSearchClick: () -> Unit = {},
    onAddUserClick: () -> Unit = {},
    onInviteClick: () -> Unit = {},
    onAutoDeleteChange: (Int) -> Unit = {},
    onClearLocalDatabaseClick: () -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onDevLogClick: () -> Unit = {},
    onVersionTap: () -> Unit = {},
) {
    // These flags use remember, so they survive recomposition but are reset when the composition
    // is recreated, for example after a configuration change.
    var showAutoDeleteDialog by remember { mutableStateOf(false) }
    var showClearDatabaseDialog by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(GooseBackground)) {
        RootHeaderBar(nickname, isVerified, onSearchClick = onSearchClick)
        // All content sits in a single item, so it scrolls as one block under the fixed header.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, top = 42.dp, end = 24.dp, bottom = GooseRootBottomPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                Image(
                    painter = painterResource(R.drawable.goose_chat_icon_md),
                    contentDescription = "Goose Chat",
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop,
                )
                Text(text = "GOOSE CHAT", color = GooseWhite, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp, bottom = 38.dp))

                // Both rows in this card call their callbacks straight away, with no confirmation.
                SettingsCard {
                    SettingsActionRow(Icons.Default.Add, "Найти гуся", onAddUserClick)
                    SettingsActionRow(
                        Icons.Default.PersonAddAlt1,
                        "Пригласить гуся",
                        onInviteClick,
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                SettingsCard {
                    // This action destroys data, so the row only opens a dialog.
                    // onClearLocalDatabaseClick runs only from the dialog's confirm button.
                    SettingsActionRow(Icons.Default.Delete, "Очистить локальную БД") {
                        showClearDatabaseDialog = true
                    }
                    SettingsActionRow(Icons.Default.AutoDelete, "Авто удаление аккаунта") {
                        showAutoDeleteDialog = true
                    }
                    // The Devlog row exists only while isDevLogEnabled is true. When shown, it
                    // calls onDevLogClick directly.
                    if (isDevLogEnabled) {
                        SettingsActionRow(Icons.Default.Description, "Devlog", onClick = onDevLogClick)
                    }
                    SettingsActionRow(Icons.AutoMirrored.Filled.ExitToApp, "Выйти из аккаунта") {
                        showLogoutDialog = true
                    }
                }
                // Shows the version name followed by the code in brackets, for example "Build 1.4
                // (27)". Every tap goes to onVersionTap, and the screen does not count the taps
                // itself.
                Text(
                    "Build ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    color = GooseSecondaryText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 22.dp).clickable(onClick = onVersionTap),
                )
            }
        }
    }
    // The dialogs are composed after the Column, so they show over the screen content. On confirm,
    // the flag is cleared before the callback runs, so the dialog closes whatever the callback
    // then does.
    if (showClearDatabaseDialog) {
        ConfirmLocalDatabaseClearDialog(
            onDismiss = { showClearDatabaseDialog = false },
            onConfirm = {
                showClearDatabaseDialog = false
                onClearLocalDatabaseClick()
            },
        )
    }
    if (showLogoutDialog) {
        ConfirmLogoutDialog(
            onDismiss = { showLogoutDialog = false },
            onConfirm = {
                showLogoutDialog = false
                onLogoutClick()
            },
        )
    }
    // onSelect is passed straight through, and picking a period does not close the dialog. The
    // highlight and status text update once the caller sends new autoDeleteMonths and
    // autoDeleteState values. Only the close button or a dismiss request hides the dialog.
    if (showAutoDeleteDialog) {
        AutoDeleteDialog(
            selectedMonths = autoDeleteMonths,
            state = autoDeleteState,
            onDismiss = { showAutoDeleteDialog = false },
            onSelect = onAutoDeleteChange,
        )
    }
}

/**
 * The background is drawn before the padding, so the 14dp vertical padding falls inside the
 * rounded card. The ColumnScope receiver stacks the rows inside the card.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GooseCardBackground, RoundedCornerShape(16.dp))
            .padding(vertical = 14.dp),
    ) {
        content()
    }
}

/**
 * clickable comes before padding, so the whole padded row is the touch target, not just the icon
 * and text.
 */
@Composable
private fun SettingsActionRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each icon is centred in a fixed 28dp box, so every title starts at the same x position
        // even if icons differ in shape. The title doubles as the icon's accessibility
        // description.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = title, tint = GooseWhite, modifier = Modifier.size(23.dp))
        }
        Text(title, color = GooseWhite, fontSize = 16.sp, modifier = Modifier.padding(start = 18.dp))
    }
}

/**
 * Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel. Only the
 * confirm button reaches onConfirm.
 */
@Composable
private fun ConfirmLocalDatabaseClearDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Очистить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = { Text("Очистить локальную БД") },
        text = { Text("Все локальные чаты, сообщения и созданные вами группы будут удалены. Для восстановления иконка и никнейм будут перезаписаны максимально возможными значениями, которые есть в БД.") },
        containerColor = GooseCardBackground,
    )
}

/**
 * This works the same way as the clear-database dialog: only "Выйти" runs onConfirm, and every
 * other way out goes to onDismiss.
 */
@Composable
private fun ConfirmLogoutDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Выйти")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = { Text("Выйти из аккаунта") },
        text = {
            Text(
                "Ключ приватности начнет активно удаляться, а все локальные сообщения исчезнут. " +
                    "Вы сможете восстановить сообщения при повторном входе в аккаунт.",
            )
        },
        containerColor = GooseCardBackground,
    )
}

/**
 * There is no separate dismiss button here: the single "Закрыть" button just calls onDismiss, and
 * each choice is sent through onSelect as soon as it is tapped.
 */
@Composable
private fun AutoDeleteDialog(
    selectedMonths: Int,
    state: String,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Срок удаления") },
        text = {
            Column {
                Text("Выберите срок без входа, после которого аккаунт удалится.", color = GooseWhite, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(14.dp))
                // Each option gets one button. If selectedMonths is not one of these values, no
                // option is highlighted and none is labelled as selected.
                AUTO_DELETE_OPTIONS.forEach { months ->
                    TextButton(onClick = { onSelect(months) }) {
                        Text(
                            autoDeleteOptionLabel(months, selectedMonths),
                            color = if (months == selectedMonths) GooseAccent else GooseWhite,
                        )
                    }
                }
                // "error" and "connection_error" show the same failure message, and "saving" shows
                // a progress line. Any other state, including an empty one, shows nothing.
                when (state) {
                    "error", "connection_error" -> Text("Не удалось сохранить настройку", color = Color(0xFFFF8A80), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    "saving" -> Text("Сохраняем...", color = GooseSecondaryText, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
        containerColor = GooseCardBackground,
    )
}

/**
 * Builds the label from a fixed set of Russian word forms, one per listed month value. For
 * example, months 3 with selectedMonths 3 gives "3 месяца • выбрано", and months 6 with
 * selectedMonths 3 gives "6 месяцев".
 */
private fun autoDeleteOptionLabel(months: Int, selectedMonths: Int): String {
    val label = when (months) {
        1 -> "1 месяц"
        3 -> "3 месяца"
        6 -> "6 месяцев"
        // Any other value falls to the generic form, so 24 gives "24 месяцев".
        12 -> "12 месяцев"
        else -> "$months месяцев"
    }
    return if (months == selectedMonths) "$label • выбрано" else label
}
