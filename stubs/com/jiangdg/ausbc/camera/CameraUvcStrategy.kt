// Stand-in for the USB camera library's UVC camera: a plain stand-in of a device, whose preview draws nothing.
package com.jiangdg.ausbc.camera

import android.content.Context

class CameraUvcStrategy(val context: Context) {
    var isPreviewing = false
        private set

    fun startPreview() {
        isPreviewing = true
    }

    fun stopPreview() {
        isPreviewing = false
    }
}
