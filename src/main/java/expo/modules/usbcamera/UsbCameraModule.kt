/*
 * Registers the UsbCamera view and routes each host call to it, so every function and the destroy
 * hook act on one view instance.
 */
package expo.modules.usbcamera

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import p7.t

class UsbCameraModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("UsbCamera")

        View(UsbCameraView::class) {
            Events("onCameraReady", "onCameraError", "onCameraState")

            // The view, not this lambda, settles the promise with a file URI or an error code.
            AsyncFunction("takePicture") { view: UsbCameraView, savePath: String, promise: t ->
                view.takePicture(savePath, promise)
            }

            Function("isCameraConnected") { view: UsbCameraView -> view.isCameraConnected() }

            OnViewDestroys { view: UsbCameraView -> view.onDestroy() }
        }
    }
}
