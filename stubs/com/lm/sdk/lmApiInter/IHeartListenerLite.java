/*
 * Stand-in for the ring vendor's SDK (no registry serves it): a heart-rate measurement: progress in
 * percent, the result (heart rate, HRV, stress, temperature in 0.01 degrees), RRI and waveform data,
 * and errors (0: not worn, 2: charging).
 */
package com.lm.sdk.lmApiInter;

import java.util.List;

public interface IHeartListenerLite {
    void progress(int progress);
    void error(int code, String message);
    void success();
    void stopHeart();
    void resultData(int heartRate, int hrv, int stress, int temperature);
    void rriData(int seq, int number, String data);
    void waveformData(int seq, int number, String data, List<Integer> values);
}
