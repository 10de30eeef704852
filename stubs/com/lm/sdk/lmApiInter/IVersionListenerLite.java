/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the software and hardware version reply.
 */
package com.lm.sdk.lmApiInter;

public interface IVersionListenerLite {
    void versionResult(String software, String hardware);
}
