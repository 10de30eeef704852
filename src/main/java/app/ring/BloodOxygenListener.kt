/*
 * Reports a blood-oxygen measurement as onMeasurement events: progress, then the result or an
 * error, either of which clears measuring. Waveform data goes to the module's handler, which sends
 * it only while waveform streaming is on.
 */
package app.ring

import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite

class BloodOxygenListener internal constructor(private val module: ChipletRingModule) : IBloodOxygenListenerLite {
    override fun progress(i: Int) {
        module.emitEvent("onMeasurement", module.measurementEvent("progress:bloodOxygen", 0, 0, i))
    }

    override fun error(p1: Int, p2: String?) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.measurementError("bloodOxygen", p1, p2))
    }

    // p1 heart rate, p2 blood oxygen, p3 temperature in 0.01 degrees.
    override fun resultData(p1: Int, p2: Int, p3: Int) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.measurementDone("bloodOxygen", p1, 0, 0, p3, p2))
    }

    override fun waveformData(p1: Int, p2: Int, p3: String?, p4: List<Int>?) =
        module.handleWaveformData("bloodOxygen", p1, p2, p3, null)

    override fun success() {}
    override fun stopQ2() {}
}
