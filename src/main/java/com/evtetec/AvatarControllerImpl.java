package com.evtetec;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AvatarController in Java. Store section "avatars": the server's list in its order. Files:
 * images/avatars/{id}/icon, hero, herobg. The avatars' icons are fetched with the avatars (init and
 * SyncAvatarsFromServer wait for the missing ones), since the app decodes GetAvatarIcon without a null check; an icon
 * still missing answers a placeholder PNG and is fetched again. GetAvatarData is never null either.
 */
final class AvatarControllerImpl extends AvatarController {
    /** A grey 8x8 PNG: the icon of an unknown avatar, or of one whose icon file is not there (yet). */
    private static final byte[] PLACEHOLDER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8,
            8, 2, 0, 0, 0, 75, 109, 41, -36, 0, 0, 0, 15, 73, 68, 65, 84, 120, -38, 99, -40, -115, 3, 48, 12, 45, 9, 0, -52, -14, -116, 65,
            -45, 114, 103, 54, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    final RunLoop.Listeners<AvatarControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: avatars and their missing icons.
     * Throws the first failure; AppControllerImpl reports it. An icon the CDN lacks is no failure (the placeholder
     * stands in), an icon the CDN could not be reached for is.
     */
    void initSync() throws Http.Failure {
        // Fetched outside the store lock; the list is stored before icons load, so an icon failure
        // still leaves the new list.
        ArrayList<Avatar> avatars = Json.list(Http.getArray("avatars"), Json::avatar);
        Store store = Core.store();
        synchronized (store) {
            store.put("avatars", Json.array(avatars, Json::of));
        }
        // One count per avatar; with no avatars the wait below returns at once.
        CountDownLatch left = new CountDownLatch(avatars.size());
        Error[] failure = {null};
        for (Avatar avatar : avatars) {
            // Icons already on disk are not fetched again.
            if (file(avatar, "icon").isFile()) {
                left.countDown();
                continue;
            }
            // If a fetch with this key is in flight, the callback joins it and still counts down.
            Assets.download("avatar-icon:" + avatar.getId(), iconUrl(avatar), file(avatar, "icon"), new Assets.Callback() {
                @Override
                public void done(Error error) {
                    // Any icon error is kept; only a transport one fails the step below.
                    if (error != null) failure[0] = error;
                    left.countDown();
                }

                @Override
                public void cancelled() {
                    // Cancelled icons count down too, so the wait cannot hang.
                    left.countDown();
                }
            });
        }
        try {
            left.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the step ends with the icons fetched so far.
            Thread.currentThread().interrupt();
        }
        Error error = failure[0];
        // Assets reports a missing icon (404) as an application error, so it never fails the step;
        // the placeholder stands in.
        if (error != null && new Http.Failure(error).isTransport()) throw new Http.Failure(error);
    }

