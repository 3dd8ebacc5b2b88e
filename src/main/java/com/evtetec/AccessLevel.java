package com.evtetec;

/**
 * Levels of access to content.
 */
public enum AccessLevel {
    /** All */
    ALL,
    /** Subscriber Only */
    SUBSCRIBERONLY,
    /** Token User Only */
    TOKENUSERONLY;
}
