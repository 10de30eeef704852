/*
 * Single-method callback reporting whether writing menstrual history succeeded.
 */
package com.lm.sdk.lmApiInter;

public interface IMenstrualHistoryListenerLite {
    void onWriteMenstrualHistoryResult(boolean result);
}
