/*
 * Logs its second argument, as text, through RingLogger, and ignores the argument array.
 */
package app.ring

import expo.modules.kotlin.Promise

class PromiseHandler : (Array<Any?>, Promise) -> Unit {
    fun handlePromise(args: Array<Any?>, promise: Promise) {
        RingLogger.log(promise.toString())
    }

    override fun invoke(p1: Array<Any?>, p2: Promise) {
        handlePromise(p1, p2)
    }
}
