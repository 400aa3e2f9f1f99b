package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host migration framework's datasource entry of a package (the framework is not
 * available).
 */
@Data
public class WorkflowDatasource {
    private String datasourceId;
    private String name;
    private String type;
    private Map<String, Object> customProperties;
}
