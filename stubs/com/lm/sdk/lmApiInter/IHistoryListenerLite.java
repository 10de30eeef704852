/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the stored records, one call each, then
 * the end of the upload.
 */
package com.lm.sdk.lmApiInter;

import com.lm.sdk.mode.HistoryDataBean;

public interface IHistoryListenerLite {
    void historyData(HistoryDataBean record);
    void historyFinish();
}
