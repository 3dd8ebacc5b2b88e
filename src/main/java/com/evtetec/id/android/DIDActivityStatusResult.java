package com.evtetec.id.android;

/**
 * The guest's permission for an activity, as the service reports it.
 */
public interface DIDActivityStatusResult {
    String getActivityCode();

    /**
     * Kept as a string, exactly as the service reports it.
     */
    String getApprovalStatus();
}
