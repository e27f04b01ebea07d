/*
 * Maps relative paths under filesDir/privevia to FileProvider content Uris and reads, writes and
 * deletes files through the ContentResolver using those Uris. createFile makes the folder and the
 * file before it builds the Uri. The stream and delete functions turn a null Uri or any thrown
 * error into null or false. clearAll removes the whole tree at once.
 */
package com.privevia.app.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * The app's file store: every file lives under one app-specific folder and is addressed by its
 * relative path ("photos/<node path>/<name>", "exports/<name>" ...). Uris are content Uris of the
 * app's FileProvider, so they can be handed to other apps as they are.
 */
object SafeStorage {
    private fun root(context: Context) = File(context.filesDir, "privevia")

    /**
     * The authority is the package name plus ".fileprovider"; getUriForFile throws if no provider
     * with that authority covers the file.
     */
    private fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * Returns null when no file exists at the relative path.
     */
    fun resolveUri(context: Context, relativePath: String): Uri? =
        File(root(context), relativePath).takeIf { it.isFile }?.let { uriFor(context, it) }

    fun createFile(context: Context, directory: String, fileName: String, mime: String): Uri? = runCatching {
        val file = File(File(root(context), directory).apply { mkdirs() }, fileName)
        // createNewFile leaves an existing file untouched, so reusing a name returns a Uri to the
        // old content.
        file.createNewFile()
        uriFor(context, file)
    }.getOrNull()

    fun openInputStream(context: Context, uri: Uri?): InputStream? =
        uri?.let { runCatching { context.contentResolver.openInputStream(it) }.getOrNull() }

    fun openOutputStream(context: Context, uri: Uri?): OutputStream? =
        uri?.let { runCatching { context.contentResolver.openOutputStream(it, "wt") }.getOrNull() }

    fun delete(context: Context, uri: Uri?): Boolean =
        uri != null && runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)

    fun clearAll(context: Context) {
        // Removes the privevia folder itself along with everything inside it.
        root(context).deleteRecursively()
    }
}
