/*
 * Supplies fixed Compose fragments (Russian labels and Material icons tinted with theme colors)
 * for the chats screen's dialogs, buttons and icon buttons. Each value is a lambda that takes no
 * parameters and captures no state, so one instance can be reused across recompositions. Lambdas
 * with a RowScope receiver fit slots typed RowScope.() -> Unit, such as Material3 button content.
 * The others fit plain composable slots such as titles, body text and icons.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoDelete
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/** Static composable lambdas of the chats screen, kept as singletons so they are not recreated. */
object ComposableSingletonsChatsScreenKt {
    /**
     * The RowScope receiver lets this lambda be passed directly where a button expects RowScope
     * content.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit =
        { Text("Закрыть", color = GooseWhite) }

    /**
     * At 14.sp this warning text is set smaller than the 16.sp label in addUserButtonText.
     */
    internal val clearLocalDatabaseText: @Composable () -> Unit = {
        Text("Все локальные чаты и сообщения на этом телефоне будут удалены", color = GooseWhite, fontSize = 14.sp)
    }

    internal val clearLocalDatabaseTitle: @Composable () -> Unit =
        { Text("Очистить локальную БД", color = GooseWhite) }

    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        { Text("Отмена", color = GooseWhite) }

    internal val deleteAllMessagesButtonText: @Composable RowScope.() -> Unit =
        { Text("Удалить все сообщения", color = GooseWhite) }

    /**
     * This has the same content as closeButtonText but is a separate val, so editing one leaves
     * the other unchanged.
     */
    internal val closeChatActionsButtonText: @Composable RowScope.() -> Unit =
        { Text("Закрыть", color = GooseWhite) }

    /**
     * The contentDescription string is what accessibility services announce for this icon. Every
     * icon here sets one and is tinted GooseWhite.
     */
    internal val clearLocalDatabaseIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Delete, "Очистить локальную базу", tint = GooseWhite) }

    internal val inviteIcon: @Composable () -> Unit =
        { Icon(Icons.Default.PersonAddAlt1, "Приглашение", tint = GooseWhite) }

    /**
     * This label is written as escape sequences rather than plain text. It sets no color, so Text
     * takes the content color provided by the enclosing slot. It is also the only label that sets
     * an explicit 16.sp size.
     */
    internal val addUserButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "\u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0433\u0443\u0441\u044f", fontSize = 16.sp) }

    internal val searchIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Search, contentDescription = "Поиск", tint = GooseWhite) }

    internal val profileIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Person, contentDescription = "Профиль", tint = GooseWhite) }

    internal val logoutIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Выйти", tint = GooseWhite)
        }

    /**
     * Yes is drawn in GooseAccent and no in GooseSecondaryText, so the two choices of a
     * confirmation look different.
     */
    internal val yesButtonText: @Composable RowScope.() -> Unit =
        { Text("Да", color = GooseAccent) }

    internal val noButtonText: @Composable RowScope.() -> Unit =
        { Text("Нет", color = GooseSecondaryText) }

    internal val autoDeleteTitle: @Composable () -> Unit =
        { Text("Автоудаление аккаунта", color = GooseWhite) }

    internal val devLogIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Description, contentDescription = "Devlog", tint = GooseWhite) }

    /**
     * The chat-level actions use GooseAccent, while close and cancel labels use GooseWhite.
     */
    internal val deleteChatButtonText: @Composable RowScope.() -> Unit =
        { Text("Удалить чат", color = GooseAccent) }

    internal val clearChatButtonText: @Composable RowScope.() -> Unit =
        { Text("Очистить", color = GooseAccent) }

    internal val autoDeleteIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.AutoDelete, contentDescription = "Авто удаление через", tint = GooseWhite)
        }

    internal val closeIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = GooseWhite) }

    internal val addUserIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Add, contentDescription = "Добавить гуся", tint = GooseWhite) }

    /**
     * The named arguments are given in a different order than in the other icons, which Kotlin
     * allows without changing the call.
     */
    internal val storageIcon: @Composable () -> Unit =
        { Icon(tint = GooseWhite, imageVector = Icons.Default.Folder, contentDescription = "Хранилище") }
}
