package expo.modules.usbcamera

import android.app.Activity
import androidx.lifecycle.n
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import p7.t

/** The host's activity, which the view asks to be its lifecycle owner. */
class HostActivity : Activity(), n

/** The host's promise: [await] answers "file://…" when resolved, or the reject code. */
class HostPromise : t {
    private val done = CountDownLatch(1)
    private var answer: Any? = null

    override fun resolve(value: Any?) {
        answer = value
        done.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        answer = code
        done.countDown()
    }

    fun await(): Any? {
        done.await(10, TimeUnit.SECONDS)
        return answer
    }
}
