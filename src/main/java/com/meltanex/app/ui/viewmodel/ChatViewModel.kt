package com.meltanex.app.ui.viewmodel

/**
 * Preview text shown for a newly started secret chat.
 */
private const val SecretChatStartedPreview = "Секретный чат создан"

private const val SecretRequestChatPreview = "Запрос на секретный чат"
