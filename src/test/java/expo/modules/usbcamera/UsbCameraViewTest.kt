/*
 * Drives UsbCameraView directly, with each view shown in a parent FrameLayout of a chosen size so
 * attach and layout finish first. Events collect in one ordered list, and take returns the file
 * URI or the reject code.
 */
package expo.modules.usbcamera

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import android.widget.FrameLayout
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import p7.c_2

@RunWith(RobolectricTestRunner::class)
class UsbCameraViewTest {
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    private fun show(activity: Activity = newActivity(), width: Int = 1080, height: Int = 1920): UsbCameraView {
        val parent = FrameLayout(activity)
        activity.setContentView(parent)
        val view = UsbCameraView(activity, c_2(activity) { _, name, payload -> events += name to payload })
        parent.addView(view, FrameLayout.LayoutParams(width, height))
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    private fun take(view: UsbCameraView, path: String) = HostPromise().also { view.takePicture(path, it) }.await()

    @Test
    fun previewOpensTheCameraOnceTheSurfaceIsThere() {
        val activity = newActivity()
        // Showing the view must delete a leftover init_crash.txt.
        val crash = File(activity.applicationContext.filesDir, "init_crash.txt").apply { writeText("old") }
        val view = show(activity)
        assertEquals(listOf("onCameraReady" to mapOf("status" to "ready")), events)
        assertTrue(view.isCameraConnected())
        assertFalse(crash.exists())
        // A plain Activity does not implement n, so building the view on it must throw
        // IllegalStateException.
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(runCatching { UsbCameraView(plain, c_2(plain) { _, _, _ -> }) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun previewIsScaledSoA16by9PictureCoversTheParent() {
        // In 1080 by 1920, a 16:9 picture at full height is 1920*16/9 ≈ 3413 wide, so scaleX is
        // 3413/1080 ≈ 3.16 and scaleY stays 1.
        val texture = show().getChildAt(0)
        assertEquals(3.16f, texture.scaleX, 0.01f)
        assertEquals(1f, texture.scaleY, 0.001f)
        // In 1920 by 720, full width gives a picture 1080 high, so scaleY is 1080/720 = 1.5.
        val wide = show(width = 1920, height = 720).getChildAt(0)
        assertEquals(1f, wide.scaleX, 0.001f)
        assertEquals(1.5f, wide.scaleY, 0.001f)
    }

    @Test
    fun takePictureWritesA3by2JpegOrRejects() {
        val view = show()
        val dir = createTempDirectory().toFile()
        for (savePath in listOf("$dir/a.jpg", "file://$dir/b.jpg")) {
            val path = savePath.removePrefix("file://")
            assertEquals("file://$path", take(view, savePath))
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            assertEquals(1080 to 720, bounds.outWidth to bounds.outHeight)
        }
        // A missing directory, a full device and a view never attached all reject with
        // ERR_CAPTURE_FAILED.
        assertEquals("ERR_CAPTURE_FAILED", take(view, "$dir/missing/c.jpg"))
        assertEquals("ERR_CAPTURE_FAILED", take(view, "/dev/full"))
        val unshown = UsbCameraView(view.context, c_2(view.context as Activity) { _, _, _ -> })
        assertEquals("ERR_CAPTURE_FAILED", take(unshown, "$dir/d.jpg"))
    }

    @Test
    fun onDestroyClosesTheCameraAndKeepsTheClient() {
        val activity = newActivity()
        val view = show(activity)
        // Destroying a view closes the camera, yet a later view in the same activity reuses this
        // client and reopens it.
        val client = UsbCameraView.getSharedCameraClient()!!
        view.onDestroy()
        assertFalse(view.isCameraConnected())
        val later = show(activity)
        assertSame(client, UsbCameraView.getSharedCameraClient())
        assertTrue(later.isCameraConnected())
        (later.parent as FrameLayout).removeView(later)
        assertFalse(client.getCameraStrategy()!!.isPreviewing)
    }

    @Test
    fun anotherActivityGetsANewWrapperAndClient() {
        val first = show()
        // A second activity gets a fresh wrapper and client, and the first wrapper then stops
        // answering its activity as base context.
        val wrapper = first.getChildAt(0).context as SafeContextWrapper
        val client = UsbCameraView.getSharedCameraClient()
        val second = show()
        assertNotSame(wrapper, second.getChildAt(0).context)
        assertNotSame(client, UsbCameraView.getSharedCameraClient())
        assertNotSame(first.context, wrapper.baseContext)
    }
}
