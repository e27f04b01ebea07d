/*
 * Shows a full-screen camera that takes one photo and writes it to the content URI passed in the
 * launching intent, then finishes with RESULT_OK. onCreate reads that URI, builds the views and
 * binds CameraX once the camera permission is held, and bindCameraUseCases rebinds preview and
 * capture each time the lens changes. Pinch gestures drive a logical zoom in which values below 1x
 * map to an ultra-wide lens. That lens is found by comparing diagonal fields of view and is either
 * a physical camera behind the logical back camera or a separate back camera. The switchingCamera
 * and captureInProgress flags gate gestures, camera toggling and capture while a rebind or a save
 * is running.
 */
package com.privevia.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.io.File
import java.util.Locale
import kotlin.math.atan
import kotlin.math.sqrt
import kotlin.math.tan

class CameraActivity : ComponentActivity() {
    companion object {
        /**
         * The extra carries the destination as a URI string; if it is missing, onCreate finishes
         * the activity before building any views.
         */
        const val EXTRA_OUTPUT_URI = "com.privevia.app.extra.OUTPUT_URI"
    }

    private lateinit var previewView: PreviewView

    private lateinit var zoomLabel: TextView

    /**
     * Null until the provider future completes; bindCameraUseCases returns without doing anything
     * before then.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Rebuilt on every bind; while it is null, takePhoto only shows a toast.
     */
    private var imageCapture: ImageCapture? = null

    private var camera: Camera? = null

    private var outputUri: Uri? = null

    /**
     * True from the takePicture call until the save or error callback runs on the UI thread; it
     * blocks a second capture, camera toggling and lens switches from pinching.
     */
    private var captureInProgress = false

    /**
     * Only ever DEFAULT_BACK_CAMERA or DEFAULT_FRONT_CAMERA; binding a standalone ultra-wide
     * camera uses a selector by id but leaves this field unchanged.
     */
    private var cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Set only by updateUltraWideInfo; while it is null, logical zoom cannot go below 1x.
     */
    private var ultraWideLens: UltraWideLens? = null

    /**
     * Converts the ultra-wide camera's own zoom ratio to logical zoom by multiplication, e.g. 0.5
     * makes the ultra-wide at 1.0 show as 0.5x.
     */
    private var ultraWideVisualRatio = 1f

    /**
     * Last bounded logical zoom; each pinch step multiplies it by the gesture's scale factor.
     */
    private var requestedLogicalZoom = 1f

    /**
     * Zoom to apply after the next rebind; bindCameraUseCases consumes it and clears it.
     */
    private var pendingLogicalZoom: Float? = null

    private var usingUltraWide = false

    /**
     * True while bindCameraUseCases runs, so pinch and toggle requests arriving then are ignored.
     */
    private var switchingCamera = false

    private var activePhysicalCameraId: String? = null

    /**
     * Kept together with zoomObserver so observeZoom can detach from the previous camera before
     * attaching to the new one; otherwise the old camera's state would keep rewriting the label.
     */
    private var zoomLiveData: LiveData<ZoomState>? = null

    private var zoomObserver: Observer<ZoomState>? = null

    /**
     * updateUltraWideInfo sets exactly one id: a physical id for a lens reached through the
     * logical back camera, or a standalone id for a separate back camera; fov is the diagonal in
     * degrees.
     */
    private data class UltraWideLens(
        val physicalCameraId: String?,
        val standaloneCameraId: String?,
        val fov: Double
    )

