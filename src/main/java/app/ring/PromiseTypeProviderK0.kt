package app.ring

import Tb.t
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderK0 : () -> KType {
    override fun invoke(): KType = typeOf<t>()
}
