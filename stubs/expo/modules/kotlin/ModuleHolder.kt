/*
 * Stand-in for the Expo modules host: it creates a module with its AppContext, runs OnCreate and
 * OnDestroy, calls a function by name with arguments as the JavaScript app does, and hands each
 * event that the module sends on to onEvent.
 */
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

class ModuleHolder<T : Module>(val module: T, appContext: AppContext) {
  /** Receives each event that the module sends: its name and body. */
  var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  init {
    module.appContext = appContext
    module.eventSink = { name, body -> onEvent(name, body) }
  }

  val definition = module.definition()

  fun create() = definition.onCreate?.invoke()

  fun destroy() = definition.onDestroy?.invoke()

  /** Calls a Function and gives back its value. */
  fun call(name: String, vararg args: Any?): Any? = function(name, async = false).body(arrayOf(*args))

  /**
   * Calls an AsyncFunction and gives back its promise: a returned value resolves it and a thrown
   * exception rejects it, unless the function settles the promise itself.
   */
  fun callAsync(name: String, vararg args: Any?): SettledPromise {
    val function = function(name, async = true)
    val promise = SettledPromise()
    try {
      val value = function.body(if (function.takesPromise) arrayOf(*args, promise) else arrayOf(*args))
      if (!function.takesPromise) promise.resolve(value.takeUnless { it == Unit })
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  private fun function(name: String, async: Boolean) =
    definition.functions[name]?.takeIf { it.async == async }
      ?: throw IllegalArgumentException("${definition.name} has no ${if (async) "AsyncFunction" else "Function"} $name")
}

/** The JavaScript side of a promise: the first outcome counts, as in JavaScript. */
class SettledPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    settled = true
    this.code = code
    this.message = message
  }

  override fun toString() = if (!settled) "pending" else code?.let { "rejected $it: $message" } ?: "resolved $value"
}
