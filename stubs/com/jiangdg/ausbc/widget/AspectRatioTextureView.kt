// Stand-in for the USB camera library's preview view. It also plays the renderer that Robolectric
// lacks: attached to a window it gets a SurfaceTexture, so getBitmap gives a blank frame of its size.
package com.jiangdg.ausbc.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView

class AspectRatioTextureView(context: Context) : TextureView(context) {
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val surface = SurfaceTexture(false)
        setSurfaceTexture(surface)
        surfaceTextureListener?.onSurfaceTextureAvailable(surface, width, height)
    }
}
