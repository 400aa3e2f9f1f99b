package com.aliyun.migration.workflow.migration.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host migration framework's Base64 helper (the framework is not available).
 */
public class Base64Tool {

    /**
     * Decodes Base64 text to UTF-8 text; null stays null.
     */
    public static String decode(String base64) {
        if (base64 == null) {
            return null;
        }
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
