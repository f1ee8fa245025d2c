/*
 * Holds ready-made composable lambdas that screens pass as slot content: a snackbar, icons and
 * button labels. They are grouped into one nested object per screen. Each lambda is a val, so it
 * is built once when its object is first used and the same instance is reused on every
 * recomposition. None of them keeps state, so they can be read in any order.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

// Shared stateless composable lambdas used by the chat, invite and dev log screens. Not named
// ComposableSingletons: the Compose compiler emits ComposableSingletons$<file>Kt for those screens.
object ComposableSingletonsShared {
  object ChatScreenKt {
    /**
     * The caller, for example a SnackbarHost, supplies the SnackbarData. The lambda draws it with
     * ErrorColor text on the card background and 10dp corners.
     */
    val errorSnackbar: @Composable (SnackbarData) -> Unit = { snackbarData ->
      Snackbar(
        snackbarData = snackbarData,
        shape = RoundedCornerShape(10.dp),
        containerColor = GooseCardBackground,
        contentColor = ErrorColor
      )
    }

    val newMessagesIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Новые сообщения",
        tint = Color.Black
      )
    }

    /**
     * The RowScope receiver fits the content parameter of Material3 buttons, so these label
     * lambdas can be passed straight to a button.
     */
    val declineButtonText: @Composable RowScope.() -> Unit = {
      Text(
        text = "Отклонить",
        color = GooseSecondaryText
      )
    }

    val acceptButtonText: @Composable RowScope.() -> Unit = {
      Text(
        text = "Принять",
        color = GooseAccent
      )
    }

    val openButtonText: @Composable RowScope.() -> Unit = {
      Text(
        text = "Открыть",
        color = GooseAccent
      )
    }

    val backIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }

    /**
     * It draws the same icon as backIcon and differs only in its content description, so
     * accessibility services announce closing the viewer instead of going back.
     */
    val closeViewerIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Закрыть просмотрщик",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }
  }
  object InviteScreenKt {
    /**
     * It duplicates the chat screen's backIcon, so a change to one does not carry over to the
     * other.
     */
    val backIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }

    val copyCodeIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "Скопировать код",
        tint = Color(0xFF6D7077)
      )
    }
  }
  object DevLogScreenKt {
    /**
     * Unlike the other back icons it has no size modifier, so it uses Icon's default 24dp size
     * instead of 30dp.
     */
    val backIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = GooseWhite
      )
    }

    /**
     * Its 13sp font size makes this label smaller than the chat screen's button labels, which use
     * the default text size.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
      Text(
        text = "Очистить",
        color = GooseAccent,
        fontSize = 13.sp
      )
    }
  }
}
