package com.evtetec;

import java.util.ArrayList;

/**
 * AvatarController in Java (notes/core.md 3.9); issue 4 fills the method bodies.
 */
final class AvatarControllerImpl extends AvatarController {
    final RunLoop.Listeners<AvatarControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: avatars and their missing icons (step 4).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void AddAvatarControllerListener(AvatarControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncAvatarsFromServer() {
    }

    @Override
    public ArrayList<Avatar> GetAvatars() {
        return new ArrayList<>();
    }

    @Override
    public Avatar GetAvatar(String id) {
        return null;
    }

    @Override
    public void DownloadAvatarIcon(Avatar avatar, String url) {
    }

    @Override
    public void CancelAvatarIconDownload(Avatar avatar) {
    }

    @Override
    public byte[] GetAvatarIcon(Avatar avatar) {
        return null;
    }

    @Override
    public void GetAvatarIconAsync(Avatar avatar) {
    }

    @Override
    public void DownloadAvatarData(Avatar avatar, String heroUrl, String heroBgUrl) {
    }

    @Override
    public void CancelAvatarDataDownload(Avatar avatar) {
    }

    @Override
    public AvatarData GetAvatarData(Avatar avatar) {
        return null;
    }

    @Override
    public void GetAvatarDataAsync(Avatar avatar) {
    }
}
