/*
 * Checks how Http.getObject turns each kind of server outcome into an Http.Failure with an error
 * type, an error code and a transport flag. setUp starts the server and creates an app controller
 * whose config points Http at it; each test then requests a path through failure, which expects an
 * exception. tearDown stops the server and resets Core.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.backend.BackendServer;

public class HttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(BackendServer.DATA);
        AppController.createAppController(new ApplicationConfig(BackendServer.restUrl(), "channel", "promotion", "application/json",
                "DSC/Android/2.2.1", "en_US", BackendServer.cdnUrl(), tmp.newFolder("files").getPath()), null);
    }

    @After
    public void tearDown() {
        server.stop();
        Core.reset();
    }

    @Test
    public void unreachableOrFailingServerGivesTheHttpCodesOfOfflineAndMaintenanceMode() {
        server.setMaintenance(true);
        // Maintenance mode gives an HTTP-type SERVICEUNAVAILABLE that counts as a transport
        // failure.
        Http.Failure down = failure("status");
        assertEquals(ErrorType.HTTP, down.error.getErrorType());
        assertEquals(ErrorCode.SERVICEUNAVAILABLE, down.error.getErrorCode());
        assertTrue(down.isTransport());
        server.setMaintenance(false);

        Http.Failure missing = failure("no/such/endpoint");
        assertEquals(ErrorType.HTTP, missing.error.getErrorType());
        assertEquals(ErrorCode.NOTFOUND, missing.error.getErrorCode());
        // The server did answer, even with 404, so lastOk stays true.
        assertTrue(Http.lastOk);

        // Port 1 on loopback refuses the connection, which gives SERVERNOTFOUND and clears lastOk.
        ServerStatusController.setUrlService("http://127.0.0.1:1/rest");
        Http.Failure refused = failure("status");
        assertEquals(ErrorType.HTTP, refused.error.getErrorType());
        assertEquals(ErrorCode.SERVERNOTFOUND, refused.error.getErrorCode());
        assertFalse(Http.lastOk);
    }

    @Test
    public void businessErrorBodyGivesAnApplicationErrorWithTheServersDescription() {
        // The server returns an error body for an unknown platform, so the result is an
        // APPLICATION error with the body's description, not a transport failure.
        Http.Failure refused = failure("version?platform=" + Http.enc("no such platform"));
        assertEquals(ErrorType.APPLICATION, refused.error.getErrorType());
        assertEquals(ErrorCode.BADREQUEST, refused.error.getErrorCode());
        assertEquals("UNKNOWN_PLATFORM", refused.error.getErrorDescription());
        assertFalse(refused.isTransport());
    }

    private static Http.Failure failure(String path) {
        try {
            Http.getObject(path);
        } catch (Http.Failure f) {
            return f;
        }
        // fail throws, so the return below it is never reached; it is there only so the method
        // compiles.
        fail("no failure for " + path);
        return null;
    }
}
