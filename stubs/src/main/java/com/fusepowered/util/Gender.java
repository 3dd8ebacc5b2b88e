/*
 * Stand-in for the ad and analytics SDK's Gender (com.fusepowered.util): the gender reported for
 * the player, from the app's reader gender codes (0 none given, 1 and 2 the two choices of the
 * reader form).
 */
package com.fusepowered.util;

public enum Gender {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    private final int m_Code;

    Gender(int i_Code) {
        m_Code = i_Code;
    }

    public int getCode() {
        return m_Code;
    }

    /**
     * Any code without a gender, such as 0 or 7, gives UNKNOWN.
     */
    public static Gender getGenderByCode(int i_Code) {
        for (Gender _gender : values()) {
            if (_gender.m_Code == i_Code) {
                return _gender;
            }
        }
        return UNKNOWN;
    }
}
