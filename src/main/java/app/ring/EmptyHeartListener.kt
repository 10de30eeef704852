/*
 * Implements IHeartListenerLite with empty bodies, so every heart progress, result, interval,
 * waveform, stop or error callback has no effect.
 */
package app.ring

import com.lm.sdk.lmApiInter.IHeartListenerLite

class EmptyHeartListener internal constructor() : IHeartListenerLite {
    override fun progress(i: Int) {}
    override fun error(p1: Int, p2: String) {}
    override fun success() {}
    override fun stopHeart() {}
    override fun resultData(p1: Int, p2: Int, p3: Int, p4: Int) {}
    override fun rriData(p1: Int, p2: Int, p3: String) {}
    override fun waveformData(p1: Int, p2: Int, p3: String, p4: List<Int>) {}
}
