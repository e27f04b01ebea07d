/*
 * Packs one photo into a zip in the shared_photos cache folder and returns a FileProvider URI for
 * sharing. Each call first deletes any file in that folder older than a day, which also covers
 * remark copies made by MainActivity. The zip holds the photo under its bare file name and, when
 * asked, a remark.txt entry.
 */
package com.privevia.app

import android.net.Uri
import androidx.core.content.FileProvider
import com.privevia.app.data.PhotoRecordEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SharePhotoSharedUri(
    private val activity: MainActivity,
    private val photo: PhotoRecordEntity,
    private val sourceUri: Uri,
    private val includeRemark: Boolean
) {
    /**
     * Any failure, including an unreadable source, yields null instead of an exception.
     */
    suspend operator fun invoke(): Uri? = runCatching {
        val sharedDir = File(activity.cacheDir, "shared_photos").apply { mkdirs() }
        // Drop shared archives older than a day
        sharedDir.listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L }
            ?.forEach { it.delete() }

        // Keeps only the last path segment for either separator; a blank result becomes
        // "image.jpg".
        val fileName = photo.fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .ifBlank { "image.jpg" }
        // Local time to the second, so two shares of the same photo in one second get the same zip
        // name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // For example, "IMG_1.jpg" gives "PriveVia_IMG_1_<timestamp>.zip"; a name with no dot is
        // used whole.
        val zipFile = File(
            sharedDir,
            "PriveVia_${fileName.substringBeforeLast('.', fileName)}_$timestamp.zip"
        )

        // The photo entry is written first; a null input stream raises an error that runCatching
        // turns into null.
        ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(fileName))
            (activity.contentResolver.openInputStream(sourceUri)
                ?: error("Cannot read source image")).use { input ->
                input.copyTo(zip)
            }
            zip.closeEntry()

            if (includeRemark) {
                zip.putNextEntry(ZipEntry("remark.txt"))
                // Kotlin's toByteArray encodes the remark as UTF-8.
                zip.write(photo.remark.toByteArray())
                zip.closeEntry()
            }
        }
        // The authority must match the app's declared FileProvider.
        FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", zipFile)
    }.getOrNull()
}
