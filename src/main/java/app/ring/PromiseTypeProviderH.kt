package app.ring

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderH : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
