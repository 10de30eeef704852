/*
 * Callback interface receiving the outcome of setting lucky numbers and the lucky numbers read
 * back.
 */
package com.lm.sdk.lmApiInter;

public interface ILuckyNumberListenerLite {
    void onSetLuckyNumberResult(boolean result);
    void onGetLuckyNumberResult(int[] luckyNumberArray);
}
