/*
 * Holds reusable composable lambdas for a channel screen: back-arrow icons, status rows for the
 * post list, and button and label texts. Lambdas with a LazyItemScope receiver fit lazy list item
 * content, and those with a RowScope receiver fit button content slots. Each is a top-level value,
 * so every caller shares one instance.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseWhite

/**
 * Size and tint are fixed here, and contentDescription gives accessibility services a spoken label
 * for the icon.
 */
val channelBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite,
    )
}

/**
 * The status items differ only in the message they pass to ChannelStateRow.
 */
val olderPostsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Подгружаем старые посты...")
}

val latestPostsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Загружаем последние посты...")
}

val noPostsItem: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("В канале пока нет постов")
}

val postsErrorItem: @Composable LazyItemScope.() -> Unit = {
    ChannelStateRow("Не удалось загрузить посты")
}

/**
 * The RowScope receiver lets this be passed as button content, and the accent color is set here.
 */
val loadOlderPostsButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить старые посты", color = GooseAccent)
}

/**
 * Same icon, size and tint as channelBackIcon, but a separate value, so editing one leaves the other
 * unchanged.
 */
val channelProfileBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite,
    )
}

/**
 * No color is passed, so Text falls back to its default color.
 */
val channelReportBackButtonText: @Composable RowScope.() -> Unit = {
    Text("Назад")
}

/**
 * This lambda has no receiver scope, so it fits slots typed as a plain composable lambda.
 */
val channelReportDescriptionLabel: @Composable () -> Unit = {
    Text("Описание")
}
