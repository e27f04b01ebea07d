/*
 * Wraps two platform calls behind one object: building an ExifInterface from an InputStream, and
 * asking an activity whether to show a permission rationale.
 */
package com.privevia.app

import android.media.ExifInterface

import java.io.InputStream

object ApiCompat {
    /**
     * The InputStream constructor of android.media.ExifInterface needs API level 24 or higher.
     */
    fun exifInterface(inputStream: InputStream): ExifInterface = ExifInterface(inputStream)

    fun shouldShowRequestPermissionRationale(mainActivity: MainActivity, permission: String): Boolean =
        mainActivity.shouldShowRequestPermissionRationale(permission)
}
