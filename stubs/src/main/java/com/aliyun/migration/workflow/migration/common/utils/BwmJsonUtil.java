/*
 * Objects parse via org.json; arrays and output use Gson.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the host migration framework's JSON helper (the framework is not available).
 */
public class BwmJsonUtil {

    private static final Gson GSON = new Gson();

    public static JSONObject parseObject(String text) {
        return new JSONObject(text);
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return GSON.fromJson(text, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
