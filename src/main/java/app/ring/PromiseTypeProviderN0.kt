package app.ring

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProviderN0 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
