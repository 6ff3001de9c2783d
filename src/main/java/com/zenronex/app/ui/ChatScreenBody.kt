/*
 * Lays out the normal chat view from the shared ChatScreenState. The top bar is built with the
 * state's fields and invoked at once. The message list is keyed by message id and highlights the
 * current search hit. Below it come the reply bar, a dismissable error line and a progress bar
 * while sending. The bottom slot shows the recording row, the voice preview or the input bar, in
 * that order of priority.
 */
package com.zenronex.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.components.EncryptionBadge
import com.zenronex.app.ui.theme.ZenronexTeal

/**
 * Die Chat-Ansicht: Kopf- oder Suchleiste, Nachrichtenliste (vorn zwei feste Zeilen: der
 * Verschlüsselungshinweis und die Frage nach dem Profilbild), Antwortleiste, Fehlerzeile und
 * unten Eingabe, laufende Aufnahme oder Aufnahme-Vorschau.
 */
@Composable
internal fun ChatScreenBody(
    s: ChatScreenState,
    listState: LazyListState,
    onBack: () -> Unit,
    callPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onMic: () -> Unit,
    attachMenuContent: @Composable ColumnScope.() -> Unit,
) {
    // imePadding on the whole column keeps the input bar above the keyboard and shrinks the
    // weighted list instead.
    Column(Modifier.fillMaxSize().imePadding()) {
        // A new top bar object is built on each composition and invoked immediately.
        ChatScreenTopBar(
            s.isGroup, onBack, s.context, s.repo, s.chatId, s.scope, callPerms, s.searchMode, s.searchQuery,
            s.searchHits, s.searchIndex, s.title, s.subtitle, s.muted, s.contactAvatar, s.showGroupInfo,
            s.showSafetyNumber, s.pendingCallVideo, s.headerMenu, s.confirmClear,
        )()
        val list = s.messages.value
        // There is a highlight only in search mode. getOrNull covers an index with no hit, so
        // index 0 with no hits gives null.
        val highlightId = if (s.searchMode.value) s.searchHits.value.getOrNull(s.searchIndex.intValue) else null
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The two fixed items always come first, so message i sits at index i + 2 of the list
            // state.
            item(key = "e2e") {
                Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                    EncryptionBadge("Ende-zu-Ende verschlüsselt")
                }
            }
            // The item always exists and is simply empty while the prompt is hidden, so the
            // message offset stays 2.
            item(key = "avatarShare") { if (s.showAvatarShare.value) AvatarSharePrompt(s) }
            // Keying by message id keeps each row's state attached to its message when messages
            // are inserted or removed.
            items(list.size, key = { list[it].id }) { i ->
                with(ChatMessageItemContent(list, s.isGroup, s.repo, highlightId, s.scope, s.chatId, s.messages,
                    s.viewerStart, s.contextTarget)) { invoke(i) }
            }
        }
        ChatReplyBar(s.repo, s.replyTo)
        // The error shows while it is non-blank; a tap sets it to "" and hides it.
        if (s.error.value.isNotBlank()) {
            Text(
                s.error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().clickable { s.error.value = "" }.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        if (s.sending.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = ZenronexTeal)
        val rec = s.recorded.value
        // A running recording takes the slot before a finished preview, and a preview takes it
        // before the input bar.
        when {
            s.recording.value -> VoiceRecordingRow(s.livePeaks.value, s.recSeconds.intValue, s::discardRecording, s::stopRecording)
            rec != null -> VoicePreviewRow(rec, s::discardPreview, s::sendRecording)
            else -> ChatInputBar(s.draft, s.attachMenu, attachMenuContent, s::sendText, onMic)
        }
    }
}
