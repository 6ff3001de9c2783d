/*
 * Maps each update channel to its ID, display label and manifest file name.
 */
package com.zenronex.app.data

/**
 * Update-Kanäle. Jeder Kanal hat eine eigene Manifest-Datei.
 */
enum class ReleaseChannel(val id: String, val label: String, val manifest: String) {
    STABLE("stable", "Stabil", "version.json"),
    ALPHA("alpha", "Alpha", "version-alpha.json");

    companion object {
        /**
         * Unknown or null IDs fall back to STABLE; for example, "beta" yields STABLE.
         */
        fun fromId(id: String?): ReleaseChannel =
            entries.firstOrNull { it.id == id } ?: STABLE
    }
}
