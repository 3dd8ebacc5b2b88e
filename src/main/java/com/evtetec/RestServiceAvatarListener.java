/*
 * Single callback, update, which receives a non-null list of Avatar objects.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public abstract class RestServiceAvatarListener {

    public abstract void update(@Nonnull ArrayList<Avatar> RestServiceAvatarListener_avatar);

}
