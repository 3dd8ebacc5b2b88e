package com.evtetec;

/**
 * Handle over the shared store (Store): open loads the JSON document at dbPath, close saves it.
 */
final class DbAccessImpl extends DbAccess {
    @Override
    public void OpenDatabaseConnection(String dbPath) {
        Core.store().open(dbPath);
    }

    @Override
    public void CloseDatabaseConnection(String dbPath) {
        // dbPath is not used: the one shared store is closed, whatever path it has open.
        Core.store().close();
    }
}
