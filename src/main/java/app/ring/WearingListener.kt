/*
 * Decides a wearing check from its heart reading: a reading above 0 bpm means worn, with that heart
 * rate; an error means not worn, with the reason that measurementError gives its code. Only the
 * first of this and WearingTimeoutTask counts, as finishWearingCheck ensures.
 */
package app.ring

import android.os.Handler
import com.lm.sdk.lmApiInter.IHeartListenerLite
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

class WearingListener internal constructor(
    private val settled: AtomicBoolean,
    private val handler: Handler,
    private val module: ChipletRingModule,
    private val promise: Promise
) : IHeartListenerLite {
    override fun resultData(p1: Int, p2: Int, p3: Int, p4: Int) {
        module.finishWearingCheck(settled, handler, promise, p1 > 0, p1, if (p1 > 0) "WORN" else "NOT_WORN")
    }

    override fun error(p1: Int, p2: String?) {
        val reason = module.measurementError("heartRate", p1, p2)["reason"] as String
        module.finishWearingCheck(settled, handler, promise, false, 0, reason)
    }

    override fun progress(i: Int) {}
    override fun success() {}
    override fun stopHeart() {}
    override fun rriData(p1: Int, p2: Int, p3: String?) {}
    override fun waveformData(p1: Int, p2: Int, p3: String?, p4: List<Int>?) {}
}
