/*
 * Draws a Compose form for minting a single-use key: explanatory text, a label field, a mint
 * button and, once a key exists, the key with share and copy actions. All state lives in
 * MutableState holders the caller passes in, so this class reads and writes them directly and the
 * caller sees every change. Pressing the button sets mintBusy and then launches mintKey on the
 * given scope with those same holders. While mintBusy is true, the field and the button are
 * disabled. The key section shows only while mintedKey is non-null, and nothing here clears it.
 */
package com.zenronex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.AccountInfo
import com.zenronex.app.data.OwnerKeyInfo
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import com.zenronex.app.ui.theme.zenronexFieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mints a single-use key for one person from an optional label. A freshly
 * minted key is shown once, with actions to share it or copy it.
 */
class MintKeyContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val newKeyLabel: MutableState<String>,
    private val mintBusy: MutableState<Boolean>,
    private val mintedKey: MutableState<String?>,
    private val accounts: MutableState<List<AccountInfo>>,
    private val error: MutableState<String?>,
    private val keys: MutableState<List<OwnerKeyInfo>>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * MintKeyContent(...)().
     */
    @Composable
    operator fun invoke() {
        Text(
            "Erzeugt einen Einmal-Schlüssel für genau eine Person. Sie löst ihn unter " +
                "Einstellungen → Einladungen mit ihrem eigenen Konto ein — danach ist der " +
                "Schlüssel verbraucht und betrifft niemanden sonst.",
            color = ZenronexTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // Each keystroke writes straight into newKeyLabel, the same holder that mintKey receives,
        // so the label is read from state rather than passed as a value.
        OutlinedTextField(
            value = newKeyLabel.value,
            onValueChange = { newKeyLabel.value = it },
            label = keyLabelFieldLabel,
            singleLine = true,
            enabled = !mintBusy.value,
            colors = zenronexFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(10.dp))
        // mintBusy is set before launch rather than inside the coroutine, so the disabled state
        // takes effect at once. This class never resets it, so the button stays disabled until
        // something sets it back to false.
        Button(
            onClick = {
                mintBusy.value = true
                scope.launch {
                    // launch discards any return value, so whatever mintKey produces can reach the
                    // UI only through the state holders passed here.
                    mintKey(context, newKeyLabel, mintBusy, mintedKey, accounts, error, keys)
                }
            },
            enabled = !mintBusy.value,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = ZenronexTeal,
                contentColor = ZenronexSurface,
            ),
        ) { MintButtonLabel(mintBusy) }

        // When mintedKey is null, this whole block is skipped, spacers included, so the layout
        // ends at the button.
        mintedKey.value?.let { key ->
            Spacer(Modifier.height(12.dp))
            Text(
                "Neuer Schlüssel — einmalig sichtbar",
                color = ZenronexTextMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The monospaced font keeps each character of the key visually distinct for manual
            // copying.
            Text(
                key,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Builds a plain-text ACTION_SEND whose body places the key between two blank
                // lines, after a heading and before the redemption hint.
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT,
                            "Dein Wspr-Hauptadmin-Schlüssel:\n\n$key\n\n" +
                                "Unter Einstellungen → Einladungen einlösen.")
                    }
                    runCatching {
                        // runCatching swallows any failure here, such as ActivityNotFoundException
                        // when no app can receive the intent, so the tap then does nothing instead
                        // of crashing.
                        context.startActivity(Intent.createChooser(send, "Schlüssel teilen"))
                    }
                }, content = shareKeyButtonText)
                // The first argument of newPlainText is only the clip's description; the copied
                // text is the key alone.
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                        ClipData.newPlainText("Wspr-Hauptadmin-Schlüssel", key),
                    )
                }, content = copyKeyButtonText)
            }
        }
    }
}

/** Label of the key-label field. */
internal val keyLabelFieldLabel: @Composable () -> Unit = { Text("Label (optional)") }

/** Text of the share button under a minted key. */
internal val shareKeyButtonText: @Composable RowScope.() -> Unit = { Text("Teilen") }

/** Text of the copy button under a minted key. */
internal val copyKeyButtonText: @Composable RowScope.() -> Unit = { Text("Kopieren") }
