/*
 * Lists every dialog the UI can show as a sealed set, so a when over an AppDialog value can be
 * exhaustive without an else branch. Dialogs with no data are singleton objects, and the rest
 * carry what they display.
 */
package com.privevia.app.ui

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity

sealed class AppDialog {
    object RecycleBin : AppDialog()
    object PrivacyPolicyDialog : AppDialog()
    object ApiSettingsDialog : AppDialog()
    object SyncDialog : AppDialog()
    /**
     * Because this holds a lambda, two instances are equal only when they share the same onSave
     * reference.
     */
    data class TextInput(val title: String, val label: String, val initial: String, val onSave: (String) -> Unit) : AppDialog()
    data class Message(val title: String, val message: String) : AppDialog()
    data class Confirm(val title: String, val message: String, val onConfirm: () -> Unit) : AppDialog()
    data class FieldConfigEditor(val configs: List<FieldConfigEntity>, val projectId: Int) : AppDialog()
    data class LogEditor(val log: LogRecordEntity) : AppDialog()
    data class PhotoRemark(val photo: PhotoRecordEntity) : AppDialog()
    data class NodeMenu(val node: CategoryNodeEntity) : AppDialog()
    data class SelectNodeParent(val node: CategoryNodeEntity, val nodes: List<CategoryNodeEntity>) : AppDialog()
}
