/*
 * Builds the body of the photo preview dialog: a top bar with a page counter and share, delete and
 * close buttons, a pager of photos, an optional remark, and previous/next buttons. The page
 * position lives in the passed PagerState, and each page is drawn by PhotoPreviewPageContent,
 * which is handed the same two zoom flags read here. Button actions go through PriveViaActions,
 * while closing and deleting clear state.photoPreview. The buttons act on currentPhoto, which the
 * caller supplies separately from the pager's current page.
 */
package com.privevia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privevia.app.data.PhotoRecordEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: the two MutableState flags and the pager state belong to the caller.
 */
internal class PhotoPreviewDialogContent(
    private val pagerState: PagerState,
    private val currentPhoto: PhotoRecordEntity,
    private val preview: PhotoPreview,
    private val actions: PriveViaActions,
    private val state: PriveViaState,
    private val zoomGestureActive: MutableState<Boolean>,
    private val currentPhotoZoomed: MutableState<Boolean>,
    private val scope: CoroutineScope
) {
    /**
     * Reads the page and zoom flags during composition, so a change in any of them recomposes this
     * content.
     */
    @Composable
    operator fun invoke() {
        // With 3 photos, page 0 disables Previous and page 2 (lastIndex) disables Next; with one
        // photo both stay disabled.
        val canPrevious = pagerState.currentPage > 0
        val canNext = pagerState.currentPage < preview.photos.lastIndex
        // Paging is disabled while a zoom gesture is active or the current photo is zoomed.
        val pagerScrollEnabled = !zoomGestureActive.value &&
            !currentPhotoZoomed.value
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The counter is one-based, so page 0 of 3 shows "1 / 3". Its fixed width keeps
                // the buttons from shifting as the digits change.
                Text(
                    text = "${pagerState.currentPage + 1} / ${preview.photos.size}",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.width(54.dp)
                )
                // weight(1f) gives the buttons whatever width the counter leaves, and horizontal
                // scrolling lets the five buttons be reached when they do not fit.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    TextButton(onClick = { actions.sharePhoto(currentPhoto) }) { ShareButtonLabel(state) }
                    // The second argument is true only when the photo has a non-blank remark.
                    TextButton(onClick = { actions.sharePhotoAsFile(currentPhoto, currentPhoto.remark.isNotBlank()) }) { ShareFileButtonLabel(state) }
                    TextButton(onClick = { actions.sharePhoto(currentPhoto, true) }) { ShareCopyButtonLabel(state) }
                    // Delete does not act at once. It replaces state.dialog with a Confirm whose
                    // lambda runs the deletion, and both labels come from state.t with Chinese and
                    // English text.
                    TextButton(onClick = {
                        state.dialog =
                            AppDialog.Confirm(
                                state.t("删除照片", "Delete Photo"),
                                state.t("确定删除“" + currentPhoto.fileName + "”？", "Delete “" + currentPhoto.fileName + "”?"),
                                {
                                    actions.deletePhoto(currentPhoto)
                                    // Clearing the preview after deleting closes the dialog
                                    // instead of leaving it on the removed photo.
                                    state.photoPreview = null
                                }
                            )
                    }) { DeleteButtonLabel(state) }
                    TextButton(onClick = { state.photoPreview = null }) { CloseButtonLabel(state) }
                }
            }
            // userScrollEnabled only blocks swiping. The buttons below still page while a photo is
            // zoomed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                userScrollEnabled = pagerScrollEnabled
            ) { page ->
                PhotoPreviewPageContent(preview, pagerState, currentPhotoZoomed, state, zoomGestureActive, page)
            }
            if (currentPhoto.remark.isNotBlank()) {
                Text(
                    text = currentPhoto.remark,
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // animateScrollToPage suspends, so it is launched in scope. The target is computed
                // at click time and kept in range by the enabled flag.
                TextButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                    enabled = canPrevious
                ) {
                    PreviousButtonLabel(state)
                }
                TextButton(
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                    enabled = canNext
                ) {
                    NextButtonLabel(state)
                }
            }
        }
    }
}
