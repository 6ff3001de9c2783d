/*
 * Builds the scrollable Settings page from a header row with a back control, a stack of titled
 * cards and a version footer. The class has no logic of its own. Every state holder and launcher
 * comes in through the constructor and is passed straight to the section composables, so the
 * caller owns and remembers all of it. Several objects go to more than one section, notably the
 * coroutine scope and the backup launcher, message and pending key, which the Backup and Version
 * cards share. The page is drawn by calling the instance with the scaffold's inner padding.
 */
package com.zenronex.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.UpdateInfo
import com.zenronex.app.ui.components.LockGlyph
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary
import kotlinx.coroutines.CoroutineScope

/** Body of the Settings page, shown inside the SettingsScreen scaffold. */
internal class SettingsScreenContent(
    private val onBack: () -> Unit,
    private val pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val name: MutableState<String>,
    private val myUserId: String,
    private val profileAvatar: MutableState<String?>,
    private val savedName: MutableState<String>,
    private val scope: CoroutineScope,
    private val repo: ChatRepository,
    private val context: Context,
    private val copied: MutableState<Boolean>,
    private val role: MutableState<String?>,
    private val claimKeyInput: MutableState<String>,
    private val adminBusy: MutableState<Boolean>,
    private val adminError: MutableState<String?>,
    private val lastInvite: MutableState<String?>,
    private val showRoleManagement: MutableState<Boolean>,
    private val batteryExempt: MutableState<Boolean>,
    private val lockEnabled: MutableState<Boolean>,
    private val lockError: MutableState<String?>,
    private val fingerprint: MutableState<String>,
    private val createBackupDoc: ManagedActivityResultLauncher<String, Uri?>,
    private val backupMsg: MutableState<String?>,
    private val pendingBackupKey: MutableState<ByteArray?>,
    private val backupBusy: MutableState<Boolean>,
    private val updateInfo: MutableState<UpdateInfo?>,
    private val updateDownloading: MutableState<Boolean>,
    private val updateError: MutableState<String?>,
    private val updateProgress: MutableState<Float?>,
    private val downgradeInfo: MutableState<UpdateInfo?>,
    private val rollbackBusy: MutableState<Boolean>,
    private val rollbackProgress: MutableState<Float?>,
    private val rollbackMsg: MutableState<String?>,
) {
    // Making the instance invocable lets the scaffold call it like a composable lambda with its
    // inner padding. All data lives in the MutableState objects passed in, so a fresh instance per
    // composition keeps nothing of its own. Recomposition follows the reads of those states inside
    // the sections.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied before fillMaxSize, so the page fills only the area
        // inside the bars. Because verticalScroll wraps everything, the header scrolls away with
        // the cards rather than staying pinned at the top.
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 40 dp box gives the small back glyph a larger touch target. A tap only calls
                // onBack and changes no state here.
                Box(
                    Modifier.size(40.dp).clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("‹", color = ZenronexTextSecondary, fontSize = 28.sp)
                }
                // Page title, shown beside the back control in the theme's onBackground colour.
                Text(
                    "Einstellungen",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            // Cards are laid out top to bottom in the order of the calls below, 16 dp apart, so
            // moving a call moves that card on the page.
            Column(
                Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsCard("Profil") {
                    // This card gets the name, saved name and avatar states together with the
                    // repository and scope. The copied flag goes to this card only.
                    ProfileSettings(
                        pickAvatar, name, myUserId, profileAvatar,
                        savedName, scope, repo, context, copied
                    )()
                }
                SettingsCard("Einladungen") {
                    // The same scope given to the profile card is passed here as well, so work
                    // started from either card runs in the caller's scope.
                    SettingsScreenInviteContent(
                        scope, context, role, claimKeyInput, adminBusy,
                        adminError, lastInvite, showRoleManagement
                    )
                }
                SettingsCard("Benachrichtigungen") {
                    // Uses the surrounding column's scope
                    this@Column.SettingsBatteryExemptRow(context, batteryExempt)
                }
                SettingsCard("Sperre") {
                    // lockEnabled and lockError are handed to this card alone; no other section
                    // reads them.
                    SettingsAppLockRow(context, lockEnabled, lockError)
                }
                SettingsCard("Sicherheit") {
                    SecuritySettings(fingerprint)
                }
                SettingsCard("Darstellung") {
                    AppearanceSettings(context)
                }
                SettingsCard("Backup") {
                    // The backup launcher, message and pending key passed here are the same
                    // objects handed to the Version & Updates card. A value either card writes to
                    // them therefore shows up in the other.
                    BackupSection(
                        createBackupDoc, backupMsg, pendingBackupKey,
                        backupBusy
                    )
                }
                // Besides its own update and rollback states, this card gets the shared backup
                // launcher and backup state again.
                SettingsCard("Version & Updates") {
                    // Uses the surrounding column's scope
                    SettingsScreenUpdateContent(
                        context, updateInfo, scope, updateDownloading,
                        updateError, updateProgress, downgradeInfo,
                        createBackupDoc, backupMsg, pendingBackupKey,
                        rollbackBusy, rollbackProgress, rollbackMsg
                    ).run { this@Column.Content() }
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LockGlyph(size = 11.dp, color = ZenronexTextMuted)
                    Spacer(Modifier.width(6.dp))
                    // appVersion(context) is called again each time this text recomposes, and its
                    // result is placed into the footer string.
                    Text(
                        "Wspr ${appVersion(context)} — Ende-zu-Ende verschlüsselt, self-hosted",
                        color = ZenronexTextMuted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Leaves 12 dp below the footer, so the last line does not sit against the bottom
                // edge when scrolled to the end.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
