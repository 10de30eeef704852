/*
 * Returns the KType of Map<String, Any>: Reflection.typeOf of the Map class with two invariant
 * projections, of String and of Any.
 */
package expo.modules.veepooring

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

object VeepooRingModuleDefinitionLambda28InlinedAsyncFunctionWithPromise5 : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(
    Map::class.java,
    KTypeProjection.invariant(Reflection.typeOf(String::class.java)),
    KTypeProjection.invariant(Reflection.typeOf(Any::class.java))
  )
}
