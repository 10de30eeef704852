/*
 * Supplies the KType of t on every call, as a function object.
 */
package app.ring

import Tb.t
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderD : () -> KType {
    override fun invoke(): KType = typeOf<t>()
}
