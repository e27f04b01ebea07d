/*
 * Keeps the Compose-observable UI state: the loaded data, the category tree's selection and
 * expansion, the language, dialogs, the multi-select sets and the last opened log or photo.
 * applyData takes in fresh data, keeps or replaces the selected node, and expands that node's
 * ancestors when nothing is expanded yet. The tree helpers walk data.nodes by parentId on every
 * call, so they always reflect the last applyData. Highlighting follows the multi-select sets
 * while that mode is on, and otherwise follows the last opened item for the same tab.
 */
package com.privevia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.LoadedData
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity

class PriveViaState {
    /**
     * Starts with empty lists, so the tree and selection helpers return empty results until the
     * first applyData.
     */
    var data by mutableStateOf(LoadedData(0, emptyList(), emptyList(), emptyList(), emptyList(), emptyList()))
    var selectedNodeId by mutableStateOf<Int?>(null)
    var expandedNodeIds by mutableStateOf<Set<Int>>(emptySet())
    var activeTab by mutableStateOf("category")
    var fieldConfigs by mutableStateOf<List<FieldConfigEntity>>(emptyList())
    var language by mutableStateOf("zh")
    var dialog by mutableStateOf<AppDialog?>(null)
    /**
     * A plain callback, not Compose state; selectNode invokes it on every call, including with
     * null when no nodes are left.
     */
    var onNodeSelected: ((Int?) -> Unit)? = null
    var selectedLogIds by mutableStateOf<Set<Int>>(emptySet())
    var selectedPhotoIds by mutableStateOf<Set<Int>>(emptySet())
    var multiSelectEnabled by mutableStateOf(false)
    var lastOpenedLogId by mutableStateOf<Int?>(null)
    var lastOpenedPhotoId by mutableStateOf<Int?>(null)
    var lastOpenedTab by mutableStateOf<String?>(null)
    var photoPreview by mutableStateOf<PhotoPreview?>(null)
    var photoEditor by mutableStateOf<PhotoRecordEntity?>(null)

    fun applyData(loaded: LoadedData) {
        data = loaded
        fieldConfigs = loaded.fieldConfigs
        val current = selectedNodeId
        // Keep the current selection while it still exists, otherwise fall back to the first node.
        val nextNodeId = current?.takeIf { currentId -> loaded.nodes.any { it.id == currentId } } ?: loaded.nodes.firstOrNull()?.id
        // The callback fires only when the id actually changes; if node 5 is selected and still
        // present, nothing is invoked.
        if (nextNodeId != selectedNodeId) selectNode(nextNodeId)
        // Ancestors are expanded only while the expanded set is empty, so expand and collapse
        // choices made by the user survive later reloads.
        if (nextNodeId != null && expandedNodeIds.isEmpty()) expandParents(nextNodeId)
    }

    fun selectNode(id: Int?) {
        selectedNodeId = id
        onNodeSelected?.invoke(id)
    }

    fun selectedNode(): CategoryNodeEntity? =
        selectedNodeId?.let { id -> data.nodes.firstOrNull { it.id == id } }

    /**
     * Walks parentId links upward and prepends each name, giving a root-first path such as "Home /
     * Kitchen"; a parent id with no matching node ends the walk.
     */
    fun nodePath(node: CategoryNodeEntity): String {
        val parts = ArrayDeque<String>()
        var current: CategoryNodeEntity? = node
        while (current != null) {
            parts.addFirst(current.name)
            current = current.parentId?.let { parentId -> data.nodes.firstOrNull { it.id == parentId } }
        }
        return parts.joinToString(" / ")
    }

    /**
     * Depth-first preorder where children appear only under expanded nodes, with siblings ordered
     * by sortOrder and then name; a node whose parentId matches no node is never reached.
     */
    fun flattenNodes(): List<FlatNode> {
        val result = mutableListOf<FlatNode>()
        fun visit(node: CategoryNodeEntity, depth: Int) {
            result += FlatNode(node, depth)
            if (node.id !in expandedNodeIds) return
            data.nodes.filter { it.parentId == node.id }.sortedWith(compareBy({ it.sortOrder }, { it.name })).forEach { visit(it, depth + 1) }
        }
        data.nodes.filter { it.parentId == null }.sortedWith(compareBy({ it.sortOrder }, { it.name })).forEach { visit(it, 0) }
        return result
    }

