/*
 * Builds the outlined text field colors from the theme tokens, so fields follow whichever token
 * set the surrounding composition provides.
 */
package com.zenronex.app.ui.theme

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Must be called during composition, because every token getter reads the composition local.
 * Containers are transparent so the field shows its parent's background. Error cursor and border
 * use the fixed danger color, and any color not passed here keeps the library default.
 */
@Composable
fun zenronexFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ZenronexTextPrimary,
    unfocusedTextColor = ZenronexTextPrimary,
    disabledTextColor = ZenronexTextMuted,
    errorTextColor = ZenronexTextPrimary,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    errorContainerColor = Color.Transparent,
    cursorColor = ZenronexTeal,
    errorCursorColor = ZenronexDanger,
    focusedBorderColor = ZenronexTeal,
    unfocusedBorderColor = ZenronexBorder,
    disabledBorderColor = ZenronexBorder,
    errorBorderColor = ZenronexDanger,
    focusedLabelColor = ZenronexTeal,
    unfocusedLabelColor = ZenronexTextSecondary,
    disabledLabelColor = ZenronexTextMuted,
    focusedPlaceholderColor = ZenronexTextMuted,
    unfocusedPlaceholderColor = ZenronexTextMuted,
    disabledPlaceholderColor = ZenronexTextMuted,
    focusedLeadingIconColor = ZenronexTextMuted,
    unfocusedLeadingIconColor = ZenronexTextMuted,
    focusedTrailingIconColor = ZenronexTextMuted,
    unfocusedTrailingIconColor = ZenronexTextMuted,
)
