/*
 * Builds the app's main Compose UI from PriveViaState and PriveViaActions: a header with a
 * language toggle, a scrolling menu, three tabs, an optional selection bar and the dialogs.
 * Composables write only UI fields on the state, such as dialog, activeTab, expansion and
 * selection; changes to records go through actions. state.dialog drives the dialogs: assigning it
 * shows the matching branch of AppDialogHost, and null closes it. Photo preview and editor have
 * their own state fields and are composed alongside. Each tab rebuilds its lists from state.data
 * on every composition, drops soft-deleted nodes and sorts by time.
 */
package com.privevia.app.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.DateRecord
import com.privevia.app.util.dayFormat
import com.privevia.app.util.logSummary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Result is nullable, so callers must handle a missing preview.
 */
private fun loadPreview(context: Context, filePath: String): ImageBitmap? =
    decodePreview(context, filePath)

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** The main screen: menu, tabs (category, date, exports) and every dialog the state opens. */
@Composable
fun PriveViaApp(state: PriveViaState, actions: PriveViaActions) {
    Surface(color = pageBg, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(state.t("现场照片日志", "Field Photo Log"), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The toggle flips between zh and en. Any value other than zh switches to zh, and
                // the button shows the name of the other language.
                TextButton(onClick = { state.language = if (state.language == "zh") "en" else "zh" }) {
                    Text(if (state.language == "zh") "English" else "中文", color = primary)
                }
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each menu entry either opens a dialog by assigning state.dialog or calls an
                // action directly, as Export ZIP does.
                MenuButton(state.t("局域网同步", "LAN Sync")) { state.dialog = AppDialog.SyncDialog }
                // The count in the label is recomputed from deletedPhotos on every composition.
                MenuButton(state.t("回收站", "Recycle Bin") + " (${state.data.deletedPhotos.size})") { state.dialog = AppDialog.RecycleBin }
                MenuButton(state.t("字段设置", "Fields")) {
                    // The editor gets a snapshot of the current configs and project id. Edits stay
                    // inside the dialog until Save.
                    state.dialog = AppDialog.FieldConfigEditor(state.fieldConfigs, state.data.projectId)
                }
                MenuButton(state.t("导出 ZIP", "Export ZIP")) { actions.exportZip() }
                MenuButton(state.t("接口设置", "API Settings")) { state.dialog = AppDialog.ApiSettingsDialog }
                MenuButton(state.t("隐私政策", "Privacy")) { state.dialog = AppDialog.PrivacyPolicyDialog }
                MenuButton(state.t("清空数据", "Clear Data")) {
                    // The clear action runs only after OK. SimpleDialog clears state.dialog first
                    // and then calls it.
                    state.dialog = AppDialog.Confirm(
                        state.t("清空数据", "Clear Data"),
                        state.t("将删除全部节点、日志、照片和导出文件，且无法恢复。", "All nodes, logs, photos and exports will be deleted for good."),
                    ) { actions.clearAllData() }
                }
            }
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tabs are keyed by string. An activeTab other than date or exports falls back to
                // the category tab in the when below.
                listOf("category" to state.t("分类", "Categories"), "date" to state.t("日期", "Dates"), "exports" to state.t("导出记录", "Exports"))
                    .forEach { (tab, label) ->
                        FilterChip(selected = state.activeTab == tab, onClick = { state.activeTab = tab }, label = { Text(label) })
                    }
            }
            // The selection bar appears only in multi-select mode, between the tabs and the
            // divider.
            if (state.multiSelectEnabled) SelectionBar(state, actions)
            HorizontalDivider()
            when (state.activeTab) {
                "date" -> DateTab(state, actions)
                "exports" -> ExportsTab(state, actions)
                else -> CategoryTab(state, actions)
            }
        }
    }
    // These come after the Surface so they layer over it. They are independent, so a dialog, the
    // preview and the editor can all be shown at once.
    state.dialog?.let { AppDialogHost(state, actions, it) }
    state.photoPreview?.let { PhotoPreviewDialog(state, actions, it) }
    state.photoEditor?.let { PhotoEditorDialog(state, actions, it) }
}

