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
     * Holds no state, so every screen shares one instance. Each text is fixed here, so changing
     * the wording means editing the val itself.
     */
    internal val lambda1601603811: @Composable RowScope.() -> Unit =
        { Text("Закрыть", color = GooseWhite) }

    internal val lambda1904151081: @Composable () -> Unit = {
        Text("Все локальные чаты и сообщения на этом телефоне будут удалены", color = GooseWhite, fontSize = 14.sp)
    }

    internal val lambda1759741386: @Composable () -> Unit =
        { Text("Очистить локальную БД", color = GooseWhite) }

    internal val lambda620145775: @Composable RowScope.() -> Unit =
        { Text("Отмена", color = GooseWhite) }

    internal val lambdaMinus1648721186: @Composable RowScope.() -> Unit =
        { Text("Удалить все сообщения", color = GooseWhite) }

    /**
     * This has the same content as lambda1601603811 but is a separate val, so editing one leaves
     * the other unchanged.
     */
    internal val lambdaMinus68576973: @Composable RowScope.() -> Unit =
        { Text("Закрыть", color = GooseWhite) }

    internal val lambda1019428899: @Composable () -> Unit =
        { Icon(Icons.Default.Delete, "Очистить локальную базу", tint = GooseWhite) }

    internal val lambdaMinus2086745823: @Composable () -> Unit =
        { Icon(Icons.Default.PersonAddAlt1, "Приглашение", tint = GooseWhite) }

    /**
     * No color is passed, so the text takes the content color of the slot it is placed in, unlike
     * the other texts, which fix GooseWhite or an accent.
     */
    internal val lambda2140842916: @Composable RowScope.() -> Unit =
        { Text(text = "\u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0433\u0443\u0441\u044f", fontSize = 16.sp) }

    internal val lambda49571099: @Composable () -> Unit =
        { Icon(Icons.Default.Search, contentDescription = "Поиск", tint = GooseWhite) }

    internal val lambdaMinus137506391: @Composable () -> Unit =
        { Icon(Icons.Default.Person, contentDescription = "Профиль", tint = GooseWhite) }

    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts.
     */
    internal val lambdaMinus169363675: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Выйти", tint = GooseWhite)
        }

    /**
     * The confirming answer uses GooseAccent and the declining one uses GooseSecondaryText, so the
     * two options look different.
     */
    internal val lambdaMinus545659819: @Composable RowScope.() -> Unit =
        { Text("Да", color = GooseAccent) }

    internal val lambdaMinus27614868: @Composable RowScope.() -> Unit =
        { Text("Нет", color = GooseSecondaryText) }

    internal val lambdaMinus637767732: @Composable () -> Unit =
        { Text("Автоудаление аккаунта", color = GooseWhite) }

    internal val lambdaMinus1012803900: @Composable () -> Unit =
        { Icon(Icons.Default.Description, contentDescription = "Devlog", tint = GooseWhite) }

    internal val lambda881659285: @Composable RowScope.() -> Unit =
        { Text("Удалить чат", color = GooseAccent) }

    internal val lambda331326385: @Composable RowScope.() -> Unit =
        { Text("Очистить", color = GooseAccent) }

    internal val lambdaMinus1722451036: @Composable () -> Unit =
        {
            Icon(Icons.Default.AutoDelete, contentDescription = "Авто удаление через", tint = GooseWhite)
        }

    /**
     * contentDescription is what accessibility services announce for an icon-only control.
     */
    internal val lambdaMinus385831019: @Composable () -> Unit =
        { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = GooseWhite) }

    internal val lambda655134112: @Composable () -> Unit =
        { Icon(Icons.Default.Add, contentDescription = "Добавить гуся", tint = GooseWhite) }

    internal val lambdaMinus533658462: @Composable () -> Unit =
        { Icon(tint = GooseWhite, imageVector = Icons.Default.Folder, contentDescription = "Хранилище") }
}
