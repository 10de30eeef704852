/*
 * Supplies the KType of String each time this function object is invoked.
 */
package app.ring

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProviderU : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
