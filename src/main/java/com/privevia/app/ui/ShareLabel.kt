/*
 * Shows white share text inside a row, passing both the Chinese and the English wording to
 * state.t.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ShareLabel(private val state: PriveViaState) {
    @Composable
    fun RowScope.Label() {
        Text(state.t("分享", "Share"), color = Color.White)
    }
}
