package com.evtetec.id.android.constants;

/**
 * Marks the guest wrapper; the guest keys it reads are written where they are used, and the token
 * keys live in DIDToken.
 */
public interface DIDGuestConst {
}