@Composable
private fun MenuButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = soft, contentColor = ink),
    ) { Text(label, fontSize = 13.sp) }
}

@Composable
private fun ActionButton(label: String, color: Color = primary, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = color, fontSize = 13.sp) }
}

/**
 * A highlighted card uses the soft background instead of white. The caller's modifier, such as the
 * selection clicks, wraps the full-width card.
 */
@Composable
private fun WhiteCard(highlighted: Boolean = false, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = if (highlighted) soft else Color.White),
    ) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() } }
}

@Composable
private fun SelectionBar(state: PriveViaState, actions: PriveViaActions) {
    Row(
        Modifier.fillMaxWidth().background(soft).horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(state.t("已选 ${state.selectedCount()} 项", "${state.selectedCount()} selected"), color = ink)
        // Both share buttons read the current selection when tapped. The second passes true for
        // the remark variant.
        ActionButton(state.t("分享所选", "Share Selected")) { actions.shareBatch(state.selectedLogs(), state.selectedPhotos()) }
        ActionButton(state.t("带备注分享", "Share with Remarks")) { actions.shareBatch(state.selectedLogs(), state.selectedPhotos(), true) }
        // Delete asks for confirmation first. The selection is read when OK is pressed, not when
        // the button was tapped.
        ActionButton(state.t("删除所选", "Delete Selected"), dangerInk) {
            state.dialog = AppDialog.Confirm(state.t("删除所选", "Delete Selected"), state.t("确定删除所选日志和照片？", "Delete the selected logs and photos?")) {
                actions.deleteBatch(state.selectedLogs(), state.selectedPhotos())
            }
        }
        ActionButton(state.t("取消选择", "Cancel Selection"), muted) { state.clearSelection() }
    }
}

// ── Category tab: node tree and the selected node ──

@Composable
private fun CategoryTab(state: PriveViaState, actions: PriveViaActions) {
    // Rows for soft-deleted nodes, those with deletedAt set, are dropped.
    val flat = state.flattenNodes().filter { it.node.deletedAt == null }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle(state.t("节点", "Nodes"))
                Spacer(Modifier.weight(1f))
                ActionButton(state.t("添加根节点", "Add Root Node")) { askNodeName(state, null, actions) }
            }
        }
        // Rows are keyed by node id, so the LazyColumn keeps each row's state when the tree
        // changes.
        items(flat, key = { it.node.id }) { NodeRow(state, it) }
        // The panel, logs and photos appear only for a selected node that is not soft-deleted.
        state.selectedNode()?.takeIf { it.deletedAt == null }?.let { node ->
            item { HorizontalDivider(Modifier.padding(vertical = 6.dp)) }
            item { NodePanel(state, actions, node) }
            // Logs are shown newest first by eventTime, and photos below them likewise by
            // capturedAt.
            val logs = state.data.logs.filter { it.nodeId == node.id }.sortedByDescending { it.eventTime }
            if (logs.isNotEmpty()) item { SectionTitle(state.t("日志", "Logs")) }
            // The log- and photo- key prefixes keep equal log and photo ids from clashing with
            // each other or with the plain node-id keys.
            items(logs, key = { "log-${it.id}" }) { LogCard(state, actions, it, "category") }
            val photos = state.data.photos.filter { it.nodeId == node.id }.sortedByDescending { it.capturedAt }
            if (photos.isNotEmpty()) item { SectionTitle(state.t("照片与视频", "Photos & Videos")) }
            // Each card gets the node's whole sorted photo list, so the opened preview can page
            // through all of them.
            items(photos, key = { "photo-${it.id}" }) { PhotoCard(state, actions, it, photos, "category") }
        }
    }
}

/**
 * A null parent means a root node. The saved name goes to addNode with the parent's id, or null.
 * The TextInput branch drops blank names.
 */
