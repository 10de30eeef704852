/*
 * Routes bind, connect and refresh events alike to module.resolveCapabilities, passing the
 * SystemControlLiteBean through unchanged, even when it is null.
 */
package app.ring

import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite
import com.lm.sdk.mode.SystemControlLiteBean

class BindConnectRefreshListener internal constructor(private val module: ChipletRingModule) : IBindConnectRefreshListenerLite {
    override fun appBind(bean: SystemControlLiteBean?) { module.resolveCapabilities(bean) }
    override fun appConnect(bean: SystemControlLiteBean?) { module.resolveCapabilities(bean) }
    override fun appRefresh(bean: SystemControlLiteBean?) { module.resolveCapabilities(bean) }
}
