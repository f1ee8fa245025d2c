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
  /**
   * Each nested object holds one screen's lambdas, so a name like backIcon can repeat across
   * screens without clashing.
   */
  object ChatScreenKt {
    val errorSnackbar: @Composable (SnackbarData) -> Unit
      /**
       * Pinning the JVM getter name means renaming the Kotlin property leaves the name Java
       * callers see unchanged. Each pinned name must stay unique within its object.
       */
      @JvmName("getLambda\$754052456\$app")
      get() = errorSnackbarLambda
    /**
     * Created once when the object initializes and captures nothing, so every caller gets the same
     * lambda instance on every recomposition.
     */
    private val errorSnackbarLambda: @Composable (SnackbarData) -> Unit = { snackbarData ->
      Snackbar(
        snackbarData = snackbarData,
        shape = RoundedCornerShape(10.dp),
        containerColor = GooseCardBackground,
        contentColor = ErrorColor
      )
    }

    val newMessagesIcon: @Composable () -> Unit
      @JvmName("getLambda\$_1930830061\$app")
      get() = newMessagesIconLambda
    private val newMessagesIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Новые сообщения",
        tint = Color.Black
      )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these text lambdas
     * can be passed directly as button content.
     */
    val declineButtonText: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$84634898\$app")
      get() = declineButtonTextLambda
    private val declineButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(
        text = "Отклонить",
        color = GooseSecondaryText
      )
    }

    val acceptButtonText: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$1541881417\$app")
      get() = acceptButtonTextLambda
    private val acceptButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(
        text = "Принять",
        color = GooseAccent
      )
    }

    val openButtonText: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$1684920343\$app")
      get() = openButtonTextLambda
    private val openButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(
        text = "Открыть",
        color = GooseAccent
      )
    }

    val backIcon: @Composable () -> Unit
      @JvmName("getLambda\$208918050\$app")
      get() = backIconLambda
    private val backIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }

    /**
     * Same icon as backIcon but with its own content description, so screen readers announce
     * closing the viewer rather than going back.
     */
    val closeViewerIcon: @Composable () -> Unit
      @JvmName("getLambda\$446240413\$app")
      get() = closeViewerIconLambda
    private val closeViewerIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Закрыть просмотрщик",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }
  }
  object InviteScreenKt {
    val backIcon: @Composable () -> Unit
      @JvmName("getLambda\$661801024\$app")
      get() = backIconLambda
    private val backIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
      )
    }

    val copyCodeIcon: @Composable () -> Unit
      @JvmName("getLambda\$_1799459106\$app")
      get() = copyCodeIconLambda
    private val copyCodeIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "Скопировать код",
        tint = Color(0xFF6D7077)
      )
    }
  }
  object DevLogScreenKt {
    val backIcon: @Composable () -> Unit
      @JvmName("getLambda\$_1234043219\$app")
      get() = backIconLambda
    /**
     * Unlike the other back icons, this one has no size modifier, so it takes the default Icon
     * size instead of 30.dp.
     */
    private val backIconLambda: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад",
        tint = GooseWhite
      )
    }

    val clearButtonText: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$_2021158164\$app")
      get() = clearButtonTextLambda
    private val clearButtonTextLambda: @Composable RowScope.() -> Unit = {
      Text(
        text = "Очистить",
        color = GooseAccent,
        fontSize = 13.sp
      )
    }
  }
}
