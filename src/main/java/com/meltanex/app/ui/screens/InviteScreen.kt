/*
 * Renders an invite screen: a header with the nickname, then a card holding the invite code, a
 * copy button, a sentence about remaining invites and an optional status line. The screen keeps no
 * state of its own. The caller supplies the code, counts and a state string, and hears back only
 * through onBackClick and onScreenOpen. InviteScreen derives its display text from those inputs,
 * and three private helpers turn the uses count and the state string into Russian text.
 */
package com.meltanex.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.R
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseWhite

@Composable
fun InviteScreen(
    nickname: String,
    inviteCode: String,
    inviteCodeUsesLeft: Int,
    inviteCodeMaxUses: Int,
    inviteInfoState: String,
    onBackClick: () -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    // Keyed on Unit, so onScreenOpen runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        onScreenOpen()
    }

    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // A non-blank code always wins, even while the state is "loading". Otherwise "loading" shows a
    // placeholder, and every other state shows the unavailable text. For example, an empty code
    // with "connection_error" shows "Код недоступен".
    val codeText = when {
        inviteCode.isNotBlank() -> inviteCode
        inviteInfoState == "loading" -> "Загрузка..."
        else -> "Код недоступен"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground)
    ) {
        GooseHeaderBar(
            title = nickname,
            leftContent = {
                IconButton(onClick = onBackClick) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Закрыть",
                        tint = GooseWhite
                    )
                }
            }
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(34.dp))
                    .background(GooseCardBackground)
                    .padding(horizontal = 28.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.goose_chat_icon_md),
                    contentDescription = "Goose Chat",
                    modifier = Modifier
                        .size(104.dp)
                        .clip(RoundedCornerShape(22.dp)),
                    contentScale = ContentScale.Crop
                )
                Text(
                    text = "GOOSE CHAT",
                    color = GooseWhite,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Text(
                    text = "Это твой код для приглашений",
                    color = GooseWhite,
                    fontSize = 19.sp,
                    lineHeight = 24.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 34.dp)
                )

                // The first padding comes before clip and background, so the 22dp gap sits outside
                // the rounded field. The second padding insets the text inside it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 22.dp)
                        .heightIn(min = 42.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(GooseFieldBackground)
                        .padding(start = 18.dp, end = 6.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // weight(1f) lets the code take all width left over after the button and the
                    // 8dp spacing, which keeps the copy button pinned to the row's end.
                    Text(
                        text = codeText,
                        color = Color(0xFF5A5A60),
                        fontSize = 22.sp,
                        letterSpacing = 0.8.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The early return means placeholder text is never copied and no toast
                    // appears. The clipboard gets inviteCode itself, not codeText.
                    IconButton(
                        onClick = {
                            if (inviteCode.isBlank()) return@IconButton
                            clipboardManager.setText(AnnotatedString(inviteCode))
                            Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ContentCopy,
                            contentDescription = "Скопировать",
                            tint = Color(0xFF153460)
                        )
                    }
                }

                // Shown in every state, so whatever count the caller passes appears even while the
                // code is loading or failed.
                Text(
                    text = inviteUsesText(inviteCodeUsesLeft),
                    color = GooseWhite,
                    fontSize = 18.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 18.dp)
                )

                // The line is added only when the helper returns non-null. Its colour is muted for
                // "loading" and a red tone for every other state that yields text.
                inviteInfoStatusText(inviteInfoState, inviteCode.isNotBlank())?.let { statusText ->
                    Text(
                        text = statusText,
                        color = if (inviteInfoState == "loading") GooseMutedText else Color(0xFFFF8A80),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Zero and negative counts both give the exhausted message. Positive counts go through
 * inviteUsesLabel, so 3 gives "С ним ты можешь позвать ещё 3 гусей".
 */
private fun inviteUsesText(usesLeft: Int): String {
    if (usesLeft <= 0) {
        return "Лимит приглашений исчерпан"
    }
    return "С ним ты можешь позвать ещё ${inviteUsesLabel(usesLeft)}"
}

/**
 * Picks the noun form from the last digits. The 11..14 check comes first, so 11 and 112 give
 * "гусей" rather than "гуся". Values ending in 1 otherwise, such as 1, 21 or 101, give "гуся", and
 * all others give "гусей".
 */
private fun inviteUsesLabel(value: Int): String {
    val mod100 = value % 100
    val mod10 = value % 10
    val word = when {
        mod100 in 11..14 -> "гусей"
        mod10 == 1 -> "гуся"
        else -> "гусей"
    }
    return "$value $word"
}

/**
 * Under "loading" no status appears once a code is present, because the code itself is already
 * shown. "unauthorized" and "error" share one message, and any unlisted state returns null, so no
 * status line is drawn.
 */
private fun inviteInfoStatusText(inviteInfoState: String, hasInviteCode: Boolean): String? {
    return when (inviteInfoState) {
        "loading" -> if (hasInviteCode) null else "Обновляем данные..."
        "unauthorized" -> "Не удалось загрузить инвайт-код"
        "error" -> "Не удалось загрузить инвайт-код"
        "connection_error" -> "Нет соединения с сервером"
        else -> null
    }
}
