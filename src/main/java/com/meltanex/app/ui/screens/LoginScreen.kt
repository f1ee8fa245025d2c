/*
 * Shows the login and registration screens through one shared form, where the two public entry
 * points only pick a mode and wire their callbacks into AuthScreen. The form keeps nickname,
 * password and invite code in local Compose state and sends them to ChatViewModel when the button
 * is pressed. Everything after that is driven by the string viewModel.authState: loading values
 * disable input and change the button label, success values save credentials through
 * SessionManager before navigating, and other values go through authErrorText to an optional error
 * line. An open keyboard adds a small animated upward offset to the card.
 */
package com.meltanex.app.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meltanex.app.R
import com.meltanex.app.data.local.SessionManager
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseWhite
import com.meltanex.app.ui.viewmodel.ChatViewModel

/**
 * Login entry point: the register link becomes the secondary action and login success becomes the
 * primary success callback.
 */
@Composable
fun LoginScreen(
    viewModel: ChatViewModel,
    sessionManager: SessionManager,
    onRegisterClick: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    AuthScreen(
        mode = AuthMode.Login,
        viewModel = viewModel,
        sessionManager = sessionManager,
        onPrimarySuccess = onLoginSuccess,
        onSecondaryActionClick = onRegisterClick
    )
}

/**
 * Mirror of LoginScreen in Register mode, so both screens share state handling, layout and error
 * mapping.
 */
@Composable
fun RegisterScreen(
    viewModel: ChatViewModel,
    sessionManager: SessionManager,
    onLoginClick: () -> Unit,
    onRegisterSuccess: () -> Unit
) {
    AuthScreen(
        mode = AuthMode.Register,
        viewModel = viewModel,
        sessionManager = sessionManager,
        onPrimarySuccess = onRegisterSuccess,
        onSecondaryActionClick = onLoginClick
    )
}

/**
 * Single form for both modes; mode picks the view-model call, whether the invite field shows,
 * which errors appear, the button label and the link text.
 */
@Composable
private fun AuthScreen(
    mode: AuthMode,
    viewModel: ChatViewModel,
    sessionManager: SessionManager,
    onPrimarySuccess: () -> Unit,
    onSecondaryActionClick: () -> Unit
) {
    // Held with plain remember, so typed values survive recomposition but start empty again
    // whenever this screen leaves composition, for example when the user switches between login
    // and register.
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    val density = LocalDensity.current
    // Keyboard inset in pixels; it is above zero only while the software keyboard takes space at
    // the bottom.
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Animates between -10.dp with the keyboard open and 0.dp with it closed; the negative y
    // offset lifts the content slightly beyond what imePadding alone gives.
    val imeLift by animateDpAsState(
        targetValue = if (imeBottom > 0) (-10).dp else 0.dp,
        label = "authImeLift"
    )

    val authState = viewModel.authState
    // True only for the two loading values; it disables both the button and the mode-switch link,
    // so a second request cannot start while one is pending.
    val isLoading = authState == "loading" || authState == "register_loading"

    // Keyed on authState, so the block runs once each time the state changes to a new value, not
    // on every recomposition.
    LaunchedEffect(authState) {
        if (authState == "success" || authState == "register_success") {
            // Stores the nickname the view model holds, not the typed field, together with the
            // locally typed password, so it must run while password is still in this screen's
            // state.
            sessionManager.saveAuth(viewModel.currentNickname, password)
            // Reset runs before navigation, so a success value does not stay in authState and fire
            // this effect again when an auth screen is composed later.
            viewModel.resetAuthState()
            onPrimarySuccess()
        }
    }

    // imePadding shrinks the area by the keyboard height, so the centered card stays above the
    // keyboard; the offset then adds the animated lift.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .offset(y = imeLift)
            .background(GooseBackground)
    ) {
        // The card takes 74% of the width; animateContentSize smooths height changes when the
        // invite field or an error line appears or disappears.
        Card(
            shape = RoundedCornerShape(34.dp),
            colors = CardDefaults.cardColors(containerColor = GooseCardBackground),
            modifier = Modifier
                .fillMaxWidth(0.74f)
                .animateContentSize()
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.goose_chat_icon_md),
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

                Spacer(modifier = Modifier.height(32.dp))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Every keystroke replaces the remembered nickname, which triggers
                    // recomposition of this form.
                    GooseTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        placeholder = "Твоё гусиное @имя"
                    )
                    GooseTextField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "Твой гусиный пароль",
                        isPassword = true
                    )

                    // The invite field is shown only for registration, but its remembered value is
                    // only ever sent by the Register branch of the button.
                    if (mode == AuthMode.Register) {
                        // Input is uppercased on every change, so typing "ab1" stores and shows
                        // "AB1".
                        GooseTextField(
                            value = inviteCode,
                            onValueChange = { inviteCode = it.uppercase() },
                            placeholder = "Инвайт-код"
                        )
                    }

                    // Renders nothing when the mapping returns null; for example "rate_limited"
                    // gives a message in Login mode but null, and so no line, in Register mode.
                    authErrorText(authState, mode)?.let { AuthError(it) }
                }

                Spacer(modifier = Modifier.height(28.dp))

                // Fields are sent exactly as typed with no local checks; length and format
                // problems are shown only if authState later takes values such as
                // "invalid_nickname_length".
                Button(
                    onClick = {
                        if (mode == AuthMode.Login) {
                            viewModel.connectAndAuth(nickname, password)
                        } else {
                            // Only this branch sends the invite code; login ignores it.
                            viewModel.register(nickname, password, inviteCode)
                        }
                    },
                    enabled = !isLoading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GooseAccent,
                        contentColor = GooseWhite
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                ) {
                    // The label follows authState, so it switches to the connecting text while a
                    // request is pending.
                    Text(
                        text = primaryButtonText(mode, authState),
                        fontSize = 16.sp
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // The link text is lowercase in Login mode and capitalized in Register mode.
                Text(
                    text = if (mode == AuthMode.Login) "или зарегистрироваться" else "Или войти",
                    modifier = Modifier.clickable(enabled = !isLoading) {
                        // Clearing the state first keeps an error from this mode, such as
                        // "connection_error" which both modes show, from appearing on the other
                        // screen.
                        viewModel.resetAuthState()
                        onSecondaryActionClick()
                    },
                    color = GooseAccent,
                    fontSize = 15.sp
                )
            }
        }
    }
}

