/*
 * Shows the reset-crop label as 12 sp text in a row, with the Chinese or English wording chosen
 * through state.t.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class PhotoEditorResetLabel(private val state: PriveViaState) {
    @Composable
    operator fun RowScope.invoke() {
        Text(state.t("重置裁切", "Reset Crop"), fontSize = 12.sp)
    }
}
