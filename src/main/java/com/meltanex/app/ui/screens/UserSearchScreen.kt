/*
 * Renders a search screen for accounts and channels: a header, a text field, a search button and a
 * lazy list of results. The typed query lives only in local state and reaches the caller through
 * onSearchClick when the button is pressed. The caller owns results and searchState and passes
 * them back in, so the screen itself performs no search. When the result list is empty, a status
 * row chosen from searchState explains why, and each result row reports its nickname through
 * onUserClick.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltanex.app.data.model.UserSearchResult
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/**
 * Holds no search data of its own: the list is redrawn from whatever results and searchState the
 * caller supplies next.
 */
@Composable
fun UserSearchScreen(
    nickname: String,
    results: List<UserSearchResult>,
    searchState: String,
    onBackClick: () -> Unit = {},
    onSearchClick: (String) -> Unit = {},
    onUserClick: (String) -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    // The query survives recomposition through remember but is lost when the screen leaves
    // composition, because it is not kept with rememberSaveable.
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, so onScreenOpen runs once when the screen enters composition and not on later
    // recompositions; leaving and re-entering composition runs it again.
    LaunchedEffect(Unit) {
        onScreenOpen()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchHeader(nickname = nickname, onBackClick = onBackClick)

        SearchInput(
            value = query,
            onValueChange = { query = it }
        )

        // The query is passed exactly as typed, with no trimming or empty check, so pressing the
        // button on an empty field still calls onSearchClick with an empty string.
        Button(
            onClick = { onSearchClick(query) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GooseAccent,
                contentColor = GooseWhite
            )
        ) {
            Text(text = "Найти")
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 18.dp, bottom = 12.dp)
        ) {
            // The status row appears only when there are no results and the state is not "idle".
            // For example, no results with "loading" shows the loading row, while three results
            // with "loading" show only the three rows.
            if (results.isEmpty() && searchState != "idle") {
                item {
                    SearchStateRow(state = searchState)
                }
            }
            // Nicknames serve as item keys, and LazyColumn requires keys to be unique, so two
            // results with the same nickname in one list make it throw.
            items(results, key = { it.nickname }) { result ->
                SearchUserRow(user = result, onClick = { onUserClick(result.nickname) })
            }
        }
    }
}

@Composable
private fun SearchStateRow(state: String) {
    // Any unrecognised state maps to an empty string, which the next check turns into no row at
    // all, so on screen it looks the same as "idle".
    val text = when (state) {
        "loading" -> "Ищем пользователей..."
        "rate_limited" -> "Слишком много поисковых запросов. Подождите."
        "connection_error" -> "Нет соединения с сервером"
        "empty" -> "Ничего не найдено"
        else -> ""
    }
    if (text.isEmpty()) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = GooseSecondaryText,
            fontSize = 15.sp
        )
    }
}

@Composable
private fun SearchHeader(
    nickname: String,
    onBackClick: () -> Unit
) {
    // The header gets a fixed title and fills only its left slot, with an icon button that uses
    // backIcon as its content and calls onBackClick.
    GooseHeaderBar(
        title = "Поиск гусей",
        leftContent = {
            IconButton(onClick = onBackClick, content = backIcon)
        }
    )
}

@Composable
private fun SearchInput(
    value: String,
    onValueChange: (String) -> Unit
) {
    // Text and cursor are drawn in the screen background colour on top of the field colour, so
    // typed text stands out against the field fill rather than the page.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .height(36.dp),
        textStyle = TextStyle(
            color = GooseBackground,
            fontSize = 16.sp
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        cursorBrush = SolidColor(GooseBackground),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(GooseFieldBackground, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder and the inner text field share the Box at CenterStart, so the
                // hint sits where typing begins and disappears with the first character.
                if (value.isEmpty()) {
                    Text(
                        text = "@user или &channel",
                        color = GooseMutedText,
                        fontSize = 16.sp
                    )
                }
                innerTextField()
            }
        }
    )
}

@Composable
fun SearchUserRow(
    user: UserSearchResult,
    onClick: () -> Unit
) {
    // Modifier order matters here. Clickable comes before the outer padding, so the tap area
    // includes the 12 by 8 dp margin around the card. The card background is drawn inside that
    // margin, and the second padding insets the content within the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .background(GooseCardBackground, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(GooseBackground, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A single isChannel flag picks the icon, its description and its tint together, so
            // channels and accounts differ in all three.
            Icon(
                imageVector = if (user.isChannel) Icons.Default.Campaign else Icons.Default.Person,
                contentDescription = if (user.isChannel) "Канал" else "Аккаунт",
                modifier = Modifier.size(22.dp),
                tint = if (user.isChannel) GooseAccent else GooseWhite
            )
        }

        // weight(1f) lets the text column take the remaining width, which pushes the trailing
        // label to the right edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = user.nickname,
                    color = GooseWhite,
                    fontSize = 15.sp
                )
                if (user.isVerified) {
                    Icon(
                        imageVector = Icons.Default.Verified,
                        contentDescription = "Verified",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(16.dp),
                        tint = GooseAccent
                    )
                }
            }
            // A blank subtitle is skipped rather than leaving an empty line, and a long one is cut
            // off after two lines.
            if (user.subtitle.isNotBlank()) {
                Text(
                    text = user.subtitle,
                    color = GooseSecondaryText,
                    fontSize = 13.sp,
                    maxLines = 2
                )
            }
            // isOfficial only changes this label for channels and is ignored for a result that is
            // not a channel.
            if (user.isChannel) {
                Text(
                    text = if (user.isOfficial) "Официальный канал" else "Публичный канал",
                    color = GooseMutedText,
                    fontSize = 12.sp
                )
            }
        }

        // The trailing label has no click handler of its own, so a tap on it triggers the row's
        // onClick like a tap anywhere else in the row.
        Box(
            modifier = Modifier.padding(start = 12.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            Text(
                text = "Добавить",
                color = GooseAccent,
                fontSize = 14.sp
            )
        }
    }
}
