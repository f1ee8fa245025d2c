/*
 * Delegates to resolveOpenableMessageFileUri and returns its nullable Uri unchanged.
 */
package com.meltanex.app.ui.screens

import android.content.Context
import android.net.Uri

internal fun resolveLocalMessageFileUri(context: Context, normalizedLocalPath: String): Uri? {
    return resolveOpenableMessageFileUri(context, normalizedLocalPath)
}
