/*
 * Holds a fixed light and a fixed dark color set and exposes them through a composition local.
 * Each getter below reads whichever set an enclosing provider supplies, so the same call gives
 * light or dark colors depending on where it is composed.
 */
package com.zenronex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Stays the same in both themes because it is a plain value, not a token read.
 */
val ZenronexDanger = Color(0xFFD9463C)

val LightZenronexTokens = ZenronexColorTokens(
    canvas = Color(0xFFEEF0EF),
    background = Color(0xFFF8F8F7),
    surface = Color(0xFFFFFFFF),
    border = Color(0xFFE4E4E1),
    textPrimary = Color(0xFF14161A),
    textSecondary = Color(0xFF6B6F76),
    textMuted = Color(0xFF9A9DA3),
    teal = Color(0xFF0E7C86),
    tealSoft = Color(0xFFE6F4F3),
)

/**
 * Text secondary and muted match the light set, so only the other tokens differ between themes.
 */
val DarkZenronexTokens = ZenronexColorTokens(
    canvas = Color(0xFF0B0D0F),
    background = Color(0xFF101214),
    surface = Color(0xFF1A1D21),
    border = Color(0xFF2A2D31),
    textPrimary = Color(0xFFF2F3F4),
    textSecondary = Color(0xFF6B6F76),
    textMuted = Color(0xFF9A9DA3),
    teal = Color(0xFF35C5CF),
    tealSoft = Color(0xFF16302F),
)

/**
 * With no provider above it, this falls back to the light set. Being static, supplying a new value
 * recomposes the whole subtree under the provider, not just the readers.
 */
val LocalZenronexTokens: ProvidableCompositionLocal<ZenronexColorTokens> = staticCompositionLocalOf { LightZenronexTokens }

val ZenronexTeal: Color
    @Composable get() = LocalZenronexTokens.current.teal

val ZenronexCanvas: Color
    @Composable get() = LocalZenronexTokens.current.canvas

val ZenronexBackground: Color
    @Composable get() = LocalZenronexTokens.current.background

val ZenronexSurface: Color
    @Composable get() = LocalZenronexTokens.current.surface

val ZenronexBorder: Color
    @Composable get() = LocalZenronexTokens.current.border

val ZenronexTextPrimary: Color
    @Composable get() = LocalZenronexTokens.current.textPrimary

val ZenronexTextSecondary: Color
    @Composable get() = LocalZenronexTokens.current.textSecondary

val ZenronexTextMuted: Color
    @Composable get() = LocalZenronexTokens.current.textMuted

val ZenronexTealSoft: Color
    @Composable get() = LocalZenronexTokens.current.tealSoft
