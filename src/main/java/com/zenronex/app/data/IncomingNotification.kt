package com.zenronex.app.data

/** Ein zu zeigendes Zenronex-Event als Notification. */
data class IncomingNotification(val chatId: String, val title: String, val preview: String)
