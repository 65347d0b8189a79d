// Stand-in for the Expo runtime's app context, which the host hands each view.
package p7

import android.app.Activity
import android.content.Context
import android.view.View

class c_2(private val activity: Activity?, val listener: (View, String, Map<String, Any?>) -> Unit) {
    fun a(): Activity? = activity

    fun z(): Context? = activity?.applicationContext
}
