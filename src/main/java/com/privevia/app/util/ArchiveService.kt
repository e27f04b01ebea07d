/*
 * Creates uniquely named media files in a folder tree that mirrors a category node's ancestry, and
 * packs project data into one zip export. Each media request goes through createMediaFile, which
 * builds the folder path with nodePath, checks SafeStorage for name clashes, and then asks
 * SafeStorage to create the file. exportZip reads nodes, photos and logs from the DAO. It writes a
 * JSON manifest, two CSV files, the database file when it exists, and every media file it can
 * open, then records the export. Both date formatters are instance fields shared by all of these
 * methods.
 */
package com.privevia.app.util

import android.content.Context
import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.DEFAULT_PROJECT_NAME
import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.collections.ArrayDeque
import kotlin.io.copyTo
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

class ArchiveService(private val context: Context, private val dao: FieldLogDao) {
    private val timestamp = SimpleDateFormat("", Locale.US)
    private val displayTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Photos go under the "photos" root with an image/jpeg MIME type.
     */
    fun createPhotoFile(node: CategoryNodeEntity, nodes: List<CategoryNodeEntity>, capturedAt: Long): CreatedMedia? =
        createMediaFile(node, nodes, capturedAt, "photos", "jpg", "image/jpeg")

    fun createVideoFile(node: CategoryNodeEntity, nodes: List<CategoryNodeEntity>, capturedAt: Long): CreatedMedia? =
        createMediaFile(node, nodes, capturedAt, "videos", "", "video/mp4")

    fun createImportedMediaFile(
        node: CategoryNodeEntity,
        nodes: List<CategoryNodeEntity>,
        capturedAt: Long,
        extension: String
    ): CreatedMedia? {
        // Trimming and lowercasing make " JPG " and "jpg" the same, so the set check below and the
        // saved file name both use the lowercase form.
        val normalized = extension.trim().lowercase(Locale.US).ifBlank { "" }
        val video = normalized in setOf("", "", "", "", "")
        // The directory and the MIME type both come from the one video flag, so they always agree.
        // The file keeps the normalized extension it was given.
        val directory = if (video) "videos" else "photos"
        val mime = if (video) "video/mp4" else "image/jpeg"
        return createMediaFile(node, nodes, capturedAt, directory, normalized, mime)
    }

    /**
     * Returns null only when SafeStorage cannot create the file. The relative path it returns
     * starts with the media root, then the node path, then the file name.
     */
    private fun createMediaFile(
        node: CategoryNodeEntity,
        nodes: List<CategoryNodeEntity>,
        capturedAt: Long,
        directoryName: String,
        extension: String,
        mime: String
    ): CreatedMedia? {
        val path = nodePath(node, nodes)
        val base = "${sanitize(node.name)}-${timestamp.format(Date(capturedAt))}"
        var fileName = "$base.$extension"
        var index = 1
        // Keeps checking until a name does not resolve. For example, if base.jpg and base-001.jpg
        // already exist, the file becomes base-002.jpg.
        while (SafeStorage.resolveUri(context, "$directoryName/$path/$fileName") != null) {
            fileName = "$base-${index.toString().padStart(3, '0')}.$extension"
            index++
        }
        // The parent path and the file name are passed separately, and together they rebuild the
        // exact path that was checked above.
        val uri = SafeStorage.createFile(context, "$directoryName/$path", fileName, mime) ?: return null
        return CreatedMedia(uri, "$directoryName/$path/$fileName", fileName)
    }

    /**
     * Throws IllegalStateException when the target file or its stream cannot be opened. The !!
     * throws if the default project is missing.
     */
    suspend fun exportZip(): String {
        val name = "field-photo-log-${timestamp.format(Date())}.zip"
        val target = SafeStorage.createFile(context, "exports", name, "application/zip")
            ?: throw IllegalStateException("无法创建导出文件，请检查数据目录授权")
        val output = SafeStorage.openOutputStream(context, target)
            ?: throw IllegalStateException("无法写入导出文件")
        val project = dao.findProject(DEFAULT_PROJECT_NAME)!!
        val nodes = dao.getNodes(project.id)
        val photos = dao.getPhotos()
        val logs = dao.getLogs()
        // The use block closes the zip and the output stream before the export record is inserted.
        // Any exception here means no record is written.
        ZipOutputStream(output).use { zip ->
            zip.textEntry("manifest.json", manifest(nodes, photos, logs).toString(2))
            zip.textEntry("logs.csv", logsCsv(nodes, logs))
            zip.textEntry("photos.csv", photosCsv(nodes, photos))
            val database = context.getDatabasePath("field-photo-log.db")
            if (database.exists()) database.inputStream().use { zip.fileEntry(it, "database/field-photo-log.db") }
            // A photo whose path does not resolve or cannot be opened is skipped without an error.
            // Entries are named by the stored file name alone.
            photos.forEach { photo ->
                SafeStorage.openInputStream(context, SafeStorage.resolveUri(context, photo.filePath))
                    ?.use { zip.fileEntry(it, "media/${photo.fileName}") }
            }
        }
        dao.insertExport(ExportRecordEntity(exportedAt = System.currentTimeMillis(), exportPath = "exports/$name", status = "Success"))
        return "exports/$name"
    }

