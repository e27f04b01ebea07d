/*
 * Returns the repository's loaded state unchanged, suspending until it is ready.
 */
package com.privevia.app

import com.privevia.app.data.LoadedData

internal suspend fun MainActivity.loadReloadState(): LoadedData {
    return repository.loadState()
}
