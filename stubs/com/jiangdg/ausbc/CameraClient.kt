// Stand-in for the USB camera library's client, driving the stand-in device of CameraUvcStrategy.
package com.jiangdg.ausbc

import android.content.Context
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.widget.AspectRatioTextureView

class CameraClient private constructor(private val strategy: CameraUvcStrategy?, val request: CameraRequest?) {
    private var opened = false

    fun openCamera(view: AspectRatioTextureView) {
        strategy?.startPreview()
        opened = true
    }

    fun isCameraOpened() = opened

    fun closeCamera() {
        strategy?.stopPreview()
        opened = false
    }

    fun getCameraStrategy() = strategy

    class Builder(val context: Context) {
        private var strategy: CameraUvcStrategy? = null
        private var request: CameraRequest? = null

        fun setCameraStrategy(strategy: CameraUvcStrategy) = apply { this.strategy = strategy }

        fun setCameraRequest(request: CameraRequest) = apply { this.request = request }

        fun setEnableGLES(enable: Boolean) = this

        fun openDebug(debug: Boolean) = this

        fun build() = CameraClient(strategy, request)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
