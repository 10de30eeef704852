/*
 * Stand-in for the ring vendor's SDK (no registry serves it): a blood-oxygen measurement: progress in
 * percent, the result (heart rate, blood oxygen, temperature in 0.01 degrees), waveform data, and
 * errors (0: not worn, 2: charging).
 */
package com.lm.sdk.lmApiInter;

import java.util.List;

public interface IBloodOxygenListenerLite {
    void progress(int progress);
    void error(int code, String message);
    void success();
    void stopQ2();
    void resultData(int heartRate, int bloodOxygen, int temperature);
    void waveformData(int seq, int number, String data, List<Integer> values);
}
