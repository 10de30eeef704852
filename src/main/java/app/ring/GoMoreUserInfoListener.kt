/*
 * Settles a GoMore user-parameter write: setUserInfoResult cancels userParamsTimeout and passes
 * the ok flag to userParamsPromise before clearing it; read results are ignored.
 */
package app.ring

import com.lm.sdk.inter.IGoMoreUserListener

class GoMoreUserInfoListener internal constructor(private val module: ChipletRingModule) : IGoMoreUserListener {
    override fun setUserInfoResult(ok: Boolean) {
        module.userParamsTimeout?.let { module.handler.removeCallbacks(it) }
        module.userParamsTimeout = null
        module.userParamsPromise?.resolve(ok)
        module.userParamsPromise = null
    }
    override fun getUserInfoResult(p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int, p7: Int) {}
}
