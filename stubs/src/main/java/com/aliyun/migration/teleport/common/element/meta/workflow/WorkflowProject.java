package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * Stand-in for the host migration framework's project model (the framework is not available).
 */
@Data
public class WorkflowProject {
    private String projectId;
    private String name;
    private String version;
    private String description;
}
