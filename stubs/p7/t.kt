// Stand-in for the Expo runtime's promise that answers a call from JS; the host implements it.
package p7

interface t {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
