/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the ring's capabilities and state,
 * sent after a bind, a connect or a refresh.
 */
package com.lm.sdk.lmApiInter;

import com.lm.sdk.mode.SystemControlLiteBean;

public interface IBindConnectRefreshListenerLite {
    void appBind(SystemControlLiteBean bean);
    void appConnect(SystemControlLiteBean bean);
    void appRefresh(SystemControlLiteBean bean);
}
