package com.evtetec;

/**
 * ServerStatusController in Java (notes/core.md 3.3); issue 3 fills the method bodies.
 */
final class ServerStatusControllerImpl extends ServerStatusController {
    final RunLoop.Listeners<ServerStatusControllerListener> mListeners = new RunLoop.Listeners<>();

    @Override
    public void AddServerStatusControllerListener(ServerStatusControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void GetServerStatus() {
    }

    @Override
    public void GetVersionInfo() {
    }

    @Override
    public void GetGeolocate() {
    }

    @Override
    public void InitializeCache() {
    }
}
