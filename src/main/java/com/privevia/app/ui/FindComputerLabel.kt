/*
 * Renders the find-computer button label, which switches to a searching text while the discovering
 * flag is set. Both language variants go to state.t.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FindComputerLabel(state: PriveViaState, discovering: MutableState<Boolean>) {
    Text(
        state.t(
            if (isDiscovering(discovering)) "搜索中..." else "搜索电脑",
            if (isDiscovering(discovering)) "Searching..." else "Find Computer"
        )
    )
}
