/*
 * Renders one pager page's photo so it can be zoomed and panned, or shows a text fallback when no
 * bitmap is available. Scale and offset live in state remembered per photo, and the graphics layer
 * reads them. Two handlers write that state: the multi-pointer pinch handler through pointerInput,
 * and a transformable that is enabled only once the photo is zoomed and no pinch is active. A
 * LaunchedEffect passes the scale and zoom flag to photoPreviewPageEffect each time the page, the
 * pager's current page or the scale changes.
 */
package com.privevia.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

@Composable
fun PagerScope.PhotoPreviewPageContent(
    preview: PhotoPreview,
    pagerState: PagerState,
    currentPhotoZoomed: MutableState<Boolean>,
    state: PriveViaState,
    zoomGestureActive: MutableState<Boolean>,
    page: Int,
) {
    val photo = preview.photos[page]
    val bitmap = rememberPreviewImage(photo.filePath)
    // Keying on photo.id ties the remembered scale and offset to this photo, so a different photo
    // in this slot starts at 1x with no offset.
    key(photo.id) {
        val scale = remember { mutableStateOf(1f) }
        val offset = remember { mutableStateOf(Offset.Zero) }
        // The effect restarts whenever scale.value changes, so it runs again on every zoom step as
        // well as on page changes.
        LaunchedEffect(page, pagerState.currentPage, scale.value) {
            photoPreviewPageEffect(page, pagerState, scale, currentPhotoZoomed)
        }
        // Zoom is clamped to the range 1 to 5; for example, a scale of 4 with a zoomChange of 1.5
        // gives 6, which is clamped to 5. Returning to exactly 1 clears the pan so the photo is
        // centred again.
        val previewTransformState = rememberTransformableState { zoomChange, panChange, _ ->
            val nextScale = (scale.value * zoomChange).coerceIn(1f, 5f)
            scale.value = nextScale
            offset.value = if (nextScale == 1f) Offset.Zero else offset.value + panChange
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                // Because the transformable is disabled at 1x or during a pinch, unzoomed drags
                // are not consumed by it, and it never applies the same pinch a second time.
                Image(
                    bitmap = bitmap,
                    contentDescription = photo.fileName,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .pointerInput(photo.id) {
                            // Keyed on photo.id, so the gesture coroutine restarts with the new
                            // state holders when the photo changes.
                            awaitPhotoGestures(zoomGestureActive, scale, offset)
                        }
                        .transformable(
                            state = previewTransformState,
                            enabled = scale.value > 1f && !zoomGestureActive.value,
                        ),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(state.t("无法加载照片", "Unable to load photo"), color = Color.White)
            }
        }
    }
}
