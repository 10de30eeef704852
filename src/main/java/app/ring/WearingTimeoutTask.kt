/*
 * Ends a wearing check that got no heart reading in time as not worn, with the reason TIMEOUT.
 */
package app.ring

import android.os.Handler
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class WearingTimeoutTask(
    private val settled: AtomicBoolean,
    private val handler: Handler,
    private val module: ChipletRingModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        module.finishWearingCheck(settled, handler, promise, false, 0, "TIMEOUT")
    }
}
