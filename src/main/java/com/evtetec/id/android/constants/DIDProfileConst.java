/*
 * Declares the string keys used to read and write fields of a guest profile JSON object. The
 * constants are plain strings and carry no behavior, so any code that parses or builds a profile
 * must use exactly these spellings.
 */
package com.evtetec.id.android.constants;

public interface DIDProfileConst {
    // Profile JSON Keys
    final static String PROFILE_KEY = "profile";
    /**
     * DIDExternalData writes several of these same strings as literals ("dateOfBirth",
     * "firstName", "middleName", "lastName", "prefix", "suffix", "gender", "languagePreference")
     * rather than through these constants, so renaming a value here does not change what that
     * class writes.
     */
    final static String DATE_OF_BIRTH_KEY = "dateOfBirth";
    final static String FIRST_NAME_KEY = "firstName";
    final static String MIDDLE_NAME_KEY = "middleName";
    final static String LAST_NAME_KEY = "lastName";
    final static String PREFIX_KEY = "prefix";
    final static String SUFFIX_KEY = "suffix";
    final static String PRONUNCIATION_NAME_KEY = "pronunciationName";
    final static String GENDER_KEY = "gender";

    final static String REGISTRATION_DATE_KEY = "registrationDate";
    final static String EMAIL_KEY = "email";
    final static String REGION_KEY = "region";
    final static String COUNTRY_CODE_DETECTED_KEY = "countryCodeDetected";
    final static String AGE_BAND_KEY = "ageBand";
    final static String AGE_BAND_ASSUMED = "ageBandAssumed";
    final static String COMPLETE_KEY = "complete";
    final static String EMAIL_VERIFIED_KEY = "emailVerified";
    final static String LANGUAGE_PREFERENCE_KEY = "languagePreference";
    final static String USERNAME_KEY = "username";
    final static String SWID_KEY = "swid";
    final static String PARENT_EMAIL_KEY = "parentEmail";
    final static String LINKED_ACCOUNTS_AVAILABLE = "linkedAccountsAvailable";
    final static String ADDRESSES_KEY = "addresses";
    final static String REFERENCE_ID = "referenceId";
    final static String PARENT_EMAIL_VERIFIED = "parentEmailVerified";
    final static String PHONES_KEY = "phones";
}
