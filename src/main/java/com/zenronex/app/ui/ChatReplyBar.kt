package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenronex.app.R
import com.zenronex.app.data.ChatMessage
import com.zenronex.app.data.ChatRepository
import com.zenronex.app.data.ReplyRef
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** Reply reference for [m]; null for messages without a server id, which cannot be quoted. */
internal fun replyRefOf(repo: ChatRepository, m: ChatMessage): ReplyRef? =
    m.mid?.let { ReplyRef(it, m.senderId, repo.quotePreview(m)) }

/** Leiste über dem Eingabefeld: auf wen geantwortet wird; × verwirft die Antwort. */
@Composable
internal fun ChatReplyBar(repo: ChatRepository, replyTo: MutableState<ChatMessage?>) {
    val m = replyTo.value ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 6.dp)
            .background(ZenronexSurface, RoundedCornerShape(10.dp)).padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).height(32.dp).background(ZenronexTeal, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(
                if (m.mine) "Du" else repo.contactName(m.senderId),
                color = ZenronexTeal, style = MaterialTheme.typography.labelMedium,
            )
            Text(
                repo.quotePreview(m), color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        ChatIconButton(R.drawable.ic_close, "Antwort verwerfen", ZenronexTextSecondary) { replyTo.value = null }
    }
}
