/*
 * Encodes an edited bitmap as a JPEG in the cache's shared_photos folder and returns a
 * FileProvider content URI for it, or null if any step throws.
 */
package com.privevia.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.privevia.app.data.PhotoRecordEntity
import java.io.File
import java.io.FileOutputStream

internal fun MainActivity.editedPhotoShareUri(photo: PhotoRecordEntity, bitmap: Bitmap): Uri? = runCatching {
    val directory = File(cacheDir, "shared_photos").apply { mkdirs() }
    // Before each write, deletes files older than 24 hours (86,400,000 ms) so shared copies do not
    // pile up.
    directory.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L }?.forEach { it.delete() }
    val file = File(directory, "privevia_edit_${photo.id}_${System.currentTimeMillis()}.jpg")
    val quality = shareImageQuality()
    FileOutputStream(file).use { output -> if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw IllegalStateException("Cannot encode edited photo") }
    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
}.getOrNull()
