package com.aliyun.migration.workflow.migration.common.bean;

/**
 * Stand-in for the host migration framework's HTTP methods (the framework is not available).
 */
public enum HttpMethodEnum {
    GET
}
