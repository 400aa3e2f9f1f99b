package com.aliyun.migration.teleport.common.element.meta;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host migration framework's datasource model (the framework is not available).
 */
@Data
public class Datasource {
    private Map<String, String> properties;
    private OperaterType operaterType;

    public enum OperaterType {
        AUTO,
        MANUAL
    }
}
