/*
 * Turns find-ring feedback off via tryFindRingFeedback(false), then calls resolve(null) on the
 * held promise.
 */
package app.ring

import expo.modules.kotlin.Promise

internal class FlashLedFinishTask(private val module: ChipletRingModule, private val promise: Promise) : Runnable {
    override fun run() {
        module.tryFindRingFeedback(false)
        promise.resolve(null)
    }
}
