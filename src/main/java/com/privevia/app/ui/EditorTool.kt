/*
 * Lists the editor's modes, each carrying a Chinese and an English display label.
 */
package com.privevia.app.ui

enum class EditorTool(val zh: String, val en: String) {
    View("浏览", "View"),
    Select("调整", "Adjust"),
    Crop("裁切", "Crop"),
    Draw("涂鸦", "Draw"),
    Text("文字", "Text"),
    Mosaic("马赛克", "Mosaic"),
    Arrow("箭头", "Arrow"),
    Circle("圈选", "Circle"),
}
