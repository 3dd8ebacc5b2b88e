package com.evtetec;

/**
 * DownloadQueue in Java (notes/core.md 3.8), one per process; issue 4 fills the method bodies.
 */
final class DownloadQueueImpl extends DownloadQueue {
    static DownloadQueueImpl sInstance;

    volatile DownloadQueueListener mListener;

    static synchronized DownloadQueueImpl get() {
        if (sInstance == null) sInstance = new DownloadQueueImpl();
        return sInstance;
    }

    @Override
    public void SetDownloadQueueListener(DownloadQueueListener downloadQueueListener) {
        mListener = downloadQueueListener;
    }

    @Override
    public void ToggleDownloadForBook(Book book, boolean forceDataPlanDownload) {
    }

    @Override
    public boolean IsBookInDownloadQueue(Book book) {
        return false;
    }

    @Override
    public DownloadQueueState GetDownloadStateFor(Book book) {
        return DownloadQueueState.DOWNLOADNOTSTARTED;
    }

    @Override
    public double GetDownloadProgressFor(Book book) {
        return 0;
    }

    @Override
    public void PauseDownloadCurrentBook() {
    }

    @Override
    public void ResumeDownloadCurrentBook() {
    }
}
