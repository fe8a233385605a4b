// Stand-in for Expo's module runtime: the promise that an AsyncFunction settles; the host passes it in.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
