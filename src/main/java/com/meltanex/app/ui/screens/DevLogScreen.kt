/*
 * Draws the developer log from a list the caller supplies, and keeps no state of its own: both
 * header buttons only call the given callbacks. Below the header comes either an empty-log notice
 * or one row per entry. Each row has a time-and-source line above the message.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import com.meltanex.app.ui.viewmodel.DevLogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The developer log: what the app recorded, newest last, and a button that empties it. */
@Composable
fun DevLogScreen(entries: List<DevLogEntry>, onBackClick: () -> Unit, onClearClick: () -> Unit) {
    Column(Modifier.fillMaxSize().background(GooseBackground)) {
        GooseHeaderBar(
            title = "Devlog",
            leftContent = { IconButton(onClick = onBackClick, content = ComposableSingletonsShared.DevLogScreenKt.backIcon) },
            rightContent = { TextButton(onClick = onClearClick, content = ComposableSingletonsShared.DevLogScreenKt.clearButtonText) },
        )
        // The notice is shown in addition to the list, which is simply empty in that case.
        if (entries.isEmpty()) {
            Text("Журнал пуст", color = GooseSecondaryText, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Entry ids serve as LazyColumn keys, which must be unique, so two entries with the
            // same id would throw.
            items(entries, key = { it.id }) { entry ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // Date takes epoch milliseconds. The line shows 24-hour time in the device
                    // locale, two spaces, then the source; the date itself is not shown.
                    Text(
                        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(entry.timestamp)) + "  " + entry.source,
                        color = GooseAccent,
                        fontSize = 12.sp,
                    )
                    Text(entry.message, color = GooseWhite, fontSize = 13.sp)
                }
            }
        }
    }
}
