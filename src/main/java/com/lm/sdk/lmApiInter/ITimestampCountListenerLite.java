/*
 * Callback receiving a count together with a long array of daytimes and an int array of counts.
 */
package com.lm.sdk.lmApiInter;

public interface ITimestampCountListenerLite {
    void onGetTimestampCountResult(int count, long[] daytimeArray, int[] countArray);
}
