package app.ring

import Tb.t
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderH : () -> KType {
    override fun invoke(): KType = typeOf<t>()
}
