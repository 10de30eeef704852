/*
 * Completes a GoMore authorization read: the get callback cancels goMoreAuthTimeout, hands
 * goMoreAuthPromise a map of the authorized flag and mcuId, then clears it; the set callback does
 * nothing.
 */
package app.ring

import com.lm.sdk.inter.IGoMoreKeyListener

class GoMoreAuthorizationGetListener internal constructor(private val module: ChipletRingModule) : IGoMoreKeyListener {
    override fun setGoMoreAuthorization(ok: Boolean, mcu: String?) {}
    override fun getGoMoreAuthorization(authorized: Boolean, mcu: String?) {
        module.goMoreAuthTimeout?.let { module.handler.removeCallbacks(it) }
        module.goMoreAuthTimeout = null
        // A null mcu is sent as an empty string, so the map never holds null.
        module.goMoreAuthPromise?.resolve(
            mapOf("authorized" to authorized, "mcuId" to (mcu ?: ""))
        )
        module.goMoreAuthPromise = null
    }
}