private fun askNodeName(state: PriveViaState, parent: CategoryNodeEntity?, actions: PriveViaActions) {
    state.dialog = AppDialog.TextInput(
        if (parent == null) state.t("添加根节点", "Add Root Node") else state.t("添加子节点", "Add Child Node"),
        state.t("节点名称", "Node name"),
        "",
    ) { actions.addNode(parent?.id, it) }
}

@Composable
private fun NodeRow(state: PriveViaState, flat: FlatNode) {
    val node = flat.node
    // Soft-deleted children are ignored, so a node whose children are all deleted shows a bullet
    // and cannot be expanded.
    val hasChildren = state.data.nodes.any { it.parentId == node.id && it.deletedAt == null }
    val expanded = node.id in state.expandedNodeIds
    // Indentation is 18 dp per depth level; for example, depth 2 starts at 36 dp. Tapping the row
    // selects the node, and its background turns soft.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (node.id == state.selectedNodeId) soft else Color.Transparent, RoundedCornerShape(6.dp))
            .clickable { state.selectNode(node.id) }
            .padding(start = (flat.depth * 18).dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (!hasChildren) "•" else if (expanded) "▾" else "▸",
            color = primary,
            modifier = Modifier.width(28.dp).clickable(enabled = hasChildren) {
                // Only the arrow toggles expansion. It assigns a new set with the id added or
                // removed.
                state.expandedNodeIds = if (expanded) state.expandedNodeIds - node.id else state.expandedNodeIds + node.id
            },
        )
        Text(node.name, color = ink, fontSize = 15.sp, fontWeight = if (node.id == state.selectedNodeId) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun NodePanel(state: PriveViaState, actions: PriveViaActions, node: CategoryNodeEntity) {
    WhiteCard {
        Text(state.nodePath(node), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Each action receives the node itself. Node Actions opens the NodeMenu dialog for the
            // remaining operations.
            ActionButton(state.t("编辑今日日志", "Edit Today's Log")) { actions.editLog(node) }
            ActionButton(state.t("拍照", "Take Photo")) { actions.capturePhoto(node) }
            ActionButton(state.t("录像", "Record Video")) { actions.recordVideo(node) }
            ActionButton(state.t("导入", "Import")) { actions.importPhoto(node) }
            ActionButton(state.t("分享节点", "Share Node")) { actions.shareNodeBatch(node) }
            ActionButton(state.t("节点操作", "Node Actions")) { state.dialog = AppDialog.NodeMenu(node) }
        }
    }
}

/**
 * In multi-select mode a tap toggles the item instead of opening it. A long press always calls
 * onLongSelect, whatever the mode.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.selectable(state: PriveViaState, onTap: () -> Unit, onSelect: () -> Unit, onLongSelect: () -> Unit) =
    combinedClickable(onClick = { if (state.multiSelectEnabled) onSelect() else onTap() }, onLongClick = onLongSelect)

@Composable
private fun LogCard(state: PriveViaState, actions: PriveViaActions, log: LogRecordEntity, tab: String) {
    // Both the highlight check and the opened mark take the tab name.
    WhiteCard(
        state.isLogHighlighted(log.id, tab),
        Modifier.selectable(state, { state.markLogOpened(log.id, tab) }, { state.toggleLogSelection(log.id) }, { state.addLogSelection(log.id) }),
    ) {
        Text(dayFormat(log.eventTime), color = muted, fontSize = 12.sp)
        if (log.locationText.isNotBlank()) Text(log.locationText, color = muted, fontSize = 12.sp)
        // A log whose summary is blank shows a placeholder text.
        Text(logSummary(log).ifBlank { state.t("（空日志）", "(empty log)") }, color = ink, fontSize = 14.sp)
        Row {
            ActionButton(state.t("分享日志", "Share Log")) { actions.shareLog(log) }
            ActionButton(state.t("删除日志", "Delete Log"), dangerInk) {
                state.dialog = AppDialog.Confirm(state.t("删除日志", "Delete Log"), state.t("确定删除这条日志？", "Delete this log?")) { actions.deleteLog(log) }
            }
        }
    }
}

@Composable
private fun PhotoCard(state: PriveViaState, actions: PriveViaActions, photo: PhotoRecordEntity, nodePhotos: List<PhotoRecordEntity>, tab: String) {
    val video = photo.isVideoForPreview()
    WhiteCard(
        state.isPhotoHighlighted(photo.id, tab),
        Modifier.selectable(
            state,
            {
                state.markPhotoOpened(photo.id, tab)
                state.openPhotoPreview(nodePhotos, photo.id)
            },
            { state.togglePhotoSelection(photo.id) },
            { state.addPhotoSelection(photo.id) },
        ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Videos are never decoded and show a text tile. A photo shows the text tile until
            // rememberPreviewImage delivers its bitmap, then a cropped thumbnail.
            val image = if (video) null else rememberPreviewImage(photo.filePath)
            Box(Modifier.size(72.dp).background(soft, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                if (image != null) {
                    Image(image, photo.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(if (video) state.t("视频", "Video") else state.t("照片", "Photo"), color = muted, fontSize = 12.sp)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(photo.fileName, color = ink, fontSize = 13.sp)
                Text(dayFormat(photo.capturedAt), color = muted, fontSize = 12.sp)
                if (photo.remark.isNotBlank()) Text(photo.remark, color = ink, fontSize = 13.sp)
                if (photo.locationText.isNotBlank()) Text(photo.locationText, color = muted, fontSize = 12.sp)
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            ActionButton(state.t("备注", "Remark")) { state.dialog = AppDialog.PhotoRemark(photo) }
            // Editing and remark sharing are offered for photos only.
            if (!video) ActionButton(state.t("编辑图片", "Edit Image")) { actions.editPhoto(photo) }
            ActionButton(state.t("分享", "Share")) { actions.sharePhoto(photo) }
            if (!video) ActionButton(state.t("带备注分享", "Share with Remark")) { actions.sharePhoto(photo, true) }
            // The ZIP share asks for the remark only when the photo has a non-blank remark.
            ActionButton(state.t("打包分享", "Share as ZIP")) { actions.sharePhotoAsFile(photo, photo.remark.isNotBlank()) }
            ActionButton(state.t("解析位置", "Resolve Location")) { actions.resolvePhotoLocation(photo) }
            ActionButton(state.t("删除", "Delete"), dangerInk) { actions.deletePhoto(photo) }
        }
    }
}

// ── Date tab ──

private val monthLabels = Array(12) { "${it + 1}月" }
/**
 * Both label arrays are indexed by month number minus one, 0..11.
 */
private val monthLabelsEn = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

@Composable
private fun DateTab(state: PriveViaState, actions: PriveViaActions) {
    // Logs and photos merge into one DateRecord list. A log's title is its summary, and a photo's
    // title is its file name.
    val records = state.data.logs.map { DateRecord(it.eventTime, it.nodeId, "log", logSummary(it)) } +
        state.data.photos.map { DateRecord(it.capturedAt, it.nodeId, "photo", it.fileName) }
    // part reads one Calendar field in the device's default time zone. Calendar.MONTH counts from
    // 0, hence the +1 below.
    fun part(time: Long, field: Int) = Calendar.getInstance().apply { timeInMillis = time }.get(field)
    // Year, month and day start unset, so nothing is listed until a day is chosen. The choices are
    // kept across recompositions while the tab stays composed.
    val year = remember { mutableStateOf<Int?>(null) }
    val month = remember { mutableStateOf<Int?>(null) }
    val day = remember { mutableStateOf<Int?>(null) }
    // Filtering narrows year, then month, then day. For example, month 3 keeps records whose
    // Calendar.MONTH is 2. With no year chosen, inYear is empty, and so are the month and day
    // lists.
    val inYear = records.filter { part(it.time, Calendar.YEAR) == year.value }
    val inMonth = inYear.filter { part(it.time, Calendar.MONTH) + 1 == month.value }
    // Available years run newest first, and months and days run ascending, each without
    // duplicates.
    val content = DateViewItemContent(
        state,
        availMonths = inYear.map { part(it.time, Calendar.MONTH) + 1 }.distinct().sorted(),
        availDays = inMonth.map { part(it.time, Calendar.DAY_OF_MONTH) }.distinct().sorted(),
        availYears = records.map { part(it.time, Calendar.YEAR) }.distinct().sortedDescending(),
        selYearState = year,
        selMonthState = month,
        selDayState = day,
        monthLabels = monthLabels,
        monthLabelsEn = monthLabelsEn,
    )
    // Records for the chosen day are listed oldest first.
    val dayRecords = inMonth.filter { part(it.time, Calendar.DAY_OF_MONTH) == day.value }.sortedBy { it.time }
    // Times use a fixed 24-hour HH:mm pattern in Locale.US. The formatter is rebuilt on each
    // composition.
    val time = SimpleDateFormat("HH:mm", Locale.US)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { content(this) }
        // This text shows only when there are no records at all, not when the chosen day has none.
        if (records.isEmpty()) item { Text(state.t("暂无记录", "No records yet"), color = muted) }
        items(dayRecords) { record ->
            val node = state.data.nodes.firstOrNull { it.id == record.nodeId }
            WhiteCard {
                Text(node?.let(state::nodePath).orEmpty(), color = primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${time.format(Date(record.time))}  " + (if (record.kind == "log") state.t("日志", "Log") else state.t("照片", "Photo")),
                    color = muted, fontSize = 12.sp,
                )
                Text(record.title.ifBlank { state.t("（空日志）", "(empty log)") }, color = ink, fontSize = 14.sp)
                // Only log records offer Share Node, and it shares the whole node, not just this
                // log.
                if (record.kind == "log" && node != null) ActionButton(state.t("分享节点", "Share Node")) { actions.shareNodeBatch(node) }
            }
        }
    }
}

// ── Exports tab ──

@Composable
private fun ExportsTab(state: PriveViaState, actions: PriveViaActions) {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { ActionButton(state.t("导出 ZIP", "Export ZIP")) { actions.exportZip() } }
        // The Export ZIP button stays at the top even when the list is empty.
        if (state.data.exports.isEmpty()) item { Text(state.t("暂无导出记录", "No exports yet"), color = muted) }
        items(state.data.exports, key = { it.id }) { export ->
            WhiteCard {
                Text(export.exportPath, color = ink, fontSize = 13.sp)
                Text(format.format(Date(export.exportedAt)) + "  " + export.status, color = muted, fontSize = 12.sp)
                Row {
                    // The stored export path is opened with the application/zip type.
                    ActionButton(state.t("打开", "Open")) { actions.openFile(export.exportPath, "application/zip") }
                    ActionButton(state.t("删除导出", "Delete Export"), dangerInk) {
                        // The confirmation shows the export path itself as its message.
                        state.dialog = AppDialog.Confirm(state.t("删除导出", "Delete Export"), export.exportPath) { actions.deleteExport(export) }
                    }
                }
            }
        }
    }
}

