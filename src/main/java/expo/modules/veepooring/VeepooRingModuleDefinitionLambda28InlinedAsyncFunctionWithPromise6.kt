/*
 * Casts the first call argument to a String-to-Any map, then passes false to the promise's a.
 */
package expo.modules.veepooring

import Tb.t

object VeepooRingModuleDefinitionLambda28InlinedAsyncFunctionWithPromise6 : Function2<Array<out Any?>, t, Unit> {
  override fun invoke(
    args: Array<out Any?>,
    promise: t
  ) {
    
      @Suppress("UNCHECKED_CAST", "UNUSED_VARIABLE")
      val map = args[0] as Map<kotlin.String, kotlin.Any>
    promise.a(false)
  }
}
