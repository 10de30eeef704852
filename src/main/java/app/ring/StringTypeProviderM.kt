/*
 * Supplies the KType of String each time this function object is invoked.
 */
package app.ring

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProviderM : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
