/*
 * Hosts the Compose app. onCreate first ensures the message notification channel exists and reads
 * a notification navigation target from the launching intent. It then reuses the database retained
 * across a configuration change, or builds one with all migrations. The target is Compose state,
 * so a replacement from onNewIntent recomposes GooseApp. The callback clears the target only when
 * the handled event id matches it.
 */
package com.meltanex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.room.Room
import com.meltanex.app.data.local.AppDatabase
import com.meltanex.app.data.local.AppDatabaseMigrations
import com.meltanex.app.notifications.GooseNotificationManager
import com.meltanex.app.notifications.NotificationNavigationTarget
import com.meltanex.app.ui.theme.MeltaNexTheme

class MainActivity : ComponentActivity() {
    /**
     * Observable state, so both setting it from onNewIntent and clearing it from the callback
     * recompose the content.
     */
    private var notificationNavigationTarget by mutableStateOf<NotificationNavigationTarget?>(null)

    /** Handed on to the activity recreated after a configuration change: ChatViewModel keeps using it. */
    private lateinit var db: AppDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        GooseNotificationManager.ensureMessageChannel(applicationContext)
        notificationNavigationTarget = NotificationNavigationTarget.fromIntent(intent)
        @Suppress("DEPRECATION")
        db = lastCustomNonConfigurationInstance as AppDatabase? ?: Room.databaseBuilder(applicationContext, AppDatabase::class.java, "goose_db")
            .addMigrations(*AppDatabaseMigrations.ALL)
            .build()
        // Once the app has handled the notification's event, drop the pending target
        setContent { MeltaNexTheme { GooseApp(db, notificationNavigationTarget) { eventId -> notificationNavigationTarget?.takeIf { it.eventId == eventId }?.let { notificationNavigationTarget = null } } } }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any = db

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent, so later reads see this one rather than
        // the launching intent.
        setIntent(intent)
        notificationNavigationTarget = NotificationNavigationTarget.fromIntent(intent)
    }
}
