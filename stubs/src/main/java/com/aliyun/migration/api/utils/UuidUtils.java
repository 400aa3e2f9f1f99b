package com.aliyun.migration.api.utils;

import java.util.UUID;

/**
 * Stand-in for the host migration framework's UUID helper (the framework is not available).
 */
public class UuidUtils {

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
