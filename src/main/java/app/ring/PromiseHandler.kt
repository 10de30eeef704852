/*
 * Logs its second argument, cast to String, through RingLogger, and ignores the argument array.
 */
package app.ring

import Tb.t

class PromiseHandler : (Array<Any?>, t) -> Unit {
    fun handlePromise(args: Array<Any?>, promise: t) {
        RingLogger.log(promise as String)
    }

    override fun invoke(p1: Array<Any?>, p2: t) {
        handlePromise(p1, p2)
    }
}
