/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the replies to the name, serial,
 * collection-period and reset commands.
 */
package com.lm.sdk.lmApiInter;

public interface ISystemControlListenerLite {
    void setBlueToolName(boolean success);
    void readBlueToolName(int code, String name);
    void getSerialNum(String serial);
    void setSerialNum(boolean success);
    void setCollection(boolean success);
    void getCollection(int interval);
    void reset();
}