// ── Dialogs ──

@Composable
private fun SimpleDialog(
    state: PriveViaState,
    title: String,
    confirmLabel: String? = null,
    onConfirm: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Every way of closing sets state.dialog to null. Confirm clears it before calling onConfirm,
    // so onConfirm may open a follow-up dialog by assigning state.dialog again. Without a
    // confirmLabel only a Close button is shown; with one, the dismiss button reads Cancel.
    AlertDialog(
        onDismissRequest = { state.dialog = null },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() } },
        confirmButton = {
            if (confirmLabel != null) {
                TextButton(onClick = {
                    state.dialog = null
                    onConfirm()
                }) { Text(confirmLabel) }
            }
        },
        dismissButton = { TextButton(onClick = { state.dialog = null }) { Text(if (confirmLabel == null) state.t("关闭", "Close") else state.t("取消", "Cancel")) } },
    )
}

/** The value of a log field by the field config's key, as saveLog reads it back. */
private fun logField(log: LogRecordEntity, key: String): String = when (key) {
    "locationText" -> log.locationText
    "event" -> log.event
    "people" -> log.people
    "notes" -> log.notes
    "deviceName" -> log.deviceName
    "model" -> log.model
    "technicalParameters" -> log.technicalParameters
    "capacity" -> log.capacity
    "motorVoltage" -> log.motorVoltage
    "ratedPower" -> log.ratedPower
    "ratedCurrent" -> log.ratedCurrent
    "motorSpeed" -> log.motorSpeed
    "pressure" -> log.pressure
    "ratio" -> log.ratio
    else -> ""
}

