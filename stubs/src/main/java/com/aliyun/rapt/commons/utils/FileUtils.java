package com.aliyun.rapt.commons.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a file helper library (not available): reads a file as UTF-8 text.
 */
public class FileUtils {

    public static String readFileToString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }
}
