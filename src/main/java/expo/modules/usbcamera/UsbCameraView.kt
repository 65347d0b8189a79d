/*
 * Embeds a USB camera preview in a view. The constructor wraps the hosting activity, builds one
 * camera client in the companion object that later instances reuse until the activity changes, and
 * adds a texture view scaled to center-crop a 16:9 stream. When the texture's surface becomes
 * available, startPreview opens the camera on it, and destroying the surface stops the preview.
 * takePicture crops the current frame to 3:2 and writes a JPEG on a new thread, settling the
 * promise there. Setup and preview-start failures are logged and written to init_crash.txt in the
 * files directory, which a successful setup deletes.
 */
package expo.modules.usbcamera

import L7.d
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.Keep
import androidx.lifecycle.n
import com.jiangdg.ausbc.CameraClient
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.AspectRatioTextureView
import expo.modules.kotlin.views.h
import p7.c_2
import p7.t

@Keep
class UsbCameraView(context: Context, appContext: c_2) : h(context, appContext) {

    companion object {
        /**
         * Held in the companion, so it outlives any single view and every instance shares it; it
         * is cleared only when the init block sees a different activity.
         */
        private var sharedCameraClient: CameraClient? = null
        /**
         * Its baseContext is compared with each new view's activity to decide whether both shared
         * fields must be rebuilt.
         */
        private var sharedSafeContext: SafeContextWrapper? = null
        
        fun getSharedCameraClient(): CameraClient? = sharedCameraClient
    }

    // Event dispatchers exposed to JS
    private val onCameraReady by d.b(this)
    private val onCameraError by d.b(this)
    private val onCameraState by d.b(this)

    private val textureView: AspectRatioTextureView
    private var permissionReceiver: BroadcastReceiver? = null
    /**
     * Kept with the receiver so onDestroy unregisters it from the same context, then both are
     * nulled.
     */
    private var registeredContext: Context? = null

    init {
        val activityContext = appContext.a() ?: context
        // Checked before any shared state is touched, so a failing check leaves the companion
        // fields as they were.
        if (activityContext !is n) {
            throw IllegalStateException("Cannot initialize UsbCameraView because activityContext is not a LifecycleOwner!")
        }
        
        // If the sharedSafeContext was created with a different activity, recreate it.
        if (sharedSafeContext != null && sharedSafeContext?.baseContext != activityContext) {
            // Releases the old wrapper and drops the client built on it, so the null checks below
            // rebuild both for the current activity.
            sharedSafeContext?.release()
            sharedSafeContext = null
            sharedCameraClient = null
        }

        if (sharedSafeContext == null) {
            sharedSafeContext = SafeContextWrapper(activityContext)
        }
        val safeCtx = sharedSafeContext!!

        // Built on the shared wrapper, the same context the camera client receives.
        textureView = AspectRatioTextureView(safeCtx)

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = android.view.Gravity.CENTER
        addView(textureView, params)
        
        // Scale the TextureView so a 16:9 image covers the whole parent,
        // cropping the overflow instead of stretching the image.
        textureView.addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
            val parent = v.parent as? View ?: return@addOnLayoutChangeListener
            var pw = parent.width.toFloat()
            var ph = parent.height.toFloat()
            val dw = (right - left).toFloat()
            val dh = (bottom - top).toFloat()
            // Early layout passes can report zero sizes, and the scale division below needs a
            // non-zero view size.
            if (dw <= 0 || dh <= 0 || pw <= 0 || ph <= 0) return@addOnLayoutChangeListener
            
            // Assume the hardware stream is 16:9 from the CameraClient configuration below
            val targetRatio = 16f / 9f
            
            // Size of a 16:9 area that fills the parent entirely (Center Crop)
            val widthForParentHeight = ph * targetRatio
            // Example: a 2400x1080 parent gives 1080*16/9 = 1920, which is less than 2400, so ph
            // becomes 2400/(16/9) = 1350; a 1080x1920 parent gives 3413, so pw becomes 3413.
            if (widthForParentHeight < pw) {
                // Parent is wider than target: match the width, crop the height.
                ph = pw / targetRatio
            } else {
                // Parent is taller than target: match the height, crop the width.
                pw = widthForParentHeight
            }
            
            // Scales are relative to the view's own size: with the view at 2400x1080, scaleY =
            // 1350/1080 = 1.25 and scaleX = 1, so 270px of height falls outside the parent.
            v.scaleX = pw / dw
            v.scaleY = ph / dh
        }

