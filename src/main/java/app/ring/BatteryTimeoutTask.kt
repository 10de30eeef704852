/*
 * When run, rejects any pending batteryPromise with a battery-timeout code and message, then
 * clears it.
 */
package app.ring

internal class BatteryTimeoutTask(private val module: ChipletRingModule) : Runnable {
    override fun run() {
        module.batteryPromise?.reject("ERR_RING_BATTERY_TIMEOUT", "查询电量超时", null)
        module.batteryPromise = null
    }
}
