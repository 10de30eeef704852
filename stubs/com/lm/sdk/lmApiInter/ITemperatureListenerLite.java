/*
 * Stand-in for the ring vendor's SDK (no registry serves it): a temperature reading in 0.01 degrees, or
 * its error (2: not worn, 4: charging).
 */
package com.lm.sdk.lmApiInter;

public interface ITemperatureListenerLite {
    void resultData(int temperature);
    void error(int code);
}
