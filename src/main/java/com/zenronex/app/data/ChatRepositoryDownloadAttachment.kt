/*
 * Downloads an attachment blob with the stored auth token, decrypts it with the Base64 key and
 * saves it, then stores the local path on the row and notifies the chat.
 */
package com.zenronex.app.data

import android.util.Base64
import com.zenronex.app.crypto.MediaCrypto

/** Lädt einen fremden Anhang nach, entschlüsselt ihn und hinterlegt ihn lokal. */
internal fun ChatRepository.downloadAttachment(keyB64: String, blobId: String, rowId: Long, chatId: String) {
    // Any failure along the way is silently dropped, so the row keeps no local path and no change
    // is signalled.
    runCatching {
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        val cipher = ZenronexApi.downloadBlob(RegistrationStore.authToken(context), blobId)
        saveMedia(blobId, MediaCrypto.decrypt(cipher, key))
    }.onSuccess { localPath ->
        setLocalPath(rowId, localPath)
        notifyChange(chatId)
    }
}
