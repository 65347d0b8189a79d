// Stand-in for the Expo runtime's base of native views, under the name UsbCameraView imports.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import p7.c_2

open class h(context: Context, val appContext: c_2) : LinearLayout(context)
