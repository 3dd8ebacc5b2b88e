package com.evtetec;

/**
 * Handle over the process-wide callback queue (RunLoop): Update delivers the queued listener callbacks.
 */
final class ThreadPoolRunLoopImpl extends ThreadPoolRunLoop {
    @Override
    public void Update() {
        // The returned count is not needed; callbacks beyond MAX_PER_UPDATE wait for the next
        // Update.
        RunLoop.drain();
    }
}
