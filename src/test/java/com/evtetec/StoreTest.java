/*
 * Checks that Store data survives a restart. In the first test, changes are made through
 * Core.store(), written by Core.tick, and read back by a second Store opened on the same path. In
 * the second test, a file that is not a store is kept as a .bak copy, and the store starts empty
 * and is saved over it.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class StoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Core.reset();
    }

    @Test
    public void changesSavedByTheUpdateTickAreThereAtTheNextLaunch() throws Exception {
        // The data folder does not exist yet under the temporary root.
        String path = new File(tmp.getRoot(), "data/dsh.db").getPath();
        DbAccess.createDbAccess().OpenDatabaseConnection(path);
        Store store = Core.store();
        store.put("user", Json.obj("userId", "u-1"));
        // The profiles array is edited in place and then flagged with changed; holding the store's
        // lock keeps the edit and the flag together.
        synchronized (store) {
            store.array("profiles").put(Json.obj("profileId", "p-1", "hoh", true));
            store.changed();
        }
        // The tick writes the flagged changes, as the app's update tick would, before the file is
        // reopened.
        Core.tick();

        // A separate Store opened on the same path has to read the saved data back from the file.
        Store relaunched = new Store();
        relaunched.open(path);
        assertEquals("u-1", relaunched.object("user").optString("userId"));
        assertEquals("p-1", relaunched.array("profiles").optJSONObject(0).optString("profileId"));
    }

    @Test
    public void aFileThatIsNotTheStoreIsSetAsideAndTheStoreStartsEmpty() throws Exception {
        File file = tmp.newFile("dsh.db");
        // The file holds only a short header string, not a store.
        Files.write(file.toPath(), "SQLite format 3\0".getBytes("UTF-8"));

        DbAccess db = DbAccess.createDbAccess();
        db.OpenDatabaseConnection(file.getPath());
        // The store opened empty, so there is no user id.
        assertEquals("", Core.userId());
        Core.store().put("user", Json.obj("userId", "u-2"));
        db.CloseDatabaseConnection(file.getPath());

        // On close, the unreadable original was kept beside the store as a .bak copy.
        assertTrue(new File(file.getPath() + ".bak").isFile());
        db.OpenDatabaseConnection(file.getPath());
        // Reopening reads the u-2 user saved at close.
        assertEquals("u-2", Core.userId());
    }
}
