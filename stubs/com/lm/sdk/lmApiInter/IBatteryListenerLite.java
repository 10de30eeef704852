/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the battery reply (flag 0: the level
 * that was asked for) and the level that the ring pushes.
 */
package com.lm.sdk.lmApiInter;

public interface IBatteryListenerLite {
    void battery(int flag, int battery);
    void battery_push(int flag, int battery);
}
