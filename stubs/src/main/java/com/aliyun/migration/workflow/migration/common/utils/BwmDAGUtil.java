package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the host migration framework's DAG helper (the framework is not available).
 */
public class BwmDAGUtil {

    /**
     * Ids of the nodes that no relation of the workflow leads to, in node order.
     */
    public static List<String> findHeadNodeIds(Workflow workflow) {
        return nodesNotIn(workflow, RelationPackage::getTo);
    }

    /**
     * Ids of the nodes that no relation of the workflow leaves from, in node order.
     */
    public static List<String> findTailNodeIds(Workflow workflow) {
        return nodesNotIn(workflow, RelationPackage::getFrom);
    }

    private static List<String> nodesNotIn(Workflow workflow, Function<RelationPackage, String> end) {
        List<RelationPackage> relations = workflow.getNodeRelations() == null ? List.of() : workflow.getNodeRelations();
        Set<String> ends = relations.stream().map(end).filter(Objects::nonNull).collect(Collectors.toSet());
        List<WorkflowNode> nodes = workflow.getWorkflowNodes() == null ? List.of() : workflow.getWorkflowNodes();
        return nodes.stream().filter(Objects::nonNull).map(WorkflowNode::getNodeId)
            .filter(id -> !ends.contains(id)).collect(Collectors.toList());
    }
}
