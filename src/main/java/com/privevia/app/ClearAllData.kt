/*
 * Clears the repository first, then the storage kept through SafeStorage.
 */
package com.privevia.app

import com.privevia.app.util.SafeStorage

internal suspend fun MainActivity.clearAllData() {
    repository.clearAllData()
    SafeStorage.clearAll(this)
}
