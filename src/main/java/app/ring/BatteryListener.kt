/*
 * Settles a pending battery query: a callback with flag 0 cancels the module's batteryTimeout and
 * hands the level to batteryPromise.
 */
package app.ring

import com.lm.sdk.lmApiInter.IBatteryListenerLite

class BatteryListener internal constructor(private val module: ChipletRingModule) : IBatteryListenerLite {
    override fun battery(flag: Int, battery: Int) {
        // Other flag values are ignored and leave the promise pending for a later callback or
        // BatteryTimeoutTask.
        if (flag == 0) {
            module.batteryTimeout?.let { module.handler.removeCallbacks(it) }
            module.batteryTimeout = null
            module.batteryPromise?.resolve(battery)
            // Clearing the field turns any repeat callback into a no-op through the ?. calls.
            module.batteryPromise = null
        }
    }

    override fun battery_push(p1: Int, p2: Int) {}
}
