/*
 * Sorts secret chat requests by createdAt, oldest first; null sorts before any value, and ties
 * compare equal.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatRequestInfo

import java.util.Comparator

internal class IncomingSecretRequestCreatedAtComparator2 : Comparator<SecretChatRequestInfo> {
    override fun compare(a: SecretChatRequestInfo, b: SecretChatRequestInfo): Int =
        compareValues(a.createdAt, b.createdAt)
}
