/*
 * Builds ChatViewModel instances for ViewModelProvider, handing each one the AppDatabase and
 * Context held by this factory, since the view model's constructor needs arguments a default
 * factory cannot supply.
 */
package com.meltanex.app.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meltanex.app.data.local.AppDatabase

class ChatViewModelFactory(
    private val db: AppDatabase,
    private val appContext: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a requested supertype of ChatViewModel; any other class
        // throws.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(db, appContext) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
