/*
 * Lets the user type a query and lists the matching messages the caller passes in. The query lives
 * only in this screen, while results and searchState come from outside and change only through the
 * callbacks. Each change of the text hands the query and both callbacks to searchWithDelay, and
 * tapping a row passes that result to onResultClick.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.MessageSearchResult
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/** Search in the text messages kept on this phone; a result opens its chat at the message. */
@Composable
fun MessageSearchScreen(
    results: List<MessageSearchResult>,
    searchState: String,
    onBackClick: () -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onResultClick: (MessageSearchResult) -> Unit,
) {
    // Held with remember, not saved state, so the field starts empty each time the screen enters
    // composition.
    val query = remember { mutableStateOf("") }
    // The effect is keyed on the text, so each keystroke cancels the previous run and starts a new
    // one with the latest query. It also runs once for the initial empty text.
    LaunchedEffect(query.value) { searchWithDelay(query, onClearSearch, onSearch) }
    Column(Modifier.fillMaxSize().background(GooseBackground)) {
        GooseHeaderBar(
            title = "Поиск",
            leftContent = { IconButton(onClick = onBackClick, content = ComposableSingletonsMessageSearchScreenKt.backIcon) },
        )
        TextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            placeholder = ComposableSingletonsMessageSearchScreenKt.searchPlaceholder,
            leadingIcon = ComposableSingletonsMessageSearchScreenKt.searchIcon,
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    // Clearing sets the text to empty, which restarts the effect above like any
                    // other edit; the button is shown only while there is text.
                    IconButton(onClick = { query.value = "" }, content = ComposableSingletonsMessageSearchScreenKt.clearQueryIcon)
                }
            },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = GooseCardBackground,
                unfocusedContainerColor = GooseCardBackground,
                focusedTextColor = GooseWhite,
                unfocusedTextColor = GooseWhite,
            ),
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        )
        // Only the exact state "empty" gets this notice; any other value shows just the list.
        if (searchState == "empty") {
            Text("Ничего не найдено", color = GooseSecondaryText, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 24.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Message ids key the rows and must be unique within results.
            items(results, key = { it.messageId }) { result ->
                Column(
                    Modifier.fillMaxWidth().clickable { onResultClick(result) }.padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    Text(result.chatNickname, color = GooseWhite, fontSize = 15.sp)
                    // Own messages get a "Вы: " prefix, so "hi" sent by the user shows as "Вы:
                    // hi", cut to two lines.
                    Text(
                        (if (result.isMine) "Вы: " else "") + result.text,
                        color = GooseMutedText,
                        fontSize = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
