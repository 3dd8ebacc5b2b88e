/*
 * Observer with a single callback that receives a Book each time update is called.
 */
package com.evtetec;

import javax.annotation.Nonnull;

public abstract class BookListener {
    public abstract void update(@Nonnull Book book);
}
