package com.zenronex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Liest das gewählte Bild, speichert es als Profilbild und zeigt es sofort. */
internal suspend fun savePickedAvatar(
    repo: ChatRepository,
    context: Context,
    uri: Uri,
    profileAvatar: MutableState<String?>,
) {
    // Reading and encoding the image run on the IO dispatcher.
    val b64 = withContext(Dispatchers.IO) { encodeAvatar(context, uri) }
    // On null nothing is stored and the displayed avatar stays unchanged.
    b64?.let { repo.setProfileAvatar(it); profileAvatar.value = it }
}