    /**
     * If permission is refused, the activity closes, because the screen has nothing to show
     * without the camera.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) bindCamera() else finish()
    }

    private fun isChinese(): Boolean {
        // When no language has been stored, the default "zh" makes the Chinese text win.
        return getSharedPreferences("photo_log_prefs", MODE_PRIVATE).getString("app_language", "zh") == "zh"
    }

    private fun tr(zh: String, en: String): String = if (isChinese()) zh else en

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        outputUri = intent.getStringExtra(EXTRA_OUTPUT_URI)?.let(Uri::parse)
        if (outputUri == null) {
            finish()
            return
        }

        setContentView(createContent())
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun createContent(): FrameLayout {
        previewView = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
        }
        zoomLabel = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0x66000000)
            textSize = 16f
            setPadding(18, 10, 18, 10)
            text = "1.0x  ·  ${tr("双指缩放", "Pinch to zoom")}"
        }
        val root = FrameLayout(this).apply {
            addView(previewView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            addView(zoomLabel, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = 48
            })
        }
        val scaleGestureDetector = ScaleGestureDetector(
            this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // The scale factor is relative to the last event, so at 2.0x a factor of 1.1
                    // requests 2.2x.
                    applyLogicalZoom(requestedLogicalZoom * detector.scaleFactor)
                    return true
                }
            }
        )
        // The listener consumes every event so the preview only zooms; performClick is called at
        // the end of a gesture because the event never reaches the view's own click handling.
        previewView.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                previewView.performClick()
            }
            true
        }

        val density = resources.displayMetrics.density
        val bar = FrameLayout(this).apply {
            setPadding(dp(density, 12), dp(density, 12), dp(density, 12), dp(density, 30))
            setBackgroundColor(0x99000000.toInt())
        }
        bar.addView(Button(this).apply {
            text = tr("拍照", "Capture")
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC0F9D8F.toInt())
            setOnClickListener { takePhoto() }
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(density, 64)
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        bar.addView(cornerControl(density, tr("切换", "Switch")) { toggleCamera() }, FrameLayout.LayoutParams(
            dp(density, 58),
            dp(density, 38),
            Gravity.CENTER_VERTICAL or Gravity.START
        ).apply {
            leftMargin = dp(density, 2)
        })
        bar.addView(cornerControl(density, tr("取消", "Cancel")) { finish() }, FrameLayout.LayoutParams(
            dp(density, 58),
            dp(density, 38),
            Gravity.CENTER_VERTICAL or Gravity.END
        ).apply {
            rightMargin = dp(density, 2)
        })
        root.addView(bar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
        })
        return root
    }

    private fun cornerControl(
        density: Float,
        labelText: String,
        action: () -> Unit
    ): Button {
        return Button(this).apply {
            text = labelText
            textSize = 12f
            minWidth = 0
            minimumWidth = 0
            minimumHeight = 0
            setPadding(dp(density, 8), 0, dp(density, 8), 0)
            setTextColor(Color.WHITE)
            setBackgroundColor(0x66000000)
            setOnClickListener { action() }
        }
    }

    private fun bindCamera() {
        // The listener runs on the main executor, so the provider is stored and the use cases are
        // bound on the UI thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(
            {
                cameraProvider = future.get()
                bindCameraUseCases()
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        // Both the success path and the failure path clear this flag before they apply zoom or
        // retry.
        switchingCamera = true
        try {
            // Unbinding first leaves the new preview and capture pair as the only use cases bound
            // to this lifecycle.
            provider.unbindAll()
            val previewBuilder = Preview.Builder()
            val captureBuilder = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            // A physical ultra-wide lens is reached by pinning both use cases to its physical id
            // while the logical back camera stays bound.
            activePhysicalCameraId = if (usingUltraWide) ultraWideLens?.physicalCameraId else null
            activePhysicalCameraId?.let { physicalId ->
                Camera2Interop.Extender(previewBuilder).setPhysicalCameraId(physicalId)
                Camera2Interop.Extender(captureBuilder).setPhysicalCameraId(physicalId)
            }

            val preview = previewBuilder.build().also { preview ->
                preview.setSurfaceProvider(previewView.surfaceProvider)
            }
            imageCapture = captureBuilder.build()
            // A standalone ultra-wide lens gets a selector filtered by its id; every other case
            // uses the current front or back selector.
            val activeSelector = ultraWideLens
                ?.takeIf { usingUltraWide }
                ?.standaloneCameraId
                ?.let { cameraSelectorForId(it) }
                ?: cameraSelector
            camera = provider.bindToLifecycle(this, activeSelector, preview, imageCapture)
            camera?.cameraInfo?.let { info ->
                if (!usingUltraWide && cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                    updateUltraWideInfo(info, provider)
                }
                observeZoom(info)
            }

            // A zoom left pending by a lens switch wins; otherwise the last requested zoom is
            // applied again, which is 1f after a toggle.
            val pendingZoom = pendingLogicalZoom ?: requestedLogicalZoom
            pendingLogicalZoom = null
            switchingCamera = false
            applyLogicalZoomNow(pendingZoom)
        } catch (error: Exception) {
            // If the ultra-wide fails, the lens is forgotten and the main camera is retried at 1x.
            // The retry runs with usingUltraWide false, so a second failure takes the else branch
            // and finishes.
            switchingCamera = false
            if (usingUltraWide) {
                usingUltraWide = false
                ultraWideLens = null
                activePhysicalCameraId = null
                pendingLogicalZoom = 1f
                Toast.makeText(
                    this,
                    tr("无法打开超广角镜头", "The ultra-wide camera could not be opened"),
                    Toast.LENGTH_LONG
                ).show()
                bindCameraUseCases()
            } else {
                Toast.makeText(
                    this,
                    tr("无法启动相机", "Unable to start camera"),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    private fun observeZoom(info: CameraInfo) {
        zoomObserver?.let { zoomLiveData?.removeObserver(it) }
        val observer = Observer<ZoomState> { state ->
            val logicalZoom = if (usingUltraWide) {
                state.zoomRatio * ultraWideVisualRatio
            } else {
                state.zoomRatio
            }
            zoomLabel.text = String.format(
                Locale.US,
                "%.1fx  ·  %s",
                logicalZoom,
                tr("双指缩放", "Pinch to zoom")
            )
        }
        zoomLiveData = info.zoomState
        info.zoomState.observe(this, observer)
        zoomObserver = observer
    }

    private fun updateUltraWideInfo(info: CameraInfo, provider: ProcessCameraProvider) {
        if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            ultraWideLens = null
            ultraWideVisualRatio = 1f
            return
        }
        val mainCamera = Camera2CameraInfo.from(info)
        // When the main field of view is unknown, the lens is null, so applyLogicalZoom keeps the
        // minimum at 1x whatever this ratio is.
        val mainFov = mainCamera.diagonalFov() ?: run {
            ultraWideLens = null
            ultraWideVisualRatio = 0.6f
            return
        }
        val physicalCandidates = info.physicalCameraInfos
            .mapNotNull { physical ->
                val physicalInterop = Camera2CameraInfo.from(physical)
                physicalInterop.diagonalFov()?.let { fov ->
                    UltraWideLens(physicalInterop.cameraId, null, fov)
                }
            }
            .filter { it.fov > mainFov + 4.0 }
        val standaloneCandidates = provider.availableCameraInfos
            .filter { it.lensFacing == CameraSelector.LENS_FACING_BACK }
            .mapNotNull { candidate ->
                val candidateInterop = Camera2CameraInfo.from(candidate)
                // Skips the main back camera, since it is already the reference lens.
                if (candidateInterop.cameraId == mainCamera.cameraId) return@mapNotNull null
                candidateInterop.diagonalFov()?.let { fov ->
                    UltraWideLens(null, candidateInterop.cameraId, fov)
                }
            }
            .filter { it.fov > mainFov + 4.0 }

        // The widest candidate wins; maxByOrNull returns the first maximum, so a physical lens
        // beats a standalone one with the same field of view.
        val lens = (physicalCandidates + standaloneCandidates).maxByOrNull { it.fov }
        ultraWideLens = lens
        ultraWideVisualRatio = if (lens == null) {
            0.6f
        } else {
            // The ratio is tan(main/2) / tan(wide/2), the width shown by the main lens relative to
            // the ultra-wide. For 80° and 120°: 0.839 / 1.732 ≈ 0.48, which lies within the
            // 0.4–0.9 clamp.
            val mainAngle = Math.toRadians(mainFov / 2.0)
            val ultraWideAngle = Math.toRadians(lens.fov / 2.0)
            (tan(mainAngle) / tan(ultraWideAngle))
                .toFloat()
                .coerceIn(0.4f, 0.9f)
        }
    }

    private fun cameraSelectorForId(cameraId: String): CameraSelector {
        // Requiring the back facing and then filtering by id leaves only the camera with the given
        // id eligible.
        return CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .addCameraFilter { cameras ->
                cameras.filter { candidate ->
                    Camera2CameraInfo.from(candidate).cameraId == cameraId
                }
            }
            .build()
    }

    private fun Camera2CameraInfo.diagonalFov(): Double? {
        // Uses the shortest focal length, the widest view; fov = 2·atan(d / 2f). For a 6.4×4.8 mm
        // sensor, d = 8.0 mm, so a 4.0 mm focal length gives 2·atan(1) = 90°.
        val focal = getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            ?.minOrNull() ?: return null
        val sensor = getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            ?: return null
        if (focal <= 0f) return null
        val diagonal = sqrt(sensor.width * sensor.width + sensor.height * sensor.height).toFloat()
        return Math.toDegrees(2.0 * atan(diagonal / (2.0 * focal)))
    }

    /**
     * Logical zoom is what the user sees: 1x is the main lens, and values below 1x mean the
     * ultra-wide lens. Crossing 1x in either direction rebinds the camera, except during a capture,
     * when the bound camera only zooms. Pinch events are dropped while a rebind is running.
     */
    private fun applyLogicalZoom(logicalZoom: Float) {
        if (switchingCamera) return
        val currentCamera = camera ?: return
        val info = currentCamera.cameraInfo ?: return
        // With no ultra-wide lens, a request below 1x snaps to 1x instead of being clamped to the
        // ratio.
        if (logicalZoom < 1f && ultraWideLens == null) {
            requestedLogicalZoom = 1f
            applyLogicalZoomNow(1f)
            return
        }
        val minimumLogicalZoom = if (ultraWideLens != null) ultraWideVisualRatio else 1f
        // The upper bound is the bound camera's raw maximum ratio, or 8 before the first zoom
        // state arrives.
        val maximumLogicalZoom = info.zoomState.value?.maxZoomRatio ?: 8f
        val boundedZoom = logicalZoom.coerceIn(minimumLogicalZoom, maximumLogicalZoom)
        requestedLogicalZoom = boundedZoom

        val shouldUseUltraWide = boundedZoom < 1f
        if (shouldUseUltraWide != usingUltraWide && !captureInProgress) {
            pendingLogicalZoom = boundedZoom
            usingUltraWide = shouldUseUltraWide
            bindCameraUseCases()
        } else {
            applyLogicalZoomNow(boundedZoom)
        }
    }

