/*
 * When run, rejects any pending capabilitiesPromise with ERR_RING_CMD_TIMEOUT and a
 * capability-query message, then clears it.
 */
package app.ring

internal class CapabilitiesTimeoutTask(private val module: ChipletRingModule) : Runnable {
    override fun run() {
        module.capabilitiesPromise?.reject("ERR_RING_CMD_TIMEOUT", "查询设备能力超时", null)
        module.capabilitiesPromise = null
    }
}
