/*
 * Renders the pre-sync scan card's toggle text, picking one of two fixed labels from the expanded
 * flag.
 */
package com.privevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PreSyncScanCardToggleLabel(expanded: MutableState<Boolean>) {
    Text(if (isExpanded(expanded)) "收起" else "详情")
}
