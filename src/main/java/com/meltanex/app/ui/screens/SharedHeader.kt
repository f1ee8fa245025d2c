package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseTopBar
import com.meltanex.app.ui.theme.GooseWhite

// Reserved width for each side slot. Both sides are the same width so
// the title's geometric center lines up with the bar's geometric
// center regardless of how much content is in either slot.
private val HeaderSideWidth = 88.dp

/**
 * Centered-title header bar with optional left + right slots.
 *
 * Layout: [leftSlot][spacer][title-centered][spacer][rightSlot]
 *
 * Both side slots are reserved at [HeaderSideWidth]. The title block is
 * padded horizontally by the side-slot width and centered in the bar, so
 * its geometric center coincides with the bar's geometric center
 * regardless of what's in the side slots.
 *
 * Defaults render as an empty slot — pass a composable to override.
 */
@Composable
fun GooseHeaderBar(
    title: String,
    subtitle: String? = null,
    isVerified: Boolean = false,
    /**
     * If non-null, the title block is wrapped in a clickable so the
     * center region responds to taps.
     */
    onTitleClick: (() -> Unit)? = null,
    leftContent: @Composable () -> Unit = {},
    rightContent: @Composable () -> Unit = {}
) {
    // The 8dp padding applies to both layers, so the side slots start 8dp in from the bar's edges.
    // Drawing order puts the slot row above the title.
    Box(
        Modifier
            .fillMaxWidth()
            .background(GooseTopBar)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Title block is kept clear of the two side slots by horizontal
        // padding and centered by the enclosing Box.
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp + HeaderSideWidth)
                .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Width example: on a 360dp bar the content area is 344dp. Subtracting 2 × (8 + 88)
            // leaves the title block at most 152dp, and both lines ellipsize within that.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        color = GooseWhite,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    if (isVerified) {
                        // The icon only appears when isVerified is set. Its description lets
                        // screen readers announce the verified state.
                        Icon(
                            Icons.Default.Verified,
                            contentDescription = "Verified",
                            modifier = Modifier.padding(start = 6.dp).size(16.dp),
                            tint = GooseAccent
                        )
                    }
                }
                // A null or blank subtitle adds no second line, so the title stays vertically
                // centered on its own.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        color = GooseAccent,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }

        // Side slots overlay the edges.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The slot is fixed at HeaderSideWidth no matter what its content needs, so the
            // title's inset stays correct.
            Box(
                Modifier.width(HeaderSideWidth),
                contentAlignment = Alignment.CenterStart
            ) { leftContent() }
            // This spacer takes all the leftover width, which pushes the right slot flush to the
            // end.
            Box(Modifier.weight(1f))
            Box(
                Modifier.width(HeaderSideWidth),
                contentAlignment = Alignment.CenterEnd
            ) { rightContent() }
        }
    }
}
