/*
 * Supplies the KType of Boolean each time this function object is invoked.
 */
package app.ring

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProviderF : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
