package com.aliyun.dataworks.common.spec.utils;

import java.util.UUID;

/**
 * Stand-in for the spec library's UUID helper (the library is not available).
 */
public class UuidUtils {

    public static String genUuidWithoutHorizontalLine() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