@Composable
private fun AppDialogHost(state: PriveViaState, actions: PriveViaActions, dialog: AppDialog) {
    // One scope serves the log editor's location lookup. It is cancelled when the host leaves
    // composition, that is when no dialog is shown.
    val scope = rememberCoroutineScope()
    when (dialog) {
        is AppDialog.Message -> SimpleDialog(state, dialog.title) { Text(dialog.message) }
        is AppDialog.Confirm -> SimpleDialog(state, dialog.title, state.t("确定", "OK"), dialog.onConfirm) { Text(dialog.message) }
        is AppDialog.TextInput -> {
            // Input is remembered per dialog instance, so each TextInput starts from its own
            // initial text.
            val text = remember(dialog) { mutableStateOf(dialog.initial) }
            // Blank input skips onSave, but the dialog still closes.
            SimpleDialog(state, dialog.title, state.t("保存", "Save"), { if (text.value.isNotBlank()) dialog.onSave(text.value) }) {
                OutlinedTextField(text.value, { text.value = it }, label = { Text(dialog.label) }, singleLine = true)
            }
        }
        is AppDialog.NodeMenu -> {
            val node = dialog.node
            SimpleDialog(state, node.name) {
                // Both add buttons replace this menu with the name dialog, because askNodeName
                // reassigns state.dialog.
                ActionButton(state.t("添加子节点", "Add Child Node")) { askNodeName(state, node, actions) }
                ActionButton(state.t("添加根节点", "Add Root Node")) { askNodeName(state, null, actions) }
                ActionButton(state.t("重命名", "Rename")) {
                    state.dialog = AppDialog.TextInput(state.t("重命名", "Rename"), state.t("节点名称", "Node name"), node.name) { actions.renameNode(node, it) }
                }
                ActionButton(state.t("移动", "Move")) {
                    // The move dialog gets every node that is not soft-deleted. The node and its
                    // descendants are removed from the choices there.
                    state.dialog = AppDialog.SelectNodeParent(node, state.data.nodes.filter { it.deletedAt == null })
                }
                ActionButton(state.t("压缩图片", "Compress Images")) {
                    // Compress closes the menu before starting the action.
                    state.dialog = null
                    actions.compressNodeImages(node)
                }
                ActionButton(state.t("删除节点", "Delete Node"), dangerInk) {
                    state.dialog = AppDialog.Confirm(state.t("删除节点", "Delete Node"), state.t("确定删除“${node.name}”？", "Delete “${node.name}”?")) {
                        actions.deleteNode(node)
                    }
                }
            }
        }
        is AppDialog.SelectNodeParent -> {
            // The node and all its descendants are left out, so a node cannot be moved under
            // itself or its own subtree.
            val excluded = state.nodeAndDescendantIds(dialog.node.id)
            SimpleDialog(state, state.t("移动到", "Move To")) {
                ActionButton(state.t("顶层（无父节点）", "Top level (no parent)")) {
                    state.dialog = null
                    actions.moveNode(dialog.node, null)
                }
                dialog.nodes.filter { it.id !in excluded }.forEach { parent ->
                    ActionButton(state.nodePath(parent)) {
                        state.dialog = null
                        actions.moveNode(dialog.node, parent.id)
                    }
                }
            }
        }
        is AppDialog.LogEditor -> {
            // Each configured key is filled from the log. A key that logField does not know starts
            // as empty text.
            val fields = remember(dialog) {
                mutableStateMapOf<String, String>().apply { state.fieldConfigs.forEach { put(it.fieldKey, logField(dialog.log, it.fieldKey)) } }
            }
            val locating = remember(dialog) { mutableStateOf(false) }
            // Save passes a plain copy of every configured field, changed or not.
            SimpleDialog(state, state.t("节点日志", "Node Log"), state.t("保存", "Save"), { actions.saveLog(dialog.log, fields.toMap()) }) {
                Text(dayFormat(dialog.log.eventTime), color = muted, fontSize = 12.sp)
                state.fieldConfigs.forEach { config ->
                    OutlinedTextField(fields[config.fieldKey].orEmpty(), { fields[config.fieldKey] = it }, label = { Text(config.displayName) })
                }
                Row {
                    ActionButton(if (locating.value) state.t("定位中...", "Locating...") else state.t("获取当前位置", "Use Current Location")) {
                        // locating blocks a second lookup while one runs. A blank result triggers
                        // the location permission request instead of filling the field.
                        if (!locating.value) scope.launch {
                            locating.value = true
                            val text = actions.currentLocationText()
                            if (text.isNotBlank()) fields["locationText"] = text else actions.requestLocationPermission()
                            locating.value = false
                        }
                    }
                    // A log whose id is 0 gets no Delete button.
                    if (dialog.log.id != 0) ActionButton(state.t("删除日志", "Delete Log"), dangerInk) {
                        state.dialog = null
                        actions.deleteLog(dialog.log)
                    }
                }
            }
        }
        is AppDialog.FieldConfigEditor -> {
            // Edits happen on a remembered copy of the list. Nothing reaches updateFieldConfigs
            // until Save.
            val configs = remember(dialog) { dialog.configs.toMutableStateList() }
            SimpleDialog(state, state.t("字段设置", "Fields"), state.t("保存", "Save"), { actions.updateFieldConfigs(configs.toList()) }) {
                configs.forEachIndexed { index, config ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every keystroke replaces the config with a copy that has the new name
                        // and updatedAt set to the current time.
                        OutlinedTextField(
                            config.displayName,
                            { configs[index] = config.copy(displayName = it, updatedAt = System.currentTimeMillis()) },
                            Modifier.weight(1f),
                            singleLine = true,
                        )
                        // Up removes the row and reinserts it one place earlier; for example,
                        // index 2 moves to 1. The first row cannot move up.
                        TextButton(onClick = { if (index > 0) configs.add(index - 1, configs.removeAt(index)) }, enabled = index > 0) { Text("↑") }
                        // Down does the same one place later, so the last row cannot move down.
                        TextButton(onClick = { if (index < configs.lastIndex) configs.add(index + 1, configs.removeAt(index)) }, enabled = index < configs.lastIndex) { Text("↓") }
                    }
                }
            }
        }
        is AppDialog.PhotoRemark -> {
            val text = remember(dialog) { mutableStateOf(dialog.photo.remark) }
            SimpleDialog(state, state.t("照片备注", "Photo Remark"), state.t("保存", "Save"), { actions.updatePhotoRemark(dialog.photo, text.value) }) {
                Text(dialog.photo.fileName, color = muted, fontSize = 12.sp)
                OutlinedTextField(text.value, { text.value = it }, label = { Text(state.t("备注", "Remark")) })
            }
        }
        // Restore and permanent delete act at once. Only emptying the whole bin asks for
        // confirmation.
        AppDialog.RecycleBin -> SimpleDialog(state, state.t("回收站", "Recycle Bin")) {
            if (state.data.deletedPhotos.isEmpty()) Text(state.t("回收站是空的", "The recycle bin is empty"), color = muted)
            state.data.deletedPhotos.forEach { photo ->
                Text(photo.fileName, color = ink, fontSize = 13.sp)
                Row {
                    ActionButton(state.t("恢复", "Restore")) { actions.restorePhoto(photo) }
                    ActionButton(state.t("彻底删除", "Delete Forever"), dangerInk) { actions.permanentlyDeletePhoto(photo) }
                }
            }
            if (state.data.deletedPhotos.isNotEmpty()) ActionButton(state.t("清空回收站", "Empty Recycle Bin"), dangerInk) {
                state.dialog = AppDialog.Confirm(state.t("清空回收站", "Empty Recycle Bin"), state.t("回收站中的照片将被彻底删除。", "Photos in the recycle bin will be deleted for good.")) {
                    actions.clearRecycleBin()
                }
            }
        }
        AppDialog.PrivacyPolicyDialog -> SimpleDialog(state, state.t("隐私政策", "Privacy Policy")) {
            Text(
                state.t(
                    "本应用把节点、日志、照片、视频和导出文件保存在本机的应用数据库与应用文件夹中。" +
                        "局域网同步只把数据发送到你选择并信任的电脑。" +
                        "云端同步和天气、地理编码服务只在你于设置中填写后才会使用，并只发送同步内容或当前坐标。",
                    "This app keeps nodes, logs, photos, videos and exports in its own database and folder on this device. " +
                        "LAN sync sends data only to the computer you choose and trust. " +
                        "Cloud sync and the weather and geocoding services are used only once you set them up, and receive only the synced records or the current coordinates.",
                ),
            )
        }
        AppDialog.ApiSettingsDialog -> ApiSettingsContent(state, actions)
        AppDialog.SyncDialog -> {
            // Back and dismiss both clear the dialog and call actions.reload.
            val close = { state.dialog = null; actions.reload() }
            Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                Surface(color = pageBg, modifier = Modifier.fillMaxSize()) {
                    SyncScreen(state, actions.syncService, onBack = close)
                }
            }
        }
    }
}

