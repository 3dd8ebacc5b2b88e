/*
 * Declares the callbacks a caller implements to receive avatar sync, icon and data download,
 * cancel and get events, matching the controller's operations by name. Error arguments are
 * nullable, while every avatar or avatar list argument is marked non-null. Progress arrives as a
 * double whose range is not fixed here. Instances are registered through
 * AvatarController.AddAvatarControllerListener.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class AvatarControllerListener {
    public abstract void OnSyncAvatarsFromServer(@CheckForNull Error error, @Nonnull ArrayList<Avatar> avatars);
    public abstract void OnAvatarIconDownloadProgress(@Nonnull Avatar avatar, double progress);
    public abstract void OnAvatarIconDownloadCompleted(@CheckForNull Error error, @Nonnull Avatar avatar);
    public abstract void OnAvatarIconDownloadCancelled(@Nonnull Avatar avatar);
    public abstract void OnGetAvatarIcon(@Nonnull Avatar avatar, @CheckForNull byte[] icon);
    public abstract void OnAvatarDataDownloadProgress(@Nonnull Avatar avatar, double progress);
    public abstract void OnAvatarDataDownloadCompleted(@CheckForNull Error error, @Nonnull Avatar avatar);
    public abstract void OnAvatarDataDownloadCancelled(@Nonnull Avatar avatar);
    public abstract void OnGetAvatarData(@Nonnull Avatar avatar, @CheckForNull AvatarData avatarData);
}
