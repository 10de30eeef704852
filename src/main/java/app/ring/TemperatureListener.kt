/*
 * Reports a temperature reading in 0.01 degrees as an onMeasurement done event, or its error
 * through the temperature code table; either clears measuring.
 */
package app.ring

import com.lm.sdk.lmApiInter.ITemperatureListenerLite

class TemperatureListener internal constructor(private val module: ChipletRingModule) : ITemperatureListenerLite {
    override fun resultData(temperature: Int) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.measurementDone("temperature", 0, 0, 0, temperature))
    }

    override fun error(code: Int) {
        module.measuring = false
        module.emitEvent("onMeasurement", module.temperatureError(code))
    }
}
