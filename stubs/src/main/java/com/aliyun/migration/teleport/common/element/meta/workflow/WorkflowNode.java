package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host migration framework's node model (the framework is not available).
 */
@Data
public class WorkflowNode {
    private String projectId;
    private String projectName;
    private String workflowId;
    private String workflowName;
    private String nodeId;
    private String nodeName;
    private String nodeType;
    private String description;
    private String script;
    private String dbType;
    private Integer timeout;
    private Integer rerunTimes;
    private Integer rerunInterval;
    private Map<String, Object> paramMap;
    private Map<String, Object> customProperties;
    private List<WorkflowDatasource> dataSources;
    private List<WorkflowFileResource> files;
}
