package com.zenronex.app.crypto

import android.util.Base64

/** Base64 helpers without line wrapping. */
fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * Throws IllegalArgumentException on malformed input; pairs with b64() above.
 */
fun String.b64decode(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
