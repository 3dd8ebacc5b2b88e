/*
 * Callbacks a download queue reports per Book: a cancel request, a finished cancel, completion
 * with a nullable Error, a data-plan confirmation, and progress as a double.
 */
package com.evtetec;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class DownloadQueueListener {
    public abstract void OnBookQueueDownloadCanceled(@Nonnull Book book);
    public abstract void OnBookQueueDownloadCancelRequested(@Nonnull Book book);
    public abstract void OnBookQueueDownloadComplete(@CheckForNull Error error, @Nonnull Book book);
    public abstract void OnBookDownloadDataPlanConfirmation(@Nonnull Book book);
    public abstract void OnBookQueueDownloadProgress(@Nonnull Book book, double progress);
}
