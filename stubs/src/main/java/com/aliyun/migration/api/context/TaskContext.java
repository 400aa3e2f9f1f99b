package com.aliyun.migration.api.context;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import lombok.Data;

/**
 * Stand-in for the host migration framework's task context (the framework is not available).
 */
@Data
public class TaskContext {
    private Datasource readerDatasource;
    private String sourceFilePackage;
    private WorkflowProjectPackage workflowProjectPackage;
}