    fun expandParents(nodeId: Int) {
        var current = data.nodes.firstOrNull { it.id == nodeId }
        val next = expandedNodeIds.toMutableSet()
        // Adds every ancestor id but not nodeId itself, and assigns a new set so the state change
        // is observed.
        while (current?.parentId != null) {
            val parentId = current.parentId!!
            next += parentId
            current = data.nodes.firstOrNull { it.id == parentId }
        }
        expandedNodeIds = next
    }

    fun nodeAndDescendantIds(nodeId: Int): Set<Int> {
        val ids = mutableSetOf<Int>()
        fun collect(id: Int) {
            // add returns false for an id already collected, so repeated ids stop the recursion;
            // nodeId is included even if no node has it.
            if (!ids.add(id)) return
            data.nodes.filter { it.parentId == id }.forEach { collect(it.id) }
        }
        collect(nodeId)
        return ids
    }

    /**
     * Any language value other than "zh" yields the English text.
     */
    fun t(zh: String, en: String) = if (language == "zh") zh else en

    fun clearSelection(clearOpened: Boolean = false) {
        selectedLogIds = emptySet()
        selectedPhotoIds = emptySet()
        multiSelectEnabled = false
        if (clearOpened) {
            lastOpenedLogId = null
            lastOpenedPhotoId = null
            lastOpenedTab = null
        }
    }

    fun startMultiSelect(logId: Int? = null, photoId: Int? = null) {
        multiSelectEnabled = true
        selectedLogIds = if (logId == null) emptySet() else setOf(logId)
        selectedPhotoIds = if (photoId == null) emptySet() else setOf(photoId)
    }

    fun addLogSelection(logId: Int) {
        selectedLogIds = selectedLogIds + logId
        multiSelectEnabled = true
    }

    fun addPhotoSelection(photoId: Int) {
        selectedPhotoIds = selectedPhotoIds + photoId
        multiSelectEnabled = true
    }

    fun toggleLogSelection(logId: Int) {
        selectedLogIds = if (logId in selectedLogIds) selectedLogIds - logId else selectedLogIds + logId
        // Leaving the last selected item by toggling also leaves multi-select mode.
        if (selectedLogIds.isEmpty() && selectedPhotoIds.isEmpty()) multiSelectEnabled = false
    }

    fun togglePhotoSelection(photoId: Int) {
        selectedPhotoIds = if (photoId in selectedPhotoIds) selectedPhotoIds - photoId else selectedPhotoIds + photoId
        if (selectedLogIds.isEmpty() && selectedPhotoIds.isEmpty()) multiSelectEnabled = false
    }

    fun selectedLogs(): List<LogRecordEntity> = data.logs.filter { it.id in selectedLogIds }
    fun selectedPhotos(): List<PhotoRecordEntity> = data.photos.filter { it.id in selectedPhotoIds }
    fun selectedCount(): Int = selectedLogIds.size + selectedPhotoIds.size

    /**
     * Only one opened item is tracked, so opening a log clears the opened photo.
     */
    fun markLogOpened(logId: Int, tab: String) {
        lastOpenedLogId = logId
        lastOpenedPhotoId = null
        lastOpenedTab = tab
    }

    fun markPhotoOpened(photoId: Int, tab: String) {
        lastOpenedPhotoId = photoId
        lastOpenedLogId = null
        lastOpenedTab = tab
    }

    fun openPhotoPreview(photos: List<PhotoRecordEntity>, photoId: Int) {
        // Videos are dropped first, so the index refers to the filtered list: for [img1, vid2,
        // img3], opening img3 gives index 1. If photoId is a video or absent, no preview is set.
        val previewPhotos = photos.filterNot(PhotoRecordEntity::isVideoForPreview)
        val index = previewPhotos.indexOfFirst { it.id == photoId }
        if (index >= 0) photoPreview = PhotoPreview(previewPhotos, index)
    }

    fun isLogHighlighted(logId: Int, tab: String): Boolean =
        if (multiSelectEnabled) logId in selectedLogIds else lastOpenedTab == tab && lastOpenedLogId == logId

    fun isPhotoHighlighted(photoId: Int, tab: String): Boolean =
        if (multiSelectEnabled) photoId in selectedPhotoIds else lastOpenedTab == tab && lastOpenedPhotoId == photoId
}

/**
 * Counts as a video by mediaType or by any of the listed file extensions, both compared
 * case-insensitively.
 */
internal fun PhotoRecordEntity.isVideoForPreview() =
    mediaType.equals("VIDEO", ignoreCase = true) || fileName.endsWith(".mp4", true) || fileName.endsWith(".3gp", true) || fileName.endsWith(".mkv", true) || fileName.endsWith(".webm", true) || fileName.endsWith(".mov", true)
