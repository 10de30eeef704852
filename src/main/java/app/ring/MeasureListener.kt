/*
 * Reports a heart-rate measurement as onMeasurement events: progress, then the result or an error,
 * either of which clears measuring. RRI and waveform data go to the module's handlers, which send
 * them only while waveform streaming is on.
 */
package app.ring

import com.lm.sdk.lmApiInter.IHeartListenerLite

class MeasureListener internal constructor(private val module: ChipletRingModule) : IHeartListenerLite {
    override fun progress(i: Int) {
        module.emitEvent("onMeasurement", module.measurementEvent("progress:heartRate", 0, 0, i))
    }

    override fun error(p1: Int, p2: String?) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.measurementError("heartRate", p1, p2))
    }

    override fun resultData(p1: Int, p2: Int, p3: Int, p4: Int) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.measurementDone("heartRate", p1, p2, p3, p4))
    }

    override fun rriData(p1: Int, p2: Int, p3: String?) = module.handleRriData(p1, p2, p3)

    override fun waveformData(p1: Int, p2: Int, p3: String?, p4: List<Int>?) =
        module.handleWaveformData("heartRate", p1, p2, p3, null)

    override fun success() {}
    override fun stopHeart() {}
}
