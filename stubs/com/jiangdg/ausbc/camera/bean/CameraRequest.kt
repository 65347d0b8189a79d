// Stand-in for the USB camera library's preview request (no registry serves the library).
package com.jiangdg.ausbc.camera.bean

class CameraRequest private constructor(val isFrontCamera: Boolean, val previewWidth: Int, val previewHeight: Int) {
    class Builder {
        private var frontCamera = false
        private var previewWidth = 640
        private var previewHeight = 480

        fun setFrontCamera(front: Boolean) = apply { frontCamera = front }

        fun setPreviewWidth(width: Int) = apply { previewWidth = width }

        fun setPreviewHeight(height: Int) = apply { previewHeight = height }

        fun create() = CameraRequest(frontCamera, previewWidth, previewHeight)
    }
}
