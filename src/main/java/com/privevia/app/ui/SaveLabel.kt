/*
 * Shows save text inside a row in the default color, passing the Chinese and English wording to
 * state.t.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SaveLabel(private val state: PriveViaState) {
    @Composable
    fun RowScope.Label() {
        Text(state.t("保存", "Save"))
    }
}
