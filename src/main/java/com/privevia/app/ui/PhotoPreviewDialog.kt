/*
 * Shows a full-screen pager over a preview's photos and supplies helpers for its pages. The dialog
 * creates the pager, the zoom flags and a scope and passes them to PhotoPreviewDialogContent. Each
 * page reports through photoPreviewPageEffect whether it is zoomed, and currentPhotoZoomed holds
 * that report for the current page. Images are decoded off the main thread through
 * rememberPreviewImage. The button labels choose between Chinese and English text with state.t.
 */
package com.privevia.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The full-screen preview of state.photoPreview: a pager over its photos. */
@Composable
internal fun PhotoPreviewDialog(state: PriveViaState, actions: PriveViaActions, preview: PhotoPreview) {
    // The page count is read from preview.photos.size and paging starts at initialIndex.
    val pagerState = rememberPagerState(initialPage = preview.initialIndex) { preview.photos.size }
    val zoomGestureActive = remember { mutableStateOf(false) }
    val currentPhotoZoomed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Dismissing clears state.photoPreview. PriveViaApp composes this dialog only while that field
    // is set, so the dialog goes away.
    Dialog(
        onDismissRequest = { state.photoPreview = null },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // coerceIn keeps the page inside the list; for example, page 5 of a 3-photo list shows
            // photo 2. For an empty list the range is empty and coerceIn throws.
            val current = preview.photos[pagerState.currentPage.coerceIn(preview.photos.indices)]
            PhotoPreviewDialogContent(pagerState, current, preview, actions, state, zoomGestureActive, currentPhotoZoomed, scope)()
        }
    }
}

/** While this page is the current one, the pager stops paging as long as it is zoomed in. */
internal fun photoPreviewPageEffect(
    page: Int,
    pagerState: PagerState,
    scale: MutableState<Float>,
    currentPhotoZoomed: MutableState<Boolean>,
) {
    // Only the current page writes the flag, so a zoomed page off screen does not stop paging. For
    // example, scale 1.5 sets true and 1.0 sets false.
    if (page == pagerState.currentPage) currentPhotoZoomed.value = scale.value > 1f
}

@Composable
internal fun rememberPreviewImage(filePath: String): ImageBitmap? {
    val context = LocalContext.current
    // produceState yields null first and restarts when filePath changes. Callers therefore show
    // their placeholder until decoding on Dispatchers.IO finishes.
    val image by produceState<ImageBitmap?>(null, filePath) {
        value = withContext(Dispatchers.IO) { decodePreview(context, filePath) }
    }
    return image
}

/**
 * Null when decodeEditorBitmap cannot decode the file.
 */
internal fun decodePreview(context: Context, filePath: String): ImageBitmap? =
    decodeEditorBitmap(context, filePath)?.asImageBitmap()

/**
 * All labels are in RowScope so they sit inside a button row. All are white for the black
 * background except Delete.
 */
@Composable
internal fun RowScope.ShareButtonLabel(state: PriveViaState) {
    Text(state.t("分享", "Share"), color = Color.White)
}

@Composable
internal fun RowScope.ShareFileButtonLabel(state: PriveViaState) {
    Text(state.t("分享文件", "Share File"), color = Color.White)
}

@Composable
internal fun RowScope.ShareCopyButtonLabel(state: PriveViaState) {
    Text(state.t("带备注分享", "Share with Remark"), color = Color.White)
}

@Composable
internal fun RowScope.DeleteButtonLabel(state: PriveViaState) {
    Text(state.t("删除", "Delete"), color = Color(0xFFFF8A80))
}

@Composable
internal fun RowScope.CloseButtonLabel(state: PriveViaState) {
    Text(state.t("关闭", "Close"), color = Color.White)
}

@Composable
internal fun RowScope.PreviousButtonLabel(state: PriveViaState) {
    Text(state.t("上一张", "Previous"), color = Color.White)
}

@Composable
internal fun RowScope.NextButtonLabel(state: PriveViaState) {
    Text(state.t("下一张", "Next"), color = Color.White)
}
