/*
 * Runs the archive service's zip export and returns its String result.
 */
package com.privevia.app

suspend fun exportPath(activity: MainActivity): String {
        return activity.archiveService.exportZip()
    }
