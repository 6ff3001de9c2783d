package com.zenronex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.ThemeSettings
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary

/** "Dunkles Design" switch; the whole row toggles, and the theme recolours at once. */
@Composable
internal fun AppearanceSettings(context: Context) {
    Row(
        Modifier.fillMaxWidth().toggleable(
            value = ThemeSettings.dark,
            role = Role.Switch,
            onValueChange = { ThemeSettings.set(context, it) },
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Dunkles Design", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(2.dp))
            Text("Helle oder dunkle Farben für die ganze App", color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = ThemeSettings.dark,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = ZenronexSurface, checkedTrackColor = ZenronexTeal),
        )
    }
}
