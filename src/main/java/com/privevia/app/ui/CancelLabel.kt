/*
 * Shows white cancel text inside a row, passing both the Chinese and the English wording to
 * state.t.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CancelLabel(private val state: PriveViaState) {
    @Composable
    fun RowScope.Label() {
        Text(state.t("取消", "Cancel"), color = Color.White)
    }
}
