package com.zenronex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenronex.app.crypto.ZenronexProtocolStore
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** Shows the fingerprint of the own identity key; empty while it is still being read. */
@Composable
internal fun SecuritySettings(fingerprint: MutableState<String>) {
    Text("Dein Schlüssel-Fingerabdruck", color = ZenronexTextMuted, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(4.dp))
    Text(
        fingerprint.value.ifEmpty { "…" },
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "Öffentlicher Teil deines Identitätsschlüssels. Der private Schlüssel verlässt nie dein " +
            "Gerät. Die Sicherheitsnummer eines Chats prüfst du im Chat über die Info-Ansicht.",
        color = ZenronexTextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Hex of the own public identity key in groups of four; blocking, call it off the main thread. */
internal fun ownKeyFingerprint(context: Context): String =
    ZenronexProtocolStore(context).identityKeyPair.publicKey.publicKey.publicKeyBytes
        .joinToString("") { "%02x".format(it) }
        .chunked(4).joinToString(" ")
