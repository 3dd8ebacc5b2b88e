/*
 * Immutable error value that carries an ErrorType category, a specific ErrorCode and a
 * description, all set in the constructor.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Its simple name matches java.lang.Error, so within this package Error means this class, while
 * other packages must import it or use the qualified name.
 */
public final class Error implements Serializable {
    final ErrorType mErrorType;
    final ErrorCode mErrorCode;
    final String mErrorDescription;

    public Error(@Nonnull ErrorType errorType, @Nonnull ErrorCode errorCode, @Nonnull String errorDescription) {
        this.mErrorType = errorType;
        this.mErrorCode = errorCode;
        this.mErrorDescription = errorDescription;
    }

    public @Nonnull ErrorType getErrorType() {
        return mErrorType;
    }

    public @Nonnull ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public @Nonnull String getErrorDescription() {
        return mErrorDescription;
    }
}
