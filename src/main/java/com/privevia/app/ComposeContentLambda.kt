/*
 * Supplies the Compose content that draws the app UI from the activity's shared state.
 */
package com.privevia.app

import androidx.compose.runtime.Composable
import com.privevia.app.ui.PriveViaApp

internal class ComposeContentLambda(
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        PriveViaApp(activity.state, activity)
    }
}
