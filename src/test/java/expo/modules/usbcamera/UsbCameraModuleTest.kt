/*
 * Checks the path through the module definition. Showing the view emits only onCameraReady,
 * takePicture resolves with the file URI of the path, and isCameraConnected turns from true to
 * false once the host destroys the view.
 */
package expo.modules.usbcamera

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbCameraModuleTest {
    @Test
    fun hostDrivesTheViewThroughTheModuleDefinition() {
        val events = mutableListOf<String>()
        val (definition, view) = showModuleView { _, name, _ -> events += name }
        assertEquals(listOf("onCameraReady"), events)
        val path = kotlin.io.path.createTempDirectory().resolve("a.jpg")
        val promise = HostPromise().also { definition.call(view, "takePicture", listOf(path.toString()), it) }
        assertEquals("file://$path", promise.await())
        assertEquals(true, definition.call(view, "isCameraConnected", emptyList(), null))
        definition.destroy(view)
        assertEquals(false, definition.call(view, "isCameraConnected", emptyList(), null))
    }
}
