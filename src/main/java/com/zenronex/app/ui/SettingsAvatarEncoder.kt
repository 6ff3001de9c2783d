package com.zenronex.app.ui

import android.content.Context
import android.net.Uri

/** Wandelt das gewählte Profilbild in den gespeicherten Base64-String um. */
internal fun encodeAvatar(context: Context, uri: Uri): String? {
    // A null result from avatarB64FromUri is passed on unchanged.
    return avatarB64FromUri(context, uri)
}
