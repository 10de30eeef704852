/*
 * Casts the first call argument to a String-to-Any map, then resolves the promise with false.
 */
package expo.modules.veepooring

import expo.modules.kotlin.Promise

object VeepooRingModuleDefinitionLambda28InlinedAsyncFunctionWithPromise6 : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(
    args: Array<out Any?>,
    promise: Promise
  ) {
    
      @Suppress("UNCHECKED_CAST", "UNUSED_VARIABLE")
      val map = args[0] as Map<kotlin.String, kotlin.Any>
    promise.resolve(false)
  }
}
