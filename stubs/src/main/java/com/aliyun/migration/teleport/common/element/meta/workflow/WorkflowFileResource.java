package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.Data;

/**
 * Stand-in for the host migration framework's file resource model (the framework is not
 * available).
 */
@Data
public class WorkflowFileResource {
    private String fileId;
    private String name;
    private String path;
    private String folder;
    private String fileType;
}
