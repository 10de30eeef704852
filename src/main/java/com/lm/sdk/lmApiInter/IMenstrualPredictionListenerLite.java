/*
 * Single callback delivering menstrual prediction data: status, region, date number, menstrual and
 * ovulation timestamp arrays, and three period values.
 */
package com.lm.sdk.lmApiInter;

public interface IMenstrualPredictionListenerLite {
    void onGetMenstrualPrediction(int menstrualStatus, int region, int dateNumber, long[] menstrualTimestamps, long[] ovulationTimestamps, int menstrualDefaultPeriod, int ovulationPeriod, int leutealPeriod);
}
