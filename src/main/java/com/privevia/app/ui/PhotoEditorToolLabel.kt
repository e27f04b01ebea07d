/*
 * Shows a tool's label as 12 sp text in a row, in Chinese or English through state.t. While Select
 * is the active tool, its button reads "Done" instead of the tool's own name.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class PhotoEditorToolLabel(
    private val tool: EditorTool,
    private val state: PriveViaState,
    private val activeTool: MutableState<EditorTool>,
) {
    @Composable
    operator fun RowScope.invoke() {
        val label = if (tool == EditorTool.Select && readActiveTool(activeTool) == EditorTool.Select) {
            state.t("完成调整", "Done")
        } else {
            state.t(tool.zh, tool.en)
        }
        Text(label, fontSize = 12.sp)
    }
}
