/*
 * Builds the app's Material theme from one of two token sets, chosen by ThemeSettings.dark. It
 * also provides those tokens through LocalZenronexTokens, for colours the Material scheme has no
 * slot for.
 */
package com.zenronex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zenronex.app.data.ThemeSettings

/** The nine colours that light and dark differ in (see Color.kt). */
data class ZenronexColorTokens(
    val canvas: Color,
    val background: Color,
    val surface: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val teal: Color,
    val tealSoft: Color,
)

/** Light or dark by the saved preference; a switch in settings recolours the app at once. */
@Composable
fun ZenronexTheme(content: @Composable () -> Unit) {
    /**
     * load must run before dark is read below, because both the tokens and the scheme depend on
     * it. It runs on every composition of the theme.
     */
    ThemeSettings.load(LocalContext.current)
    val tokens = if (ThemeSettings.dark) DarkZenronexTokens else LightZenronexTokens
    val scheme = if (ThemeSettings.dark) darkColorScheme() else lightColorScheme()
    /**
     * Starts from the stock light or dark scheme and overrides only these slots, so other Material
     * colours keep their defaults. error is ZenronexDanger in both modes.
     */
    val colors = scheme.copy(
        primary = tokens.teal,
        onPrimary = tokens.surface,
        primaryContainer = tokens.tealSoft,
        onPrimaryContainer = tokens.teal,
        background = tokens.background,
        onBackground = tokens.textPrimary,
        surface = tokens.surface,
        onSurface = tokens.textPrimary,
        surfaceVariant = tokens.canvas,
        onSurfaceVariant = tokens.textSecondary,
        outline = tokens.border,
        error = ZenronexDanger,
    )
    CompositionLocalProvider(LocalZenronexTokens provides tokens) {
        MaterialTheme(colorScheme = colors, shapes = ZenronexShapes, content = content)
    }
}
