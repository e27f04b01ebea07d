/*
 * Runs the app's single screen: it builds the database-backed repository, archive, location and
 * sync services in onCreate and hands itself to the Compose content as the action handler. Most UI
 * actions start a coroutine on lifecycleScope, change data through the repository or a top-level
 * helper, then call reloadNow so the shared PriveViaState shows fresh data. Camera capture and
 * media import go through activity-result launchers; the node and target file are held in a
 * pending field between launch and callback. Sharing builds chooser intents with read grants, and
 * location text comes from the device fix plus the weather and geo settings kept in prefs.
 */
package com.privevia.app

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.privevia.app.addNode as addNodeNow
import com.privevia.app.clearAllData as clearAllDataNow
import com.privevia.app.clearRecycleBin as clearRecycleBinNow
import com.privevia.app.shareEditedPhoto as shareEditedPhotoNow
import com.privevia.app.data.AppDatabase
import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.FieldLogRepository
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.sync.SupabaseRemoteApi
import com.privevia.app.sync.SyncService
import com.privevia.app.sync.SyncSettingsRepository
import com.privevia.app.sync.SyncState
import com.privevia.app.ui.ApiSettings
import com.privevia.app.ui.AppDialog
import com.privevia.app.ui.PriveViaActions
import com.privevia.app.ui.PriveViaState
import com.privevia.app.ui.PriveViaTheme
import com.privevia.app.ui.isVideoForPreview
import com.privevia.app.util.ArchiveService
import com.privevia.app.util.LocationEnrichmentService
import com.privevia.app.util.MediaService
import com.privevia.app.util.SafeStorage
import com.privevia.app.util.dayFormat
import com.privevia.app.util.getCurrentLocation
import com.privevia.app.util.logSummary
import com.privevia.app.util.resolveLocationAndWeather
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thirty days in milliseconds (2,592,000,000), which exceeds Int's maximum, so every factor is a
 * Long literal.
 */
private const val RECYCLE_BIN_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L

/**
 * Both the Compose UI and the helper classes that take the activity (such as
 * UpdateFieldConfigsAction) reach the repository and state through its internal members.
 */
class MainActivity : ComponentActivity(), PriveViaActions {
    /**
     * Single UI state object read by the Compose tree; reloadNow replaces its data after each
     * change.
     */
    internal val state = PriveViaState()
    /**
     * Set in onCreate, so touching it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var repository: FieldLogRepository
    internal lateinit var archiveService: ArchiveService
    internal val mediaService = MediaService()
    private lateinit var locationService: LocationEnrichmentService
    /**
     * Created in onCreate with the same DAO the repository uses; also exposed through
     * PriveViaActions.
     */
    override lateinit var syncService: SyncService

    /** The app's own settings: language, weather and geo services. */
    private val prefs by lazy { getSharedPreferences("photo_log_prefs", MODE_PRIVATE) }

    /**
     * Set just before a capture intent is launched and cleared in onCaptureResult, so each result
     * is consumed once.
     */
    private var pendingCapture: PendingCapture? = null
    /**
     * Node that picked media will be filed under; it lives only in memory, so a result reaching a
     * recreated activity finds null and is ignored.
     */
    private var pendingImportNode: CategoryNodeEntity? = null