            try {
                // Only the first view, or the first after an activity change, builds the client;
                // later views keep its existing request.
                if (sharedCameraClient == null) {
                    // 16:9 preview
                    val request = CameraRequest.Builder()
                        .setFrontCamera(false)
                        .setPreviewWidth(1920)
                        .setPreviewHeight(1080)
                        .create()
                    
                    sharedCameraClient = CameraClient.newBuilder(safeCtx)
                        .setCameraStrategy(com.jiangdg.ausbc.camera.CameraUvcStrategy(safeCtx))
                        .setCameraRequest(request)
                        .setEnableGLES(false)
                        .openDebug(true)
                        .build()
                }
                
                // Clear the crash log left by an earlier init
                try {
                    // Removing the file here means it only remains when the latest setup or
                    // preview start failed.
                    val context = appContext.z()
                    if (context != null) {
                        val file = java.io.File(context.filesDir, "init_crash.txt")
                        if (file.exists()) file.delete()
                    }
                } catch (e: Exception) {}
                
                textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        // The camera is opened only once there is a surface for it to render into.
                        startPreview()
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        try {
                            getSharedCameraClient()?.getCameraStrategy()?.stopPreview()
                        } catch (e: Exception) {
                            android.util.Log.e("UsbCameraView", "SurfaceTextureDestroyed err", e)
                        }
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
                
            } catch (t: Throwable) {
                // writeText below replaces any earlier contents with this message and stack trace.
                val err = "CRASH IN INIT: ${t.message}\n${android.util.Log.getStackTraceString(t)}"
                android.util.Log.e("UsbCameraView", err, t)
                
                try {
                    val context = appContext.z()
                    if (context != null) {
                        val file = java.io.File(context.filesDir, "init_crash.txt")
                        file.writeText(err)
                    }
                } catch (e: Exception) {}
            }
    }

    private fun startPreview() {
        try {
            // The ready event follows only if openCamera returns without throwing.
            sharedCameraClient?.openCamera(textureView)
            onCameraReady.b(mapOf("status" to "ready"))
        } catch (e: Exception) {
            e.printStackTrace()
            val err = "startPreview error: ${e.message}\n${android.util.Log.getStackTraceString(e)}"
            // The error event is posted on the UI thread; with no activity, nothing is sent and
            // only the file records the failure.
            appContext.a()?.runOnUiThread {
                android.util.Log.e("UsbCameraView", err)
                onCameraError.b(mapOf("error" to (e.message ?: "Unknown error")))
            }
            try {
                val context = appContext.z()
                if (context != null) {
                    val file = java.io.File(context.filesDir, "init_crash.txt")
                    // Appended, so text from an earlier init failure is kept.
                    file.appendText("\n\n--- START PREVIEW CRASH ---\n${err}")
                }
            } catch (ex: Exception) {}
        }
    }

    fun isCameraConnected(): Boolean {
        // False when no shared client exists.
        return sharedCameraClient?.isCameraOpened() ?: false
    }



    fun onDestroy() {
        try {
            permissionReceiver?.let { registeredContext?.unregisterReceiver(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        permissionReceiver = null
        registeredContext = null
        
        try {
            // Closes the shared client that other views also use; the client stays in the
            // companion, so a later surface callback reopens it.
            sharedCameraClient?.closeCamera()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun takePicture(savePath: String, promise: t) {
        if (sharedCameraClient == null) {
            // Rejected at once, without touching the texture view.
            promise.reject("ERR_CAMERA_NOT_READY", "Camera client is not initialized", null)
            return
        }

        try {
            // Strip file:// if present
            val path = runCatching { java.net.URI(savePath).path }.getOrNull()?.takeIf { it.length > 0 } ?: savePath.replace("file://", "")
            
            // The frame copy is taken on the calling thread; a null bitmap, for example with no
            // surface yet, leads to the rejection below.
            textureView.bitmap?.let { bitmap ->
                Thread {
                    try {
                        // Center-crop the bitmap to a 3:2 aspect ratio
                        val targetRatio = 1.5f
                        val bitmapRatio = bitmap.width.toFloat() / bitmap.height

                        // Crop only when the ratio differs noticeably from 3:2
                        val finalBitmap = if (Math.abs(bitmapRatio - targetRatio) > 0.05f) {
                            if (bitmapRatio > targetRatio) {
                                // Wider than 3:2 -> Crop left/right
                                val newWidth = (bitmap.height * targetRatio).toInt()
                                // Example: 1920x1080 gives newWidth 1620 and an x offset of
                                // (1920-1620)/2 = 150.
                                Bitmap.createBitmap(bitmap, (bitmap.width - newWidth) / 2, 0, newWidth, bitmap.height)
                            } else {
                                // Taller than 3:2 -> Crop top/bottom
                                val newHeight = (bitmap.width / targetRatio).toInt()
                                // Example: 1080x1920 gives newHeight 720 and a y offset of
                                // (1920-720)/2 = 600.
                                Bitmap.createBitmap(bitmap, 0, (bitmap.height - newHeight) / 2, bitmap.width, newHeight)
                            }
                        } else {
                            bitmap
                        }

                        val file = java.io.File(path)
                        java.io.FileOutputStream(file).use { out ->
                            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                                // The thrown exception is caught below and becomes an
                                // ERR_CAPTURE_FAILED rejection.
                                throw java.io.IOException("Could not write the JPEG to $path")
                            }
                            out.flush()
                        }

                        // Only a cropped copy is recycled; the bitmap taken from the view is left
                        // as is.
                        if (finalBitmap != bitmap) {
                            finalBitmap.recycle()
                        }
                        promise.resolve("file://$path")
                    } catch (ex: Exception) {
                        promise.reject("ERR_CAPTURE_FAILED", ex.message, ex)
                    }
                }.start()
            } ?: run {
                promise.reject("ERR_CAPTURE_FAILED", "Could not get bitmap from TextureView", null)
            }
        } catch (ex: Exception) {
            // Catches only what throws on the calling thread; errors in the worker thread are
            // reported as ERR_CAPTURE_FAILED.
            promise.reject("ERR_CAPTURE_EXCEPTION", ex.message ?: "Capture threw an exception", ex)
        }
    }
}
