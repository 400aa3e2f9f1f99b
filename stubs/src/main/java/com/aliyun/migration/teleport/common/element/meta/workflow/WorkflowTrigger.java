package com.aliyun.migration.teleport.common.element.meta.workflow;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host migration framework's trigger model (the framework is not available).
 */
@Data
public class WorkflowTrigger {
    private String projectId;
    private String projectName;
    private String workflowId;
    private String workflowName;
    private String name;
    private String type;
    private String description;
    private String cron;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Map<String, Object> param;
}
