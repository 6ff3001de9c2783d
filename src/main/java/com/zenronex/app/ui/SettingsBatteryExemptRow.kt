/*
 * Adds two rows to a settings column. One asks Android to exempt the app from battery
 * optimization, and the other opens the system notification settings for this app. The first row's
 * subtitle, trailing mark and color follow the caller-owned batteryExempt state, which this code
 * only reads, so the row updates only when the caller changes that state. Both launches swallow
 * any Throwable, so a tap does nothing if no matching settings screen exists.
 */
package com.zenronex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenronex.app.ui.theme.ZenronexTeal
import com.zenronex.app.ui.theme.ZenronexTextMuted

@Composable
internal fun ColumnScope.SettingsBatteryExemptRow(
    context: Context,
    batteryExempt: MutableState<Boolean>,
) {
    // Used only for the displayed text; onClick rereads batteryExempt.value at tap time.
    val exempt = batteryExempt.value
    SettingsRow(
        title = "Akku-Optimierung ausnehmen",
        subtitle = if (exempt) "Aktiv — Nachrichten kommen zuverlässig an"
        else "Empfohlen: sonst verzögert Android den Empfang im Standby",
        trailing = if (exempt) "✓" else "›",
        trailingColor = if (exempt) ZenronexTeal else ZenronexTextMuted,
        onClick = {
            // Android zeigt zum Freistellen selbst einen Dialog.
            // Nur solange noch nicht freigestellt.
            if (!batteryExempt.value) {
                try {
                    // The package URI names this app as the one to exempt.
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${context.packageName}"))
                    )
                } catch (_: Throwable) {
                }
            }
        },
    )
    SettingsDivider()
    // Direkter Weg zu den System-Einstellungen für Nachrichten-Töne, Vibration
    // und Darstellung.
    SettingsRow(
        title = "System-Benachrichtigungen",
        subtitle = "Ton, Vibration und Darstellung anpassen",
        trailing = "›",
        trailingColor = ZenronexTextMuted,
        onClick = {
            try {
                // EXTRA_APP_PACKAGE selects which app's notification page opens.
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            } catch (_: Throwable) {
            }
        },
    )
}
