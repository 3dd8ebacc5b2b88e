package com.evtetec;

/**
 * ServerStatusController in Java: server status, version check and geolocation, each answered
 * through the listeners.
 */
final class ServerStatusControllerImpl extends ServerStatusController {
    /** The status poll runs every 10 s while offline: it must not wait long. */
    private static final int STATUS_TIMEOUT_MS = 8000;

    final RunLoop.Listeners<ServerStatusControllerListener> mListeners = new RunLoop.Listeners<>();

    @Override
    public void AddServerStatusControllerListener(ServerStatusControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void GetServerStatus() {
        Core.work(() -> {
            // The answer body is not read; listeners get only the error, if any.
            Error e = Core.attempt(() -> Http.send("GET", "status", null, STATUS_TIMEOUT_MS));
            mListeners.post(l -> l.OnGetServerStatus(e));
        });
    }

    /** The app version is the last part of the user agent ("DSC/Android/2.2.1"); an empty backendUrl keeps the current one. */
    @Override
    public void GetVersionInfo() {
        Core.work(() -> {
            VersionInfo[] info = {null};
            Error e = Core.attempt(() -> {
                String agent = Core.config().getUserAgent();
                VersionInfo answer = Json.versionInfo(Http.getObject("version?platform=android&appVersion="
                        + Http.enc(agent.substring(agent.lastIndexOf('/') + 1))));
                // An empty backendUrl from the server becomes the current service URL, so
                // listeners get that instead of "".
                info[0] = new VersionInfo(answer.getVersionStatus(), answer.getBackendUrl().isEmpty() ? Core.serviceUrl() : answer.getBackendUrl(),
                        answer.getWebviewUrl());
            });
            // Copied to an effectively final local for the lambda; it is null when the call
            // failed.
            VersionInfo i = info[0];
            mListeners.post(l -> l.OnGetVersionInfo(i, e));
        });
    }

    /** The country the server places this device in; "" with the error when it can't tell. */
    @Override
    public void GetGeolocate() {
        Core.work(() -> {
            String[] country = {""};
            Error e = Core.attempt(() -> country[0] = Json.str(Http.getObject("geolocate"), "country"));
            String c = country[0];
            mListeners.post(l -> l.OnGetGeolocate(c, e));
        });
    }

    /** The file cache's directories. */
    @Override
    public void InitializeCache() {
        // mkdirs returns false for a directory that already exists, so calling this again does no
        // harm.
        for (String dir : new String[]{"books", "samples", "images", "tmp"}) Core.file(dir).mkdirs();
    }
}
