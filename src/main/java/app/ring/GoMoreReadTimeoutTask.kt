/*
 * When run, rejects any pending goMoreAuthPromise with a read-timeout message for the mcuId, then
 * clears it.
 */
package app.ring

internal class GoMoreReadTimeoutTask(private val module: ChipletRingModule) : Runnable {
    override fun run() {
        module.goMoreAuthPromise?.reject("ERR_RING_CMD_TIMEOUT", "读取 GoMore mcuId 超时", null)
        module.goMoreAuthPromise = null
    }
}