    private fun applyLogicalZoomNow(logicalZoom: Float) {
        val currentCamera = camera ?: return
        val cameraControl = currentCamera.cameraControl ?: return
        val info = currentCamera.cameraInfo ?: return
        val zoomState = info.zoomState.value ?: return
        // This reverses the observer's mapping, e.g. logical 0.6 with a ratio of 0.6 becomes raw
        // 1.0. Clamping to the camera's range holds a request beyond either end at that limit.
        val actualZoom = if (usingUltraWide) {
            logicalZoom / ultraWideVisualRatio
        } else {
            logicalZoom
        }.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
        cameraControl.setZoomRatio(actualZoom)
    }

    private fun toggleCamera() {
        // Toggling is ignored during a rebind or a capture, so the use cases are never rebound
        // mid-save.
        if (switchingCamera || captureInProgress) return
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        activePhysicalCameraId = null
        usingUltraWide = false
        // Returning to the back camera keeps any lens found earlier; the bind detects it again on
        // the main back lens anyway.
        if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) ultraWideLens = null
        requestedLogicalZoom = 1f
        bindCameraUseCases()
    }

    private fun takePhoto() {
        if (captureInProgress) return
        val capture = imageCapture
        if (capture == null) {
            Toast.makeText(this, tr("相机仍在启动，请稍候", "Camera is still starting"), Toast.LENGTH_SHORT).show()
            return
        }
        val destination = outputUri ?: return
        captureInProgress = true

        // The photo goes first to a temporary file in cacheDir, which is deleted after the copy or
        // on error.
        val temporaryFile = File.createTempFile("privevia_capture_", ".jpg", cacheDir)
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(temporaryFile).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The callback runs on the main executor, so the stream copy moves to a plain
                    // thread and only the result goes back to the UI thread.
                    Thread {
                        val result = runCatching {
                            // Mode "wt" writes and truncates the destination; a null stream is
                            // turned into a failure by error().
                            contentResolver.openOutputStream(destination, "wt")?.use { output ->
                                temporaryFile.inputStream().use { input -> input.copyTo(output) }
                            } ?: error(tr("无法打开 PriveVia 保存目录", "Unable to open PriveVia destination"))
                        }
                        temporaryFile.delete()
                        runOnUiThread {
                            captureInProgress = false
                            // On success the activity returns RESULT_OK and closes; on failure it
                            // stays open so another photo can be taken.
                            if (result.isSuccess) {
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                Toast.makeText(
                                    this@CameraActivity,
                                    tr("拍摄成功，但保存到 PriveVia 失败", "Capture succeeded, but saving to PriveVia failed"),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }.start()
                }

                override fun onError(exception: ImageCaptureException) {
                    // The temporary file is removed and the flag is cleared so capture can be
                    // tried again.
                    temporaryFile.delete()
                    captureInProgress = false
                    Toast.makeText(
                        this@CameraActivity,
                        tr("拍照失败：", "Photo capture failed: ") + (exception.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    /**
     * The result is truncated, e.g. 12 dp at a density of 2.75 gives 33 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()
}
