package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.meltanex.app.ui.theme.GooseAccent

/**
 * Top-level constant that captures nothing, so one instance is reused on every recomposition and
 * its identity never changes.
 */
val `lambda-1`: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = androidx.compose.ui.Modifier.size(30.dp),
        tint = com.meltanex.app.ui.theme.GooseWhite,
    )
}

/**
 * The LazyItemScope receiver lets each of these serve directly as lazy-list item content, showing
 * fixed status text through ChannelStateRow.
 */
val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Подгружаем старые посты...")
}

val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Загружаем последние посты...")
}

val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("В канале пока нет постов")
}

val `lambda-5`: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Не удалось загрузить посты")
}

val `lambda-6`: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить старые посты", color = GooseAccent)
}

/**
 * Same icon, size and tint as lambda-1, but a separate value, so editing one leaves the other
 * unchanged.
 */
val `lambda-7`: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = androidx.compose.ui.Modifier.size(30.dp),
        tint = com.meltanex.app.ui.theme.GooseWhite,
    )
}

val `lambda-8`: @Composable RowScope.() -> Unit = {
    Text("Назад")
}

val `lambda-9`: @Composable () -> Unit = {
    Text("Описание")
}