/**
 * Shows one error line in a fixed light red, separate from the theme colors used elsewhere.
 */
@Composable
private fun AuthError(text: String) {
    Text(
        text = text,
        color = Color(0xFFFF8A80),
        fontSize = 13.sp
    )
}

/**
 * Single-line field with a custom rounded background; isPassword both masks the text and asks for
 * a password keyboard.
 */
@Composable
private fun GooseTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(
            color = GooseBackground,
            fontSize = 13.sp
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text
        ),
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(GooseBackground),
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(GooseFieldBackground)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder appears only while the field is empty and is drawn before
                // innerTextField, so the Box stacks the cursor and text over it.
                if (value.isEmpty()) {
                    // The placeholder uses 16.sp, larger than the 13.sp of typed text set in
                    // textStyle.
                    Text(
                        text = placeholder,
                        color = GooseMutedText,
                        fontSize = 16.sp
                    )
                }
                // Must be called inside the decoration box, or the editable text and cursor are
                // not drawn at all.
                innerTextField()
            }
        }
    )
}

// Maps an auth state to the error shown for the given mode, or null when none applies.
private fun authErrorText(authState: String, mode: AuthMode): String? =
    when (authState) {
        "invite_code_exhausted", "register_invite_code_exhausted" ->
            if (mode == AuthMode.Register) "У этого инвайт-кода закончились приглашения" else null
        "invite_code_expired", "register_invite_code_expired" ->
            if (mode == AuthMode.Register) "Срок действия инвайт-кода истёк" else null
        "invite_code_required", "register_invite_code_required" ->
            if (mode == AuthMode.Register) "Введите инвайт-код" else null
        "rate_limited" ->
            if (mode == AuthMode.Login) "Слишком много попыток входа. Подождите." else null
        "invalid_invite_code", "register_invalid_invite_code" ->
            if (mode == AuthMode.Register) "Инвайт-код недействителен" else null
        "exists", "register_exists" ->
            if (mode == AuthMode.Register) "Такой логин уже занят" else null
        "invalid_input" ->
            if (mode == AuthMode.Login) "Проверьте логин и пароль" else null
        "register_rate_limited" ->
            if (mode == AuthMode.Register) "Слишком много попыток регистрации. Подождите." else null
        "register_invalid_input" ->
            if (mode == AuthMode.Register) "Проверьте логин, пароль и инвайт-код" else null
        "invalid_password_length" ->
            "Пароль: минимум 8 символов, максимум 128"
        "invalid_nickname_format" ->
            "Логин: только латиница, цифры и _"
        "invalid_nickname_length" ->
            "Логин: от 3 до 16 символов"
        "connection_error" ->
            "Нет соединения с сервером"
        "invalid_credentials", "wrong_password", "not_found" ->
            if (mode == AuthMode.Login) "Неверный логин или пароль" else null
        else -> null
    }

/**
 * Picks the primary button label from the current mode and auth state.
 */
private fun primaryButtonText(mode: AuthMode, authState: String): String =
    when {
        // Checked before mode, so a pending request overrides the mode label; Register mode with
        // "register_loading" shows the connecting text, and so does plain "loading".
        authState == "loading" || authState == "register_loading" -> "Подключение..."
        // Reached only when not loading; any other mode falls through to the registration label.
        mode == AuthMode.Login -> "Вход"
        else -> "Регистрация"
    }
