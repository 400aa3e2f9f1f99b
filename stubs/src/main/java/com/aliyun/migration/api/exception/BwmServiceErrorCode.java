package com.aliyun.migration.api.exception;

/**
 * Stand-in for the host migration framework's error codes (the framework is not available).
 */
public enum BwmServiceErrorCode {
    FILE_NOT_FOUND,
    BWM_READER_EXPORT_ERROR,
    ADF_CLIENT_FAILED,
    BWM_ADF_LOGIN_ERROR
}
