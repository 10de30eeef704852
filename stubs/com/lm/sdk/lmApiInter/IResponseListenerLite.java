/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the link events of the ring, which
 * LmAPILite.addWLSCmdListener registers.
 */
package com.lm.sdk.lmApiInter;

public interface IResponseListenerLite {
    void lmBleConnecting(int code);
    void lmBleConnectionSucceeded(int code);
    void lmBleConnectionFailed(int code);
    void timeOut(String message);
    void saveData(String data);
}
