/*
 * When run, rejects any pending userParamsPromise with a user-parameter write timeout message,
 * then clears it.
 */
package app.ring

internal class GoMoreUserInfoTimeoutTask(private val module: ChipletRingModule) : Runnable {
    override fun run() {
        module.userParamsPromise?.reject("ERR_RING_CMD_TIMEOUT", "写入 GoMore 用户参数超时", null)
        module.userParamsPromise = null
    }
}
