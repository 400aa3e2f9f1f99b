package com.aliyun.migration.teleport.common.element.meta.workflow;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the host migration framework's relation model (the framework is not available): an
 * edge from one node (or workflow) to another.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelationPackage {
    private String from;
    private String to;
    private ReType reType;

    public enum ReType {
        NODE,
        NODE_WORKFLOW
    }
}
