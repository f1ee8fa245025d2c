package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.ui.theme.GooseWhite

// Label shown inside the search button.
internal val searchButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0418\u0441\u043a\u0430\u0442\u044c", fontSize = 16.sp)
}

// Back arrow icon used by the top bar navigation button.
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "\u041d\u0430\u0437\u0430\u0434",
        modifier = Modifier.size(30.dp),
        tint = GooseWhite
    )
}
