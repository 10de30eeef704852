/*
 * Turns find-ring feedback off via setFindRingFeedback(false), then calls resolve(null) on the
 * held promise.
 */
package app.ring

import Tb.t

internal class ResolveNullTask(private val module: ChipletRingModule, private val promise: t) : Runnable {
    override fun run() {
        module.setFindRingFeedback(false)
        promise.resolve(null)
    }
}
