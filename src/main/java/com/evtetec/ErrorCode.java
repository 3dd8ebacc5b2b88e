/*
 * Failure codes that Error carries alongside an ErrorType, with UNKNOWN as the first constant.
 */
package com.evtetec;

public enum ErrorCode {
    UNKNOWN,
    BADREQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    NOTFOUND,
    REQUESTTIMEOUT,
    INTERNALSERVERERROR,
    SERVICEUNAVAILABLE,
    JSONPARSEERROR,
    INTERNALAPPLICATIONERROR,
    SERVERNOTFOUND,
    ;
}
