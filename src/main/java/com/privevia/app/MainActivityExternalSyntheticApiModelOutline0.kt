package com.privevia.app

import android.media.ExifInterface

import java.io.InputStream

public object MainActivityExternalSyntheticApiModelOutline0 {
    public fun m(): Unit {
    }

    /**
     * The InputStream constructor of android.media.ExifInterface needs API level 24 or higher.
     */
    public fun m(inputStream: InputStream): ExifInterface = ExifInterface(inputStream)

    public fun m(mainActivity: MainActivity, str: String): Boolean = mainActivity.shouldShowRequestPermissionRationale(str)
}