@Composable
private fun ApiSettingsContent(state: PriveViaState, actions: PriveViaActions) {
    val scope = rememberCoroutineScope()
    // The settings are read once when the dialog first composes and edited as a copy until Save or
    // Test.
    val settings = remember { mutableStateOf(actions.apiSettings()) }
    @Composable
    fun Choices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { FilterChip(selected = it == selected, onClick = { onSelect(it) }, label = { Text(it) }) }
        }
    }
    SimpleDialog(state, state.t("接口设置", "API Settings"), state.t("保存", "Save"), { actions.saveApiSettings(settings.value) }) {
        val value = settings.value
        SectionTitle(state.t("天气服务", "Weather service"))
        // A chip copies from the value read in this composition. The text fields copy from
        // settings.value at the time of the edit.
        Choices(listOf("open_meteo", "qweather", "amap_weather", "wttr", "custom"), value.weatherApi) { settings.value = value.copy(weatherApi = it) }
        OutlinedTextField(value.weatherApiKey, { settings.value = settings.value.copy(weatherApiKey = it) }, label = { Text(state.t("天气 Key", "Weather key")) }, singleLine = true)
        OutlinedTextField(value.customWeatherUrl, { settings.value = settings.value.copy(customWeatherUrl = it) }, label = { Text(state.t("自定义天气地址", "Custom weather URL")) }, singleLine = true)
        SectionTitle(state.t("地理编码服务", "Geocoding service"))
        Choices(listOf("android", "amap", "tencent", "nominatim", "custom"), value.geoApi) { settings.value = value.copy(geoApi = it) }
        OutlinedTextField(value.geoApiKey, { settings.value = settings.value.copy(geoApiKey = it) }, label = { Text(state.t("地理编码 Key", "Geocoding key")) }, singleLine = true)
        OutlinedTextField(value.customGeoUrl, { settings.value = settings.value.copy(customGeoUrl = it) }, label = { Text(state.t("自定义地理编码地址", "Custom geocoding URL")) }, singleLine = true)
        Text(state.t("自定义地址可用 {lat} 和 {lng} 占位。", "Custom URLs may use {lat} and {lng}."), color = muted, fontSize = 12.sp)
        // Testing saves the current settings first so the test uses them. It then replaces this
        // dialog with a Message showing the result.
        ActionButton(state.t("测试定位服务", "Test Location Services")) {
            actions.saveApiSettings(settings.value)
            scope.launch {
                state.dialog = AppDialog.Message(state.t("定位服务测试", "Location Test"), actions.testLocationServices())
            }
        }
    }
}
