/*
 * Orders secret chat requests by createdAt, ascending; compareValues puts null first, and equal
 * times return zero.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatRequestInfo

import java.util.Comparator

internal class IncomingSecretRequestCreatedAtComparator : Comparator<SecretChatRequestInfo> {
    override fun compare(a: SecretChatRequestInfo, b: SecretChatRequestInfo): Int =
        compareValues(a.createdAt, b.createdAt)
}
