/*
 * Stand-in for expo-modules-core's Module: the base class of an Expo module, with its AppContext,
 * sendEvent and the definition that the host reads. ModuleHolder plays the host's part.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** Where sendEvent hands each event on; ModuleHolder sets it. */
  internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventSink(name, body)
}
