package com.evtetec.labs.readium;

import org.readium.sdk.android.Container;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open books by their native pointer, so the reader web view fragment, which only gets the
 * pointer in its arguments, can find the book the activity opened.
 */
public class ContainerHolder {

    private static final ContainerHolder INSTANCE = new ContainerHolder();

    /**
     * A plain HashMap with no locking. Nothing removes entries, so a container stays reachable
     * until another is put under the same pointer.
     */
    private final Map<Long, Container> mContainers = new HashMap<>();

    public static ContainerHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the container held before under that pointer, or null.
     */
    public Container put(Long id, Container container) {
        return mContainers.put(id, container);
    }

    public Container get(Long id) {
        return mContainers.get(id);
    }
}
