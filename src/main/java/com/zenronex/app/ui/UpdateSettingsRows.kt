/*
 * Two settings rows: a radio choice for a channel and a numbered rollback step with a button. Each
 * row makes its whole width the tap target. The inner control is either display only or a second
 * route to the same callback. The caller passes in the selection and enabled state, so neither row
 * keeps state of its own.
 */
package com.zenronex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenronex.app.ui.theme.ZenronexBorder
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** Eine Kanal-Auswahl (Radio-Zeile); die ganze Zeile ist antippbar. */
@Composable
internal fun ChannelOption(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // selectable on the Row with Role.RadioButton makes the whole row one radio for taps and
    // accessibility. The caller must flip selected in onClick, since nothing here does.
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick = null gives the RadioButton no click handling of its own, so a tap on the
        // circle goes to the row and the row is announced once.
        RadioButton(
            selected = selected, onClick = null,
            colors = RadioButtonDefaults.colors(selectedColor = ZenronexTeal, unselectedColor = ZenronexTextMuted)
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Ein nummerierter Rollback-Schritt: Nummer, Titel und Erklärung, rechts ein Knopf.
 * Zeile und Knopf lösen dieselbe Aktion aus; disabled lässt beide ruhen.
 */
@Composable
internal fun RollbackStep(step: Int, title: String, body: String, enabled: Boolean = true, action: () -> Unit) {
    // With enabled = false the row ignores taps. The button below gets the same flag, so a
    // disabled step cannot run action by either route.
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The number badge marks a disabled step by switching from teal to the border colour.
        Box(
            Modifier.size(26.dp).background(if (enabled) ZenronexTeal else ZenronexBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text("$step", color = ZenronexSurface, style = MaterialTheme.typography.labelLarge)
        }
        // weight(1f) gives the text all the width left after the badge and the button, which keeps
        // the button at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Text(body, color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(enabled = enabled, onClick = action, shape = MaterialTheme.shapes.medium) { Text("Los") }
    }
}