    /**
     * Follows parentId links upward and adds each sanitized name to the front, so Site > Floor >
     * Room becomes Site/Floor/Room. The walk stops at a node with no parent or with a parent id
     * not found in the list.
     */
    private fun nodePath(node: CategoryNodeEntity, nodes: List<CategoryNodeEntity>): String {
        val parts = ArrayDeque<String>()
        var current: CategoryNodeEntity? = node
        while (current != null) {
            parts.addFirst(sanitize(current.name))
            current = current.parentId?.let { parent -> nodes.firstOrNull { it.id == parent } }
        }
        return parts.joinToString(File.separator)
    }

    /**
     * Trims the name and replaces each character in the listed set with '_'. A name that is blank
     * afterwards becomes "node".
     */
    private fun sanitize(name: String) =
        name.trim().map { if (it in charArrayOf()) '_' else it }
            .joinToString("").ifBlank { "node" }

    /**
     * All times are formatted with displayTime. exportedAt is the time the manifest is built.
     */
    private fun manifest(
        nodes: List<CategoryNodeEntity>,
        photos: List<PhotoRecordEntity>,
        logs: List<LogRecordEntity>
    ) = JSONObject()
        .put("exportedAt", displayTime.format(Date()))
        .put("nodes", JSONArray(nodes.map {
            JSONObject().put("", it.id).put("parentId", it.parentId)
                .put("name", it.name).put("sortOrder", it.sortOrder)
        }))
        .put("photos", JSONArray(photos.map {
            JSONObject().put("", it.id).put("nodeId", it.nodeId).put("fileName", it.fileName)
                .put("capturedAt", displayTime.format(Date(it.capturedAt)))
                .put("locationText", it.locationText).put("remark", it.remark)
        }))
        .put("logs", JSONArray(logs.map {
            JSONObject().put("", it.id).put("nodeId", it.nodeId)
                .put("eventTime", displayTime.format(Date(it.eventTime)))
                .put("locationText", it.locationText).put("event", it.event)
                .put("people", it.people).put("notes", it.notes)
        }))

    /**
     * Columns follow the header order. The node name is empty when the log's nodeId matches no
     * node, and every field goes through csv.
     */
    private fun logsCsv(nodes: List<CategoryNodeEntity>, logs: List<LogRecordEntity>) = buildString {
        append("Id,Node,Time,Location,Event,People,DeviceName,Model,Notes\n")
        logs.forEach { log ->
            val node = nodes.firstOrNull { it.id == log.nodeId }?.name.orEmpty()
            append(
                listOf(
                    log.id.toString(), node, displayTime.format(Date(log.eventTime)),
                    log.locationText, log.event, log.people, log.deviceName, log.model, log.notes
                ).joinToString(",") { csv(it) }
            ).append('\n')
        }
    }

    private fun photosCsv(nodes: List<CategoryNodeEntity>, photos: List<PhotoRecordEntity>) = buildString {
        append("Id,Node,CapturedAt,FileName,MediaType,Location,Remark\n")
        photos.forEach { photo ->
            val node = nodes.firstOrNull { it.id == photo.nodeId }?.name.orEmpty()
            // Media type is decided by the file name suffix, ignoring case, so "clip.MKV" is
            // Video.
            val mediaType = when {
                photo.fileName.endsWith("", true) || photo.fileName.endsWith("", true) ||
                    photo.fileName.endsWith(".mkv", true) ||
                    photo.fileName.endsWith("", true) || photo.fileName.endsWith("", true) -> "Video"
                else -> "Photo"
            }
            append(
                listOf(
                    photo.id.toString(), node, displayTime.format(Date(photo.capturedAt)),
                    photo.fileName, mediaType, photo.locationText, photo.remark
                ).joinToString(",") { csv(it) }
            ).append('\n')
        }
    }

    /**
     * Wraps the value in quotes and doubles any inner quotes, so say "hi" becomes "say ""hi""".
     * Commas and line breaks then stay inside one field.
     */
    private fun csv(value: String) = "\"${value.replace("\"", "\"\"")}\""

    private fun ZipOutputStream.textEntry(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Copies until the stream ends. The caller opens and closes the input.
     */
    private fun ZipOutputStream.fileEntry(input: InputStream, name: String) {
        putNextEntry(ZipEntry(name))
        input.copyTo(this)
        closeEntry()
    }
}
