/*
 * Supplies the nullable Long? KType, so the described type admits null.
 */
package app.ring

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LongTypeProviderI : () -> KType {
    override fun invoke(): KType = typeOf<Long?>()
}
