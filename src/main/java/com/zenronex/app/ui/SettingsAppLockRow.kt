/*
 * Renders a settings row with a label, a hint and a switch that turns the app lock on or off, plus
 * an error line below it while one is set. Turning the lock on is accepted only when
 * deviceCanAuthenticate reports a secure lock screen; turning it off is always accepted. The
 * caller owns both MutableState values, so the switch position and error text are shared with the
 * surrounding screen. Each accepted change is also handed to LockSettings.setEnabled.
 */
package com.zenronex.app.ui

import android.app.KeyguardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenronex.app.data.LockSettings
import com.zenronex.app.ui.theme.ZenronexSurface
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextSecondary

@Composable
internal fun SettingsAppLockRow(
    context: Context,
    lockEnabled: MutableState<Boolean>,
    lockError: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text column all remaining width, pushing the switch to the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text("App-Sperre", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(2.dp))
            Text(
                "Beim Öffnen Biometrie oder Geräte-PIN verlangen",
                color = ZenronexTextSecondary, style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = lockEnabled.value,
            onCheckedChange = { on ->
                if (!on || deviceCanAuthenticate(context)) {
                    // Clearing first removes a message left by an earlier refused enable once a
                    // change goes through.
                    lockError.value = null
                    lockEnabled.value = on
                    LockSettings.setEnabled(context, on)
                } else {
                    // lockEnabled is not written here, so the switch keeps showing off while the
                    // message explains why.
                    lockError.value =
                        "Kein Geräteschutz eingerichtet — lege zuerst eine PIN/Biometrie in den Android-Einstellungen an."
                }
            },
            colors = SwitchDefaults.colors(checkedThumbColor = ZenronexSurface, checkedTrackColor = ZenronexTeal),
        )
    }
    // Shown only while non-null; it stays until the next accepted toggle clears it.
    lockError.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/** True when the device has a PIN, pattern, password or biometric lock to unlock the app with. */
internal fun deviceCanAuthenticate(context: Context): Boolean =
    context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
