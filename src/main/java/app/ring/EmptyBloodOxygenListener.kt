/*
 * Implements IBloodOxygenListenerLite with empty bodies, so blood-oxygen progress, results,
 * waveforms, stop and error callbacks are all discarded.
 */
package app.ring

import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite

class EmptyBloodOxygenListener internal constructor() : IBloodOxygenListenerLite {
    override fun progress(i: Int) {}
    override fun error(p1: Int, p2: String) {}
    override fun success() {}
    override fun stopQ2() {}
    override fun resultData(p1: Int, p2: Int, p3: Int) {}
    override fun waveformData(p1: Int, p2: Int, p3: String, p4: List<Int>) {}
}
