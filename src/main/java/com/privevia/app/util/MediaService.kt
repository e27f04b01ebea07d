/*
 * Shrinks a stored JPEG by decoding it at a power-of-two sample size and re-encoding it at the
 * given quality through SafeStorage. compressImage reads the bounds, picks the sample size and
 * decodes once. It then writes according to mode: to a separate compressed/ path, over the
 * original after copying it to original/, or straight over the original.
 */
package com.privevia.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.OutputStream
import java.util.Locale

class MediaService {
    /**
     * compressedPath is set only on success in "compressed" mode.
     */
    data class CompressResult(
        val success: Boolean,
        val compressedPath: String? = null
    )

    fun compressImage(
        context: Context,
        relativePath: String,
        mode: String,
        maxSide: Int,
        quality: Int
    ): CompressResult {
        val root = SafeStorage.resolveUri(context, relativePath)
            ?: return CompressResult(false)
        /**
         * For "photos/trip/a.jpg", fileName is "a.jpg" and folder is "trip"; only the first
         * segment is dropped, so "x/y/z/a.jpg" gives "y/z".
         */
        val fileName = relativePath.substringAfterLast('/')
        val folder = relativePath.substringBeforeLast('/').substringAfter('/')
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        /**
         * Only .jpg and .jpeg names, in any letter case, get past this check; other types fail
         * before any read.
         */
        if (ext !in setOf("jpg", "jpeg")) {
            return CompressResult(false)
        }
        // First pass only reads the image dimensions
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsRead = SafeStorage.openInputStream(context, root)?.use { stream ->
            runCatching { BitmapFactory.decodeStream(stream, null, opts) }.isSuccess
        } ?: false
        /**
         * A failed header decode leaves the width or height non-positive, which ends the call
         * here.
         */
        if (!boundsRead || opts.outWidth <= 0 || opts.outHeight <= 0) return CompressResult(false)
        // Power-of-two downsampling until both sides fit within maxSide
        var sample = 1
        /**
         * For example, with 4000x3000 and maxSide 1000, sample goes 1, 2, 4 and stops at 4,
         * because 1000 and 750 no longer exceed 1000.
         */
        while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        /**
         * The stream is opened again because use closed the first one.
         */
        val bitmap = SafeStorage.openInputStream(context, root)?.use { stream ->
            runCatching { BitmapFactory.decodeStream(stream, null, decodeOpts) }.getOrNull()
        } ?: return CompressResult(false)
        return when (mode) {
            "compressed" -> {
                val outUri = SafeStorage.createFile(context, "compressed/$folder", fileName, "image/jpeg")
                    ?: return CompressResult(false)
                val out = SafeStorage.openOutputStream(context, outUri)
                    ?: return CompressResult(false)
                val ok = writeCompressed(bitmap, quality, out)
                bitmap.recycle()
                if (ok) CompressResult(true, "compressed/$folder/$fileName") else CompressResult(false)
            }
            "backup" -> {
                // Keep a copy of the original before overwriting it in place
                val backupPath = "original/$folder/$fileName"
                // A backup is made only when none exists, so repeated runs keep the first
                // original.
                if (SafeStorage.resolveUri(context, backupPath) == null) {
                    val backupUri = SafeStorage.createFile(context, "original/$folder", fileName, "image/jpeg")
                    val input = SafeStorage.openInputStream(context, root)
                    val output = SafeStorage.openOutputStream(context, backupUri)
                    // Without a backup copy the original is not overwritten.
                    if (input == null || output == null) {
                        input?.close()
                        output?.close()
                        // Removes the backup entry created above, since nothing was copied into
                        // it.
                        SafeStorage.delete(context, backupUri)
                        bitmap.recycle()
                        return CompressResult(false)
                    }
                    input.use { src -> output.use { dst -> src.copyTo(dst) } }
                }
                // This overwrites the source in place, so the result carries no new path.
                val out = SafeStorage.openOutputStream(context, root) ?: return CompressResult(false)
                val ok = writeCompressed(bitmap, quality, out)
                bitmap.recycle()
                CompressResult(ok)
            }
            else -> {
                // Any other mode overwrites the original without a backup.
                val out = SafeStorage.openOutputStream(context, root) ?: return CompressResult(false)
                val ok = writeCompressed(bitmap, quality, out)
                bitmap.recycle()
                CompressResult(ok)
            }
        }
    }

    /**
     * use closes the stream even if compress throws; the caller still has to recycle the bitmap.
     */
    private fun writeCompressed(bitmap: Bitmap, quality: Int, stream: OutputStream): Boolean {
        stream.use { output ->
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
    }
}
