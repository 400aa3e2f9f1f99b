package com.aliyun.migration.workflow.migration.common.bean;

/**
 * Stand-in for the host migration framework's log levels for HTTP calls (the framework is not
 * available).
 */
public enum LogLevel {
    info
}
