/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the GoMore authorisation replies, with
 * the ring's mcuId.
 */
package com.lm.sdk.inter;

public interface IGoMoreKeyListener {
    void setGoMoreAuthorization(boolean ok, String mcuId);
    void getGoMoreAuthorization(boolean authorized, String mcuId);
}
