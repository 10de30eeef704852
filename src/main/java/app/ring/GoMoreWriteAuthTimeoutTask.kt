/*
 * When run, rejects any pending goMoreAuthPromise with an authorization-write timeout message,
 * then clears it.
 */
package app.ring

internal class GoMoreWriteAuthTimeoutTask(private val module: ChipletRingModule) : Runnable {
    override fun run() {
        module.goMoreAuthPromise?.reject("ERR_RING_CMD_TIMEOUT", "写入 GoMore 授权超时", null)
        module.goMoreAuthPromise = null
    }
}
