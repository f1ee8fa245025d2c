/*
 * Shows a startup card while it decides whether to send the user to the chats or to the login
 * screen. If a session is stored, it restores that session through the view model with the saved
 * credentials. On failure it clears the stored session and the view model's state, then asks for
 * login. Without a session it checks the server and moves to login once the connection state reads
 * "connected". A one-second countdown restarts the connection check after a drop or an error, and
 * splashStatusText turns the auth state, the connection state and the countdown into the card's
 * message.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.R
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseWhite
import com.meltanex.app.ui.viewmodel.ChatViewModel
import kotlinx.coroutines.delay

/**
 * Seconds the countdown starts from before a new connection check. The counter is reset to this
 * value on every disconnect, error or loading state.
 */
private const val RECONNECT_DELAY_SECONDS = 20

@Composable
fun SplashScreen(
    viewModel: ChatViewModel,
    sessionManager: SessionManager,
    onAuthorized: () -> Unit,
    onRequireLogin: () -> Unit
) {
    // This is read on every recomposition. The effects below are keyed on it, so they restart only
    // when its value changes.
    val isLoggedIn = sessionManager.isLoggedIn()
    // remember keeps the counter across recompositions. The countdown effect decrements it, and
    // the status text displays it.
    var reconnectInSeconds by remember { mutableIntStateOf(RECONNECT_DELAY_SECONDS) }

    // Авто-вход или проверка связи с сервером.
    // Если сохранённые логин и пароль подходят — открываем чаты, если нет — очищаем сессию.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            // A missing nickname or password is passed on as an empty string; the restore attempt
            // is still made.
            val ok = viewModel.restoreSession(
                sessionManager.nickname ?: "",
                sessionManager.password ?: ""
            )
            if (ok) onAuthorized()
            else {
                // Both the saved session and the view model's state are cleared, so the rejected
                // credentials are not reported as a live session afterwards.
                sessionManager.clear()
                viewModel.logout()
                onRequireLogin()
            }
        } else {
            viewModel.checkConnection()
        }
    }

    // This effect is also keyed on connectionState, so it runs again on every state change.
    // Without a session, reaching "connected" sends the user to login.
    LaunchedEffect(isLoggedIn, viewModel.connectionState) {
        if (!isLoggedIn && viewModel.connectionState == "connected") {
            onRequireLogin()
        }
    }

    // Обратный отсчёт до повторной проверки соединения после обрыва или ошибки
    LaunchedEffect(isLoggedIn, viewModel.connectionState) {
        // With a stored session, the restore effect handles navigation, so no countdown runs.
        if (isLoggedIn) return@LaunchedEffect

        // For example, "connection_error" sets the counter to 20 and falls through to the
        // countdown. "loading" only resets the counter to 20, so a later failure shows a full
        // count. "connected" and any other state stop the effect here.
        when (viewModel.connectionState) {
            "disconnected", "connection_error" -> reconnectInSeconds = RECONNECT_DELAY_SECONDS
            "loading" -> {
                reconnectInSeconds = RECONNECT_DELAY_SECONDS
                return@LaunchedEffect
            }
            else -> return@LaunchedEffect
        }

        // A change in connectionState during the count cancels this loop at delay, and the new run
        // resets the counter. Otherwise, after 20 one-second ticks the counter reaches 0. Each
        // decrement updates Compose state, so the on-screen number changes every second.
        while (reconnectInSeconds > 0) {
            delay(1_000)
            reconnectInSeconds--
        }
        // If this check leaves connectionState unchanged, the effect does not run again, because
        // its keys are the same.
        viewModel.checkConnection()
    }

    // Центральная карточка со статусом соединения и иконкой приложения
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground),
        contentAlignment = Alignment.Center
    ) {
        // The card is 74% of the available width and a fixed 260 dp high.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.74f)
                .height(260.dp),
            shape = RoundedCornerShape(34.dp),
            colors = CardDefaults.cardColors(containerColor = GooseCardBackground)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 18.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.goose_chat_icon_md),
                    contentDescription = "Goose Chat",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(102.dp)
                        .clip(RoundedCornerShape(20.dp))
                )
                Text(
                    text = "GOOSE CHAT",
                    color = GooseWhite,
                    fontSize = 16.sp
                )
                // The weighted spacer gives the remaining card height to the status box, and
                // fillMaxHeight centres the text within that space.
                Spacer(modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = splashStatusText(
                            isLoggedIn = isLoggedIn,
                            connectionState = viewModel.connectionState,
                            authState = viewModel.authState,
                            reconnectInSeconds = reconnectInSeconds
                        ),
                        color = GooseWhite,
                        fontSize = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * The branch order sets the priority. Auth errors and registration states override any connection
 * message, and "loading" auth counts only when a session exists. Unknown states fall back to
 * "Соединение...". For example, authState "not_found" with connectionState "disconnected" shows
 * "Пользователь не найден", with no countdown.
 */
private fun splashStatusText(
    isLoggedIn: Boolean,
    connectionState: String,
    authState: String,
    reconnectInSeconds: Int
): String {
    return when {
        authState == "invalid_nickname_length" -> "Логин должен быть длиной от 3 до 16 символов"
        authState == "invalid_nickname_format" -> "Логин: только латиница, цифры и _"
        authState == "invalid_password_length" -> "Пароль должен быть длиной от 8 до 128 символов"
        authState == "wrong_password" || authState == "invalid_credentials" -> "Неверный логин или пароль"
        authState == "not_found" -> "Пользователь не найден"
        authState == "rate_limited" || authState == "register_rate_limited" -> "Слишком много попыток. Подождите."
        authState == "invalid_input" -> "Введите ник и пароль"
        authState == "register_exists" -> "Такой логин уже занят"
        authState == "register_success" -> "Аккаунт создан"
        authState == "register_loading" -> "Создаём аккаунт..."
        authState == "loading" && isLoggedIn -> "Восстанавливаем сессию..."
        connectionState == "loading" -> "Соединение..."
        // The current countdown value is inserted into the text, so the message changes each
        // second while the loop runs.
        connectionState == "connection_error" ->
            "Нет соединения с сервером\nПовторная попытка через $reconnectInSeconds сек"
        connectionState == "disconnected" ->
            "Соединение потеряно\nПовторная попытка через $reconnectInSeconds сек"
        connectionState == "connected" && isLoggedIn -> "Открываем чаты..."
        connectionState == "connected" -> "Сервер доступен"
        else -> "Соединение..."
    }
}
