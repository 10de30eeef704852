/*
 * Completes a GoMore authorization write through the same goMoreAuthPromise and goMoreAuthTimeout
 * fields as the read listener, reporting the ok flag and mcuId; the read callback does nothing.
 */
package app.ring

import com.lm.sdk.inter.IGoMoreKeyListener

class GoMoreAuthorizationSetListener internal constructor(private val module: ChipletRingModule) : IGoMoreKeyListener {
    override fun setGoMoreAuthorization(ok: Boolean, mcu: String?) {
        module.goMoreAuthTimeout?.let { module.handler.removeCallbacks(it) }
        module.goMoreAuthTimeout = null
        // A null mcu is sent as an empty string.
        module.goMoreAuthPromise?.resolve(
            mapOf("ok" to ok, "mcuId" to (mcu ?: ""))
        )
        module.goMoreAuthPromise = null
    }
    override fun getGoMoreAuthorization(authorized: Boolean, mcu: String?) {}
}
