/*
 * States GetDownloadStateFor can return for a book. Ordinals follow declaration order, so
 * reordering the constants changes any stored ordinal.
 */
package com.evtetec;

public enum DownloadQueueState {
    DOWNLOADNOTSTARTED,
    DOWNLOADREADBOOK,
    DOWNLOADSTARTED,
    DOWNLOADSTARTPROGRESS,
    DOWNLOADCANCELING,
    DOWNLOADPAUSED,
    ;
}
