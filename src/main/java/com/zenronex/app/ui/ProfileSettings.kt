/*
 * Renders the profile part of the settings screen as a composable block: an avatar picker, an
 * editable display name with a save button, the avatar status with a remove option, and the user's
 * ID with a copy button. The caller owns all state and passes it in as MutableState holders, so
 * edits made here survive recomposition and are visible to the caller. The name field updates name
 * on every keystroke. savedName changes only after the repository reports a successful save, and
 * the save button shows while the two differ. The picker launcher comes from outside, so the
 * callback that registered it handles the chosen image.
 */
package com.zenronex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.ui.components.Avatar
import com.zenronex.app.ui.theme.zenronexFieldColors
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ProfileSettings(
    private val pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val name: MutableState<String>,
    private val myUserId: String,
    private val profileAvatar: MutableState<String?>,
    private val savedName: MutableState<String>,
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val context: Context,
    private val copied: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
              Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.clickable {
                        // Limits the system photo picker to images, so a video cannot be chosen as
                        // an avatar.
                        pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                ) {
                    // A blank or whitespace-only name falls back to myUserId for the avatar's
                    // display name, so the avatar always has text to derive from.
                    Avatar(
                        displayName = name.value.ifBlank { myUserId },
                        avatarB64 = profileAvatar.value,
                        size = 46.dp
                    )
                }
                Spacer(Modifier.width(14.dp))
                val colors = zenronexFieldColors()
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Name") },
                singleLine = true,
                colors = colors
            )
            }
            // Compares the trimmed input with savedName, so padding alone does not count as a
            // change: with savedName "Ana", input "Ana " hides the button, while "Anna" shows it.
            if (name.value.trim() != savedName.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = {
                        scope.launch {
                            // The name is read and trimmed when the coroutine runs, not when the
                            // button was drawn. This way the value saved is the one savedName is
                            // set to.
                            val n = name.value.trim()
                            val ok = withContext(Dispatchers.IO) { repo.setProfileName(n) }
                            // If setProfileName returns false, savedName stays unchanged, so the
                            // button remains visible and the user can retry.
                            if (ok) savedName.value = n
                        }
                    }) { Text("Speichern") }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Wird verschl\u00fcsselt mitgesendet \u2014 Kontakte sehen deinen Namen statt " +
                    "der ID. Der Server sieht ihn nie.",
                color = ZenronexTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (profileAvatar.value != null) "Profilbild gesetzt" else "Kein Profilbild",
                    modifier = Modifier.weight(1f),
                    color = ZenronexTextMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Opens the same picker as tapping the avatar; the label reads "Ändern" when an
                // avatar exists and "Auswählen" when none does.
                TextButton(onClick = {
                    pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text(if (profileAvatar.value == null) "Ausw\u00e4hlen" else "\u00c4ndern") }
                if (profileAvatar.value != null) {
                    // Clears the avatar in the repository and in local state in one step, without
                    // a coroutine, so the avatar and the status text recompose straight to the
                    // empty state.
                    TextButton(onClick = {
                        repo.setProfileAvatar(null)
                        profileAvatar.value = null
                    }) { Text("Entfernen") }
                }
            }
            Text(
                "Ein Profilbild wird nur nach beidseitigem Nachrichtenaustausch und deiner " +
                    "Freigabe f\u00fcr einen Kontakt sichtbar (E2E, der Server sieht es nie).",
                color = ZenronexTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )

            SettingsDivider()

            Text("Deine User-ID", color = ZenronexTextMuted, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = myUserId,
            modifier = Modifier.weight(1f),
            color = ZenronexTeal,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace)
                )
                // Puts the raw ID on the clipboard with "Wspr-ID" as the clip label. It then sets
                // copied, which switches the button text to "Kopiert". This block never sets
                // copied back to false.
                TextButton(onClick = {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(ClipData.newPlainText("Wspr-ID", myUserId))
                    copied.value = true
                }) { Text(if (copied.value) "Kopiert" else "Kopieren") }
            }
    }
}
