/*
 * Supplies the KType of Int each time this function object is invoked.
 */
package app.ring

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProviderP : () -> KType {
    override fun invoke(): KType = typeOf<Int>()
}
