package com.aliyun.migration.api.exception;

import lombok.Getter;

/**
 * Stand-in for the host migration framework's exception (the framework is not available).
 */
@Getter
public class BwmException extends RuntimeException {

    private final BwmServiceErrorCode errorCode;

    public BwmException(BwmServiceErrorCode errorCode, String message) {
        super(message == null ? errorCode.name() : errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode) {
        return new BwmException(errorCode, null);
    }

    public static BwmException asBwmException(BwmServiceErrorCode errorCode, String message) {
        return new BwmException(errorCode, message);
    }
}
