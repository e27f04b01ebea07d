package com.privevia.app.data

/**
 * Compile-time constant, so its text is inlined at every use site.
 */
const val DEFAULT_PROJECT_NAME = "Default Project"
