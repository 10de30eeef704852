/*
 * Stand-in for expo-modules-core's Promise (the Expo modules runtime is the host program, which
 * cannot build or load here): how an AsyncFunction settles its JavaScript promise.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
