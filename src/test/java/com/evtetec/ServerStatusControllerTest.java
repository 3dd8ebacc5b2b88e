/*
 * Checks the callbacks of ServerStatusController for the version check, the status poll and
 * geolocation. Each test builds a controller through create with an app version string, starts a
 * request, and reads the callback's arguments through await. It also covers maintenance mode and a
 * refused connection.
 */
package com.evtetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import stubs.backend.BackendServer;

/** Version check, status poll and geolocation against the backend stand-in. */
public class ServerStatusControllerTest extends UserControllersTestBase {

    @Test
    public void versionStatusFollowsTheAppVersionAndNamesTheServersBackend() throws Exception {
        // Each pair is an app version and the version status the server is expected to report for
        // it.
        String[][] cases = {{"1.9.9", "3"}, {"2.1.0", "2"}, {"2.2.1", "1"}};
        for (String[] c : cases) {
            // Resetting Core before each case means every version starts with a fresh controller.
            Core.reset();
            ServerStatusController status = create("DSC/Android/" + c[0]).GetServerStatusController();
            status.GetVersionInfo();
            Object[] answer = await("OnGetVersionInfo");
            // Index 1 holds the VersionInfo and index 2 the Error.
            assertNull(answer[2]);
            VersionInfo info = (VersionInfo) answer[1];
            // The version string is used as the assert message, so a failure names the case.
            assertEquals(c[0], Integer.parseInt(c[1]), info.getVersionStatus());
            assertEquals(BackendServer.restUrl(), info.getBackendUrl());
        }
    }

    @Test
    public void statusAndGeolocateGiveTheCodesConnectionManagerActsOn() throws Exception {
        ServerStatusController status = create("DSC/Android/2.2.1").GetServerStatusController();
        status.GetServerStatus();
        // For status, index 1 is the Error, and it is null when the server is up.
        assertNull(await("OnGetServerStatus")[1]);
        status.GetGeolocate();
        assertEquals("US", await("OnGetGeolocate")[1]);

        server.setMaintenance(true);
        status.GetServerStatus();
        Error down = (Error) await("OnGetServerStatus")[1];
        assertEquals(ErrorType.HTTP, down.getErrorType());
        assertEquals(ErrorCode.SERVICEUNAVAILABLE, down.getErrorCode());

        // Port 1 on loopback refuses connections: every call after this ends with SERVERNOTFOUND
        // or another HTTP-type error.
        ServerStatusController.setUrlService("http://127.0.0.1:1/rest/");
        status.GetServerStatus();
        assertEquals(ErrorCode.SERVERNOTFOUND, ((Error) await("OnGetServerStatus")[1]).getErrorCode());
        status.GetGeolocate();
        Object[] country = await("OnGetGeolocate");
        // Geolocation still answers, with an empty country and the Error at index 2.
        assertEquals("", country[1]);
        assertEquals(ErrorCode.SERVERNOTFOUND, ((Error) country[2]).getErrorCode());
        status.GetVersionInfo();
        assertEquals(ErrorType.HTTP, ((Error) await("OnGetVersionInfo")[2]).getErrorType());
    }
}
