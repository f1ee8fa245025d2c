/*
 * Builds and posts high-priority message notifications on one channel.
 * showIncomingMessageNotification checks permission, makes sure the channel exists, and attaches a
 * PendingIntent that reopens MainActivity carrying the navigation target. Notification IDs come
 * from the sender nickname's hash, so clearIncomingMessageNotification can cancel a notification
 * given the same nickname.
 */
package com.meltanex.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.meltanex.app.MainActivity
import com.meltanex.app.R

object GooseNotificationManager {
    private const val MESSAGE_CHANNEL_ID = "goose_messages"

    fun ensureMessageChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            MESSAGE_CHANNEL_ID,
            context.getString(R.string.notification_channel_messages_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_messages_description)
        }
        // Creating a channel whose ID already exists does not add a duplicate, so this can safely
        // run before every post.
        notificationManager.createNotificationChannel(channel)
    }

    fun showIncomingMessageNotification(
        context: Context,
        senderNickname: String,
        messageText: String,
        target: NotificationNavigationTarget? = null,
    ) {
        // Without permission the notification is silently skipped; no permission request is made
        // here.
        if (!canPostNotifications(context)) {
            return
        }

        ensureMessageChannel(context)

        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(ContextCompat.getColor(context, R.color.goose_accent))
            .setContentTitle(context.getString(R.string.notification_new_message_title, senderNickname))
            .setContentText(context.getString(R.string.notification_new_message_text, messageText))
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(createLaunchIntent(context, target))
            .build()

        // The ID is the nickname's hashCode, so a new message from the same sender replaces that
        // sender's earlier notification instead of stacking beside it.
        NotificationManagerCompat.from(context).notify(senderNickname.hashCode(), notification)
    }

    fun clearIncomingMessageNotification(context: Context, senderNickname: String) {
        // Only works when given exactly the nickname used when posting, since the ID is its
        // hashCode.
        NotificationManagerCompat.from(context).cancel(senderNickname.hashCode())
    }

    private fun createLaunchIntent(
        context: Context,
        target: NotificationNavigationTarget?,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the task,
            // delivering the intent to it rather than starting another instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            target?.putInto(this)
        }
        // The request code differs per type and value, so different chats keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when a target repeats. Without
        // a target, all such intents share code 0.
        return PendingIntent.getActivity(
            context,
            target?.requestCode ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun canPostNotifications(context: Context): Boolean {
        // Before Android 13 there is no runtime permission for posting notifications, so this is
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }
}
