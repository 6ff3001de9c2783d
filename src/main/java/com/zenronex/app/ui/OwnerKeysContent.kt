/*
 * Lists each key in keys as an OwnerKeyRow.
 */
package com.zenronex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenronex.app.data.OwnerKeyInfo

class OwnerKeysContent(
    private val keys: MutableState<List<OwnerKeyInfo>>,
) {
    @Composable
    operator fun invoke() {
        keys.value.forEachIndexed { index, key ->
            OwnerKeyRow(key)
            // Skipping the last index puts dividers only between rows: three keys give two
            // dividers.
            if (index != keys.value.lastIndex) RoleDivider()
        }
    }
}