    @Override
    public void AddAvatarControllerListener(AvatarControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void SyncAvatarsFromServer() {
        Core.work(() -> {
            Error result = Core.attempt(this::initSync);
            ArrayList<Avatar> avatars = GetAvatars();
            mListeners.post(l -> l.OnSyncAvatarsFromServer(result, avatars));
        });
    }

    @Override
    public ArrayList<Avatar> GetAvatars() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list((JSONArray) store.get("avatars"), Json::avatar);
        }
    }

    @Override
    public Avatar GetAvatar(String id) {
        if (id == null) return null;
        for (Avatar avatar : GetAvatars()) if (avatar.getId().equals(id)) return avatar;
        return null;
    }

    @Override
    public void DownloadAvatarIcon(Avatar avatar, String url) {
        Assets.download("avatar-icon:" + avatar.getId(), url, file(avatar, "icon"), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                double progress = total > 0 ? (double) done / total : 0;
                mListeners.post(l -> l.OnAvatarIconDownloadProgress(avatar, progress));
            }

            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnAvatarIconDownloadCompleted(error, avatar));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnAvatarIconDownloadCancelled(avatar));
            }
        });
    }

    @Override
    public void CancelAvatarIconDownload(Avatar avatar) {
        Assets.cancel("avatar-icon:" + avatar.getId());
    }

    /** The icon's bytes; the placeholder for an unknown avatar, or while the icon is missing (its download then starts). */
    @Override
    public byte[] GetAvatarIcon(Avatar avatar) {
        // A copy, so a caller cannot alter the shared placeholder.
        if (avatar == null) return PLACEHOLDER.clone();
        byte[] icon = Assets.read(file(avatar, "icon"));
        if (icon != null) return icon;
        // Skipped while a fetch runs, so repeated calls do not stack listener callbacks on the
        // same job.
        if (!Assets.isRunning("avatar-icon:" + avatar.getId())) DownloadAvatarIcon(avatar, iconUrl(avatar));
        return PLACEHOLDER.clone();
    }

    @Override
    public void GetAvatarIconAsync(Avatar avatar) {
        Core.work(() -> {
            byte[] icon = GetAvatarIcon(avatar);
            mListeners.post(l -> l.OnGetAvatarIcon(avatar, icon));
        });
    }

    /** Fetches the hero and its background; completed (with the first error, if any) once both ended. */
    @Override
    public void DownloadAvatarData(Avatar avatar, String heroUrl, String heroBgUrl) {
        // Shared by both jobs' callbacks, which may run on different workers.
        double[] progress = new double[2];
        Error[] failure = {null};
        boolean[] cancelled = {false};
        AtomicInteger left = new AtomicInteger(2);
        String[] urls = {heroUrl, heroBgUrl};
        String[] names = {"hero", "herobg"};
        for (int i = 0; i < 2; i++) {
            int part = i;
            Assets.download("avatar-" + names[i] + ":" + avatar.getId(), urls[i], file(avatar, names[i]), new Assets.Callback() {
                @Override
                public void progress(long done, long total) {
                    double both;
                    // Locked so the two fractions are read as a pair; e.g. hero 0.5 and background
                    // 0 gives 0.25.
                    synchronized (progress) {
                        progress[part] = total > 0 ? (double) done / total : 0;
                        both = (progress[0] + progress[1]) / 2;
                    }
                    mListeners.post(l -> l.OnAvatarDataDownloadProgress(avatar, both));
                }

                @Override
                public void done(Error error) {
                    // The first error wins; a later one is dropped.
                    if (error != null && failure[0] == null) failure[0] = error;
                    ended();
                }

                @Override
                public void cancelled() {
                    cancelled[0] = true;
                    ended();
                }

                private void ended() {
                    // Whichever job ends last reports; a cancel in either makes the whole download
                    // cancelled.
                    if (left.decrementAndGet() > 0) return;
                    Error error = failure[0];
                    if (cancelled[0]) mListeners.post(l -> l.OnAvatarDataDownloadCancelled(avatar));
                    else mListeners.post(l -> l.OnAvatarDataDownloadCompleted(error, avatar));
                }
            });
        }
    }

    @Override
    public void CancelAvatarDataDownload(Avatar avatar) {
        // Both jobs are cancelled; one already ended is unaffected.
        Assets.cancel("avatar-hero:" + avatar.getId());
        Assets.cancel("avatar-herobg:" + avatar.getId());
    }

    /** Never null: the files there are (heroBg only with the hero), nulls for the rest or for an unknown avatar. */
    @Override
    public AvatarData GetAvatarData(Avatar avatar) {
        // An unknown avatar gets an empty id and no files.
        if (avatar == null) return new AvatarData("", null, null, null);
        byte[] hero = Assets.read(file(avatar, "hero"));
        // The background is read only when the hero exists.
        return new AvatarData(avatar.getId(), Assets.read(file(avatar, "icon")), hero, hero == null ? null : Assets.read(file(avatar, "herobg")));
    }

    @Override
    public void GetAvatarDataAsync(Avatar avatar) {
        Core.work(() -> {
            AvatarData data = GetAvatarData(avatar);
            mListeners.post(l -> l.OnGetAvatarData(avatar, data));
        });
    }

    private static File file(Avatar avatar, String name) {
        return Core.file("images/avatars/" + avatar.getId() + "/" + name);
    }

    private static String iconUrl(Avatar avatar) {
        return "avatars/" + avatar.getId() + "/assets/avatar.jpg";
    }
}