    /**
     * The result is ignored; hasLocationPermission rechecks the grant whenever it matters. All
     * launchers are registered as field initializers, which satisfies the rule that registration
     * happen before the activity starts.
     */
    internal val requestLocationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Shared by photo and video capture; pendingCapture.kind tells which one finished.
     */
    private val captureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onCaptureResult)

    private val importLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            val node = pendingImportNode ?: return@registerForActivityResult
            // Cleared before work starts so a later picker result cannot reuse the node.
            pendingImportNode = null
            // An empty list means the picker was cancelled, so nothing is imported.
            if (uris.isNotEmpty()) lifecycleScope.launch { ImportMediaCoroutine(uris, this@MainActivity, node).run() }
        }

    /**
     * Services must exist before setContent, because the composed UI can call actions that use
     * them at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = AppDatabase.get(this)
        repository = FieldLogRepository(database.dao())
        archiveService = ArchiveService(this, database.dao())
        locationService = LocationEnrichmentService(this, prefs)
        syncService = SyncService(database.dao(), SyncState(this), this, SyncSettingsRepository(this), SupabaseRemoteApi())
        // Falls back to "zh" when no language has been saved.
        state.language = prefs.getString("app_language", "zh") ?: "zh"
        setContent { PriveViaTheme { ComposeContentLambda(this).Content() } }
        // snapshotFlow emits the current language first and then each change, so the saved
        // preference always follows the UI.
        lifecycleScope.launch {
            snapshotFlow { state.language }.collect { prefs.edit().putString("app_language", it).apply() }
        }
        // Startup order: show data, purge expired recycle-bin items, reload only if something was
        // purged, then maybe start auto backup.
        lifecycleScope.launch {
            reloadNow()
            // The cutoff is now minus thirty days; for example, a now of 3,000,000,000 gives a
            // cutoff of 408,000,000.
            val expired = repository.getExpiredDeletedPhotos(System.currentTimeMillis() - RECYCLE_BIN_RETENTION_MS)
            if (expired.isNotEmpty()) {
                // File deletion runs on the IO dispatcher to keep disk work off the main thread.
                withContext(Dispatchers.IO) { deleteExpiredPhotos(expired) }
                reloadNow()
            }
            if (syncService.autoBackupEnabled) MaybeStartAutoBackupCoroutine(syncService).run()
        }
    }

    /**
     * Every mutating action ends here, so the UI never keeps stale lists after a change.
     */
    internal suspend fun reloadNow() {
        state.applyData(loadReloadState())
    }

    /** Keeps a copy of the database file in the app's file store (backup/). */
    internal suspend fun backupDatabaseNow() = withContext(Dispatchers.IO) {
        // Failures are caught, and the caller gets a Result rather than an exception.
        runCatching {
            AppDatabase.get(this@MainActivity).openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
            val uri = SafeStorage.createFile(this@MainActivity, "backup", "field-photo-log.db", "application/octet-stream")
            // If no output stream opens, nothing is copied, yet the block still completes as a
            // success.
            SafeStorage.openOutputStream(this@MainActivity, uri)?.use { output ->
                getDatabasePath("field-photo-log.db").inputStream().use { it.copyTo(output) }
            }
        }
    }

    internal fun toast(message: String) = com.privevia.app.util.toast(this, message)

    /**
     * Either fine or coarse location counts as granted.
     */
    internal fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    internal fun isVideoMedia(photo: PhotoRecordEntity): Boolean = photo.isVideoForPreview()

    /**
     * JPEG quality for remark share copies.
     */
    internal fun shareImageQuality(): Int = 90

    /**
     * Fire-and-forget helper; the job is cancelled with the activity's lifecycle.
     */
    private fun launch(block: suspend () -> Unit) {
        lifecycleScope.launch { block() }
    }

    /**
     * Only the title is localized here; callers pass text that is already localized.
     */
    private fun message(titleZh: String, titleEn: String, text: String) {
        state.dialog = AppDialog.Message(state.t(titleZh, titleEn), text)
    }

    // ── Nodes, logs and field configs ──

    override fun addNode(parentId: Int?, name: String) = launch { addNodeNow(parentId, name) }

    /**
     * The rename is stored first, then the UI reloads, so the tree shows the new name.
     */
    override fun renameNode(node: CategoryNodeEntity, name: String) = launch {
        renameNodeNow(node, name)
        reloadNow()
    }

    /**
     * Moving a node, and any checks on the new parent, are left to MoveNodeCoroutine.
     */
    override fun moveNode(node: CategoryNodeEntity, newParentId: Int?) = launch { MoveNodeCoroutine(this, node, newParentId).run() }

    override fun deleteNode(node: CategoryNodeEntity) = launch {
        // With two arguments this calls the top-level deleteNode, not this one-argument override;
        // false means the node still has children, photos or logs.
        if (deleteNode(this, node)) {
            reloadNow()
        } else {
            message("无法删除节点", "Cannot Delete Node", state.t("请先清空该节点下的子节点、照片和日志。", "Remove its child nodes, photos and logs first."))
        }
    }

    /**
     * Opens the editor on the node's existing log or on a blank template with source "Node";
     * nothing is stored until saveLog.
     */
    override fun editLog(node: CategoryNodeEntity) = launch {
        state.dialog = AppDialog.LogEditor(
            findExistingLog(this, node) ?: LogRecordEntity(
                nodeId = node.id, eventTime = System.currentTimeMillis(), latitude = null, longitude = null,
                locationText = "", event = "", people = "", notes = "", deviceName = "", model = "",
                technicalParameters = "", capacity = "", motorVoltage = "", ratedPower = "", ratedCurrent = "",
                motorSpeed = "", pressure = "", ratio = "", source = "Node",
            ),
        )
    }

    /**
     * saveLogAndReload stores the log and its field values, then reloads.
     */
    override fun saveLog(log: LogRecordEntity, fields: Map<String, String>) = launch { saveLogAndReload(log, fields) }

    override fun deleteLog(log: LogRecordEntity) = launch {
        // The two-argument call goes to the top-level deleteLog, not this override.
        deleteLog(this, log)
        reloadNow()
    }

    override fun updateFieldConfigs(configs: List<FieldConfigEntity>) = launch {
        // The action object is invoked directly with (); it only saves, so the reload follows
        // here.
        UpdateFieldConfigsAction(this, configs)()
        reloadNow()
    }

    override fun clearAllData() = launch {
        clearAllDataNow()
        // Selection and the opened item are cleared before reload so the UI keeps no references to
        // removed rows.
        state.clearSelection(clearOpened = true)
        reloadNow()
    }

    override fun reload() = launch { reloadNow() }

    // ── Media in ──

    override fun capturePhoto(node: CategoryNodeEntity) {
        // One timestamp serves both the file name and the record's capture time.
        val capturedAt = System.currentTimeMillis()
        val media = createCapturedMedia(node, capturedAt)
            ?: return toast(state.t("无法创建照片文件", "Unable to create the photo file"))
        // The in-app camera receives the target URI as a string extra.
        val intent = Intent(this, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_OUTPUT_URI, media.uri.toString())
        // Stored before launch so onCaptureResult can find the node and file when the camera
        // returns.
        pendingCapture = PendingCapture(node, media.uri, media.relativePath, media.fileName, capturedAt, MediaKind.Photo, intent)
        captureLauncher.launch(intent)
    }

    /**
     * Uses the system video recorder; the grant flags let that app write into the app's target
     * URI.
     */
    override fun recordVideo(node: CategoryNodeEntity) {
        val capturedAt = System.currentTimeMillis()
        val media = RecordVideoCreateCoroutine(this, node, capturedAt).run()
            ?: return toast(state.t("无法创建视频文件", "Unable to create the video file"))
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, media.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        pendingCapture = PendingCapture(node, media.uri, media.relativePath, media.fileName, capturedAt, MediaKind.Video, intent)
        captureLauncher.launch(intent)
    }

    /** A cancelled capture stores nothing and drops its empty file. */
    private fun onCaptureResult(result: ActivityResult) {
        // A result with nothing pending is ignored.
        val pending = pendingCapture ?: return
        pendingCapture = null
        // Only RESULT_OK counts as success; any other code takes the cancel path.
        if (result.resultCode == RESULT_OK) {
            launch { handleCapture(pending) }
        } else {
            SafeStorage.delete(this, pending.uri)
        }
    }

    /**
     * The node is remembered for importLauncher's callback; the picker offers images and videos
     * only.
     */
    override fun importPhoto(node: CategoryNodeEntity) {
        pendingImportNode = node
        importLauncher.launch(arrayOf("image/*", "video/*"))
    }

    /** Copies one picked item into the node's folder as a photo or video record. */
    internal suspend fun importUri(node: CategoryNodeEntity, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Any exception inside makes the import of this item return false.
        runCatching {
            val mime = contentResolver.getType(uri).orEmpty()
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }.orEmpty()
            // Extension order: MIME mapping, then the display name's suffix, then a default; for
            // example, mime "video/x-unknown" with name "a" finds no mapping and no suffix, so it
            // becomes "mp4".
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                ?: name.substringAfterLast('.', "").ifBlank { if (mime.startsWith("video/")) "mp4" else "jpg" }
            val capturedAt = System.currentTimeMillis()
            // Returns false when no target file can be created for the node.
            val created = archiveService.createImportedMediaFile(node, state.data.nodes, capturedAt, extension) ?: return@runCatching false
            // copied stays null if either stream fails to open; copyTo returns a byte count, so
            // non-null means the copy ran.
            val copied = contentResolver.openInputStream(uri)?.use { input ->
                SafeStorage.openOutputStream(this@MainActivity, created.uri)?.use { input.copyTo(it) }
            }
            if (copied == null) {
                // Removes the empty target so a failed import leaves no stray file.
                SafeStorage.delete(this@MainActivity, created.uri)
                return@runCatching false
            }
            val record = PhotoRecordEntity(
                nodeId = node.id, filePath = created.relativePath, fileName = created.fileName, capturedAt = capturedAt,
                latitude = null, longitude = null, locationText = "", remark = "",
            )
            // Marked VIDEO when the MIME type says video or when isVideoMedia judges the record to
            // be video.
            repository.insertPhoto(if (mime.startsWith("video/") || isVideoMedia(record)) record.copy(mediaType = "VIDEO") else record)
            true
        }.getOrDefault(false)
    }

    /** Looks up the location for a new capture and stores it on the record. */
    internal suspend fun enrichMediaLocation(photo: PhotoRecordEntity) {
        // No result from enrich means nothing is stored and no reload happens.
        val enriched = locationService.enrich(photo) ?: return
        // Calls the top-level two-argument enrichMediaLocation, not this member.
        enrichMediaLocation(this, enriched)
        reloadNow()
    }

    // ── Photos ──

    override fun editPhoto(photo: PhotoRecordEntity) {
        // Setting photoEditor opens the editor; the result comes back through saveEditedPhoto or
        // shareEditedPhoto.
        state.photoEditor = photo
    }

    /**
     * The reversed argument order (bitmap first) picks the top-level saveEditedPhoto, not this
     * override.
     */
    override fun saveEditedPhoto(photo: PhotoRecordEntity, bitmap: Bitmap) = launch { saveEditedPhoto(bitmap, photo) }

    override fun shareEditedPhoto(photo: PhotoRecordEntity, bitmap: Bitmap) = launch { shareEditedPhotoNow(photo, bitmap) }

    override fun updatePhotoRemark(photo: PhotoRecordEntity, remark: String) = launch {
        // The action only stores the trimmed remark; the reload follows here.
        UpdatePhotoRemarkAction(this, photo, remark)()
        reloadNow()
    }

    override fun deletePhoto(photo: PhotoRecordEntity) = launch {
        deletePhoto(this, photo)
        reloadNow()
    }

    override fun restorePhoto(photo: PhotoRecordEntity) = launch {
        // restorePhotoNow brings the photo back from the recycle bin; the reload then shows it
        // again.
        restorePhotoNow(photo)
        reloadNow()
    }

    override fun permanentlyDeletePhoto(photo: PhotoRecordEntity) = launch {
        // Unlike deletePhoto, which is followed by restorePhoto and clearRecycleBin handling, this
        // goes through PermanentDeleteCoroutine.
        PermanentDeleteCoroutine(this, photo).run()
        reloadNow()
    }

    override fun clearRecycleBin() = launch {
        clearRecycleBinNow()
        reloadNow()
    }

    /**
     * Videos get a wildcard video type; everything else is shared as JPEG.
     */
    private fun mimeOf(photo: PhotoRecordEntity) = if (isVideoMedia(photo)) "video/*" else "image/jpeg"

    /**
     * Without a remark the original file is shared as it is; with one, a JPEG copy is built off
     * the main thread.
     */
    override fun sharePhoto(photo: PhotoRecordEntity, includeRemark: Boolean) {
        val uri = SafeStorage.resolveUri(this, photo.filePath)
            ?: return toast(state.t("找不到照片文件", "Photo file not found"))
        if (!includeRemark) return sharePhotoIntent(photo, uri, mimeOf(photo), null)
        launch {
            val copy = withContext(Dispatchers.IO) { remarkShareCopy(photo, uri) }
            // The remark goes into EXTRA_TEXT only when it is not blank.
            if (copy != null) sharePhotoIntent(photo, copy, "image/jpeg", photo.remark.ifBlank { null })
            else toast(state.t("无法生成带备注的分享图片", "Unable to create the share copy with remark"))
        }
    }

    /**
     * Wraps the photo, and optionally its remark, in a zip and shares that file.
     */
    override fun sharePhotoAsFile(photo: PhotoRecordEntity, includeRemark: Boolean) {
        val uri = SafeStorage.resolveUri(this, photo.filePath)
            ?: return toast(state.t("找不到照片文件", "Photo file not found"))
        launch {
            val zip = withContext(Dispatchers.IO) { SharePhotoSharedUri(this@MainActivity, photo, uri, includeRemark)() }
            if (zip != null) sharePhotoIntent(photo, zip, "application/zip", null)
            else toast(state.t("无法生成分享文件", "Unable to create the share file"))
        }
    }

    /**
     * The same URI is set as clipData too, so the read grant reaches the receiving app through the
     * chooser.
     */
    internal fun sharePhotoIntent(photo: PhotoRecordEntity, uri: Uri, mime: String, text: String?) {
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, photo.fileName)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        text?.let { send.putExtra(Intent.EXTRA_TEXT, it) }
        send.clipData = ClipData.newRawUri(photo.fileName, uri)
        startActivity(Intent.createChooser(send, state.t("分享", "Share")))
    }

    /** A JPEG copy of the photo with the text written along its bottom edge, for sharing. */
    internal fun createRemarkShareCopy(photo: PhotoRecordEntity, uri: Uri, text: String): Uri? = runCatching {
        // The return null inside runCatching exits the whole function when the file cannot be
        // opened or decoded.
        val source = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Decoded bitmaps may be immutable, and Canvas needs a mutable one, so the code draws on
        // an ARGB_8888 copy and recycles the source.
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true).also { source.recycle() }
        if (text.isNotBlank()) {
            val canvas = Canvas(bitmap)
            // Text size is one eighteenth of the shorter side; a 4000x3000 image gives about 166.7
            // px.
            val size = bitmap.width.coerceAtMost(bitmap.height) / 18f
            // A translucent black band 1.8 text sizes tall (about 300 px in that example) covers
            // the bottom edge.
            canvas.drawRect(0f, bitmap.height - size * 1.8f, bitmap.width.toFloat(), bitmap.height.toFloat(), Paint().apply { color = Color.argb(150, 0, 0, 0) })
            // The baseline sits 0.6 text sizes above the bottom and the text starts half a size
            // from the left; drawText puts everything on one line.
            canvas.drawText(text, size * 0.5f, bitmap.height - size * 0.6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = size })
        }
        // Photo id plus current time keeps each copy's name unique within the share cache folder.
        val file = File(File(cacheDir, "shared_photos").apply { mkdirs() }, "privevia_remark_${photo.id}_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, shareImageQuality(), it) }
        bitmap.recycle()
        // The authority must match the FileProvider declared for this package.
        FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    }.getOrNull()

    /**
     * Stored coordinates are preferred; without them the device's current location is used.
     */
    override fun resolvePhotoLocation(photo: PhotoRecordEntity) = launch {
        val latitude = photo.latitude
        val longitude = photo.longitude
        val text = if (latitude != null && longitude != null) {
            resolveLocationAndWeather(this, prefs, latitude, longitude)
        } else {
            currentLocationText()
        }
        // Blank text means no location, so the record is left unchanged.
        if (text.isBlank()) return@launch toast(state.t("无法获取位置", "Location unavailable"))
        updatePhotoLocationText(photo, text)
        reloadNow()
    }

    override fun compressNodeImages(node: CategoryNodeEntity) = launch {
        // Runs on IO over the node and all its descendants; count is whatever number the helper
        // reports.
        val count = withContext(Dispatchers.IO) { compressNodeImages(state.nodeAndDescendantIds(node.id), "compressed", 1600, 80) }
        reloadNow()
        message("压缩完成", "Compression Done", state.t("已压缩 $count 张图片", "Compressed $count images"))
    }

    // ── Sharing and batches ──

    private fun nodeName(nodeId: Int) = state.data.nodes.firstOrNull { it.id == nodeId }?.let(state::nodePath).orEmpty()

    /**
     * Lines are node path, day, place and summary, with blank ones dropped.
     */
    private fun logText(log: LogRecordEntity) =
        listOf(nodeName(log.nodeId), dayFormat(log.eventTime), log.locationText, logSummary(log)).filter { it.isNotBlank() }.joinToString("\n")

    /**
     * Photos whose files cannot be resolved are left out; with none left, the share becomes plain
     * text.
     */
    private fun shareMany(text: String, photos: List<PhotoRecordEntity>) {
        val uris = ArrayList(photos.mapNotNull { SafeStorage.resolveUri(this, it.filePath) })
        val send = if (uris.isEmpty()) {
            Intent(Intent.ACTION_SEND).setType("text/plain")
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .also { intent ->
                    intent.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
                }
        }
        // Text is attached only when there is some.
        if (text.isNotBlank()) send.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, state.t("分享", "Share")))
    }

    /**
     * A log share carries text only, no files.
     */
    override fun shareLog(log: LogRecordEntity) = shareMany(logText(log), emptyList())

    /**
     * Only records directly on this node are shared, not those on its descendants; logs come
     * newest first, separated by a blank line.
     */
    override fun shareNodeBatch(node: CategoryNodeEntity) {
        val logs = state.data.logs.filter { it.nodeId == node.id }.sortedWith(NewestLogFirstComparator())
        val photos = state.data.photos.filter { it.nodeId == node.id }.sortedByDescending { it.capturedAt }
        shareMany(logs.joinToString("\n\n", transform = ::logText), photos)
    }

    /**
     * Remark lines take the form "fileName: remark" and follow the log texts, in the same
     * newest-first photo order.
     */
    override fun shareBatch(logs: List<LogRecordEntity>, photos: List<PhotoRecordEntity>, includeRemark: Boolean) {
        val sortedPhotos = photos.sortedByDescending { it.capturedAt }
        val remarks = if (includeRemark) sortedPhotos.filter { it.remark.isNotBlank() }.map { "${it.fileName}: ${it.remark}" } else emptyList()
        shareMany((logs.sortedWith(NewestLogFirstComparator()).map(::logText) + remarks).joinToString("\n\n"), sortedPhotos)
    }

    override fun deleteBatch(logs: List<LogRecordEntity>, photos: List<PhotoRecordEntity>) = launch {
        // The two-argument call to the top-level deleteBatch does the deleting; afterward the
        // selection is cleared because the chosen rows are gone.
        deleteBatch(this, logs, photos)
        state.clearSelection()
        reloadNow()
    }

    // ── Export ──

    override fun exportZip() = launch {
        // On success the returned path is shown; on failure the exception message, or empty text,
        // is shown.
        runCatching { exportPath(this) }
            .onSuccess { path ->
                reloadNow()
                message("导出完成", "Export Done", path)
            }
            .onFailure { message("导出失败", "Export Failed", it.message.orEmpty()) }
    }

    /**
     * A missing file or no matching viewer app each end in a toast rather than an exception.
     */
    override fun openFile(path: String, mime: String) {
        val uri = SafeStorage.resolveUri(this, path) ?: return toast(state.t("文件不存在", "File not found"))
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivity(view) }.onFailure { toast(state.t("没有可打开此文件的应用", "No app can open this file")) }
    }

    override fun deleteExport(export: ExportRecordEntity) = launch {
        // Calls the top-level two-argument deleteExport, then reloads the export list.
        deleteExport(this, export)
        reloadNow()
    }

    // ── Location and weather ──

    override fun apiSettings(): ApiSettings = ApiSettings(
        weatherApi = prefs.getString("weather_api", "open_meteo") ?: "open_meteo",
        geoApi = prefs.getString("geo_api", "android") ?: "android",
        customWeatherUrl = prefs.getString("weather_api_custom", "") ?: "",
        customGeoUrl = prefs.getString("geo_api_custom", "") ?: "",
        weatherApiKey = prefs.getString("weather_api_key", "") ?: "",
        geoApiKey = prefs.getString("geo_api_key", "") ?: "",
    )

    /**
     * URLs and keys are trimmed before saving; apply writes in the background.
     */
    override fun saveApiSettings(settings: ApiSettings) {
        prefs.edit()
            .putString("weather_api", settings.weatherApi)
            .putString("geo_api", settings.geoApi)
            .putString("weather_api_custom", settings.customWeatherUrl.trim())
            .putString("geo_api_custom", settings.customGeoUrl.trim())
            .putString("weather_api_key", settings.weatherApiKey.trim())
            .putString("geo_api_key", settings.geoApiKey.trim())
            .apply()
    }

    /**
     * Asks for fine location; the result is not handled here.
     */
    override fun requestLocationPermission() = requestLocationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Returns an empty string when no fix is available; callers treat blank as unavailable.
     */
    override suspend fun currentLocationText(): String {
        val location = getCurrentLocation(this) ?: return ""
        return resolveLocationAndWeather(this, prefs, location.latitude, location.longitude)
    }

    /**
     * Builds a diagnostic report; without permission it only requests it, so the test must run
     * again after the grant.
     */
    override suspend fun testLocationServices(): String {
        if (!hasLocationPermission()) {
            requestLocationPermission()
            return state.t("未授予定位权限，已请求授权。", "Location permission is not granted; it has been requested.")
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Lists only enabled providers and shows "none" when the list is empty.
        val providers = manager.getProviders(true).joinToString(", ").ifBlank { state.t("无", "none") }
        val location = getCurrentLocation(this)
            ?: return state.t("定位权限：已授予\n已开启：$providers\n无法获取当前位置", "Location permission: granted\nProviders on: $providers\nNo current location")
        val text = resolveLocationAndWeather(this, prefs, location.latitude, location.longitude)
        return state.t(
            "定位权限：已授予\n已开启：$providers\n当前位置：${location.latitude}, ${location.longitude}\n$text",
            "Location permission: granted\nProviders on: $providers\nCurrent location: ${location.latitude}, ${location.longitude}\n$text",
        )
    }
}
