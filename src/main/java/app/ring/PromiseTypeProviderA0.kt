/*
 * Supplies the KType of Promise on every call, as a function object.
 */
package app.ring

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderA0 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
