/*
 * Draws the root screen chrome: a header bar and a floating bottom tab bar over the screen
 * content. RootTabScaffold places the caller's content in a full-size Box and draws
 * GooseBottomTabBar over it at the bottom centre, so the content is not pushed up by the bar. The
 * tab bar builds one button per entry in GooseBottomTabs, marks a button selected when
 * currentRoute equals its route, and sends that route string to onTabClick when the button is
 * tapped. RootHeaderBar fills GooseHeaderBar's left slot with a spinner or the app image, and its
 * right slot with a search button.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.R
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseWhite

/**
 * The list order sets the left-to-right order of the buttons; a currentRoute that matches none of
 * these route strings leaves every tab unselected.
 */
val GooseBottomTabs = listOf(
    GooseBottomTab("chats", "Чаты", Icons.Filled.ChatBubbleOutline),
    GooseBottomTab("storage", "Диск", Icons.Filled.Folder),
    GooseBottomTab("settings", "Настройки", Icons.Filled.Settings),
    GooseBottomTab("profile", "Профиль", Icons.Filled.PersonOutline)
)

/**
 * For scale, the tab bar itself takes 60dp of height plus an 18dp bottom margin, 78dp in all,
 * before the navigation-bar inset is added.
 */
val GooseRootBottomPadding = 108.dp

@Composable
fun RootTabScaffold(
    currentRoute: String,
    onTabClick: (String) -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Box draws its children in order, so the tab bar comes after the content and sits on top of
    // it; the content extends under the bar.
    Box(modifier = Modifier.fillMaxSize()) {
        content()
        GooseBottomTabBar(
            currentRoute = currentRoute,
            onTabClick = onTabClick,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

@Composable
fun RootHeaderBar(
    nickname: String,
    isVerified: Boolean = false,
    showConnectionLoader: Boolean = false,
    onNicknameClick: (() -> Unit)? = null,
    onSearchClick: () -> Unit = {}
) {
    GooseHeaderBar(
        leftContent = {
            if (showConnectionLoader) {
                // While showConnectionLoader is true, the spinner takes the same left slot as the
                // image, replacing it.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = GooseWhite,
                    strokeWidth = 2.dp
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.goose_chat_icon_sm),
                    contentDescription = "Goose Chat",
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        },
        title = nickname,
        isVerified = isVerified,
        onTitleClick = onNicknameClick,
        rightContent = {
            IconButton(onClick = onSearchClick) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = "Найти",
                    tint = GooseWhite
                )
            }
        }
    )
}

@Composable
fun GooseBottomTabBar(
    currentRoute: String?,
    onTabClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The navigation-bar inset and the 18dp padding come before width, height and background, so
    // they act as an outer margin and the rounded background covers only the 334x60dp area. The
    // trailing 5dp padding is inside the background: 4 buttons × 81dp = 324dp, and 324 + 2 × 5 =
    // 334dp. Likewise 50 + 2 × 5 = 60dp, so the buttons fill the row exactly.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(bottom = 18.dp)
            .width(334.dp)
            .height(60.dp)
            .background(GooseCardBackground, RoundedCornerShape(16.dp))
            .padding(5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // currentRoute may be null here, and then no button is selected.
        GooseBottomTabs.forEach { tab ->
            GooseBottomTabButton(
                tab = tab,
                selected = currentRoute == tab.route,
                onClick = { onTabClick(tab.route) },
                modifier = Modifier
                    .width(81.dp)
                    .height(50.dp)
            )
        }
    }
}

@Composable
private fun GooseBottomTabButton(
    tab: GooseBottomTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val contentColor = if (selected) GooseAccent else GooseWhite
    val backgroundColor = if (selected) {
        Color(0xFF3B3B3D)
    } else {
        Color.Transparent
    }

    // Clipping comes before background and clickable, so both the highlight and the touch ripple
    // follow the 11dp rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(top = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = tab.icon,
                contentDescription = tab.label,
                modifier = Modifier.size(24.dp),
                tint = contentColor
            )
            // With one line and an ellipsis, a long label stays inside the 81dp button width
            // instead of wrapping.
            Text(
                text = tab.label,
                color = contentColor,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
