package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host migration framework's workflow model (the framework is not available).
 */
@Data
public class Workflow {
    private String projectId;
    private String projectName;
    private String workflowId;
    private String workflowName;
    private String description;
    private String categoryValue;
    private Map<String, Object> paramMap;
    private List<WorkflowNode> workflowNodes;
    private List<RelationPackage> nodeRelations;
    private List<WorkflowTrigger> triggers;
}
