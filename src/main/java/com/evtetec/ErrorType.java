/*
 * Top-level category of an Error, refined by the accompanying ErrorCode.
 */
package com.evtetec;

public enum ErrorType {
    HTTP,
    APPLICATION,
    ;
}
