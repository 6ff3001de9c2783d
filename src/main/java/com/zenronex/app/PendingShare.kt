package com.zenronex.app

import android.net.Uri

/** Content received from the system Share sheet. */
class PendingShare(val uris: List<Uri>, val text: String?)
