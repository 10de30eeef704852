/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the GoMore sleep records (overviews and
 * stagings), then the end of the upload, or that there is none.
 */
package com.lm.sdk.inter;

import com.lm.sdk.mode.GoMoreSleep;

public interface IGoMoreListener {
    void overviewOfSleep(GoMoreSleep data);
    void sleepStaging(GoMoreSleep data);
    void dataUploadFinish();
    void noSleepData();
}
