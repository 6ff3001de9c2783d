package com.zenronex.app.ui

import android.content.Context

/** Installed version name of the app, as shown in Settings. */
internal fun appVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
