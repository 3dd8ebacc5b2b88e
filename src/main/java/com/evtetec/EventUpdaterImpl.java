/*
 * Keeps at most one daemon thread per process, running Core.tick and then a one-second sleep, so
 * each period is a second plus the tick's own time; stopping interrupts it and clears the handle
 * so a later start makes a new thread.
 */
package com.evtetec;

/**
 * Handle over the single housekeeping thread, which calls Core.tick() about once a second.
 */
final class EventUpdaterImpl extends EventUpdater {
    private static final long PERIOD_MS = 1000;
    private static Thread sThread;

    @Override
    public void StartUpdateThread() {
        synchronized (EventUpdaterImpl.class) {
            if (sThread != null) return;
            sThread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Core.tick();
                    } catch (Throwable t) {
                        Core.log("update tick failed", t);
                    }
                    try {
                        Thread.sleep(PERIOD_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "core-event-updater");
            sThread.setDaemon(true);
            sThread.start();
        }
    }

    @Override
    public void StopUpdateThread() {
        synchronized (EventUpdaterImpl.class) {
            if (sThread == null) return;
            sThread.interrupt();
            sThread = null;
        }
        // Saves pending store changes now instead of waiting for another tick.
        Core.store().save();
    }
}
