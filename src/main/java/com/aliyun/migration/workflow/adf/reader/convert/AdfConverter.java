/*
 * Turns a loaded ADF package into a WorkflowProjectPackage. The factory becomes the project, each
 * pipeline a workflow and each activity a node, and dependsOn and ExecutePipeline links become
 * relations. convert walks the pipelines and calls toWorkflow for each one. toWorkflow builds
 * nodes through toNode, which takes its script from getNodeContent and its db type from getDbType,
 * then builds relations, then one trigger through toWorkflowTrigger. All ids come from generateId,
 * a hash of a name, so the same name always gives the same id; that is how relations built from
 * plain names line up with nodes and workflows built separately.
 */
package com.aliyun.migration.workflow.adf.reader.convert;

import com.aliyun.dataworks.migrationx.domain.adf.AdfPackage;
import com.aliyun.dataworks.migrationx.domain.adf.Pipeline;
import com.aliyun.dataworks.migrationx.domain.adf.Trigger;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;
import com.aliyun.migration.workflow.migration.common.type.DbType;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class AdfConverter {

    private static final Logger log = LoggerFactory.getLogger(AdfConverter.class);
    /**
     * The factory name is used as both project id and project name. With no pipelines, the
     * returned package carries only the project, and its workflow list is never set.
     */
    public WorkflowProjectPackage convert(AdfPackage adfpackage) throws NoSuchAlgorithmException {
        WorkflowProjectPackage workflowProjectPackage = new WorkflowProjectPackage();

        // convert adf project
        WorkflowProject workflowProject = new WorkflowProject();
        workflowProject.setProjectId(adfpackage.getFactory());
        workflowProject.setName(adfpackage.getFactory());
        workflowProjectPackage.setWorkflowProject(workflowProject);

        List<Workflow> workflowList = new ArrayList<>();

        List<Pipeline> pipelines = adfpackage.getPipelines();
        if (CollectionUtils.isEmpty(pipelines)) {
            log.error("not found pipeline from adfpackage");
            return workflowProjectPackage;
        }

        Map<String, Trigger> triggers = adfpackage.getTriggers();
        for (Pipeline pipeline : pipelines) {
            // Triggers are looked up by pipeline name. A pipeline with no entry gets null and ends
            // up with a near-empty trigger from toWorkflowTrigger.
            Trigger trigger = triggers.get(pipeline.getName());
            Workflow workflow = toWorkflow(workflowProject, pipeline, trigger);
            workflowList.add(workflow);
        }
        workflowProjectPackage.setWorkflowList(workflowList);
        return workflowProjectPackage;
    }

    /**
     * 转换 Workflow
     * @param workflowProject
     * @param pipeline
     * @param trigger
     * @return
     * @throws NoSuchAlgorithmException
     */
    private Workflow toWorkflow(WorkflowProject workflowProject,
                                Pipeline pipeline,
                                Trigger trigger) throws NoSuchAlgorithmException {
        Workflow workflow = new Workflow();
        workflow.setProjectId(workflowProject.getProjectId());
        // The workflow id hashes the bare pipeline name, so an ExecutePipeline activity in another
        // pipeline can rebuild this id from its reference name alone.
        workflow.setWorkflowId(generateId(pipeline.getName()));
        workflow.setWorkflowName(pipeline.getName());
        workflow.setDescription(pipeline.getEtag());

        Pipeline.PipelineProperty properties = pipeline.getProperties();
        // Without properties, the workflow is returned with only ids, name and description: no
        // parameters, nodes, relations or triggers.
        if (Objects.isNull(properties)) {
            return workflow;
        }
        if (Objects.nonNull(properties.getFolder())) {
            workflow.setCategoryValue(properties.getFolder().getName());
        }

        // 参数
        Map<String, Object> paramMap = new HashMap<>();
        JsonObject parameters = pipeline.getProperties().getParameters();
        if (Objects.nonNull(parameters)) {
            for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
                // JsonElement.toString gives JSON text, so a string default keeps its quote marks
                // (abc is stored as "abc" with the quotes), and object values are stored as their
                // JSON.
                paramMap.put(entry.getKey(), entry.getValue().toString());
            }
        }
        workflow.setParamMap(paramMap);

        // nodes
        List<WorkflowNode> nodes = new ArrayList<>();
        for (Pipeline.PipelineProperty.Activity activity : properties.getActivities()) {
            WorkflowNode node = toNode(workflow, activity);
            nodes.add(node);
        }
        workflow.setWorkflowNodes(nodes);

        // relationMaps
        List<RelationPackage> relationPackages = new ArrayList<>();
        for (Pipeline.PipelineProperty.Activity activity : properties.getActivities()) {
            String name = activity.getName();
            // This is the same formula toNode uses for node ids, the workflow name followed
            // directly by the activity name, so relation ends match node ids. For workflow P1 and
            // activity Copy, both hash the text P1Copy.
            String nodeId = generateId(workflow.getWorkflowName() + name);
            // if executePipeline
            // → ExecutePipeline 的 A 节点 与 A pipeline ，建立依赖关系
            if (AdfActivityType.ExecutePipeline.name().equalsIgnoreCase(activity.getType())) {
                String referencePipeline = activity.getTypeProperties().getPipeline().getReferenceName();
                // The referenced pipeline's workflow id is the upstream end and this activity's
                // node the downstream end; the activity's own dependsOn entries follow below.
                relationPackages.add(RelationPackage.builder().from(generateId(referencePipeline))
                                .to(nodeId)
                                .reType(RelationPackage.ReType.NODE_WORKFLOW).build());
            }

            List<Pipeline.PipelineProperty.Activity.DependActivity> dependsOn = activity.getDependsOn();
            // An activity with no dependencies still keeps any ExecutePipeline relation added just
            // above, since that relation is added before this check.
            if (CollectionUtils.isEmpty(dependsOn)) {
                continue;
            }

            for (Pipeline.PipelineProperty.Activity.DependActivity dependActivity : dependsOn) {
                // from -> 依赖
                String activityName = dependActivity.getActivity();
                // The upstream activity is hashed with this workflow's name, so NODE relations
                // only link activities within the same pipeline.
                String activityId = generateId(workflow.getWorkflowName() + activityName);
                // to -> 被依赖
                relationPackages.add(RelationPackage.builder().from(activityId)
                        .to(nodeId)
                        .reType(RelationPackage.ReType.NODE).build());
            }
        }
        workflow.setNodeRelations(relationPackages);

        // trigger
        WorkflowTrigger workflowTrigger = toWorkflowTrigger(workflow, trigger);
        // Each workflow that has properties gets exactly one trigger entry, even when no ADF
        // trigger was found. The list is immutable.
        workflow.setTriggers(ImmutableList.of(workflowTrigger));
        return workflow;
    }

    /**
     * Builds one node. Its node id must stay in step with the formula toWorkflow uses for relation
     * ends, or dependencies would point at ids no node has.
     */
    private WorkflowNode toNode(Workflow workflow, Pipeline.PipelineProperty.Activity activity) throws NoSuchAlgorithmException {
        WorkflowNode workflowNode = new WorkflowNode();
        String workflowName = workflow.getWorkflowName();
        workflowNode.setProjectId(workflow.getProjectId());
        workflowNode.setWorkflowId(workflow.getWorkflowId());
        workflowNode.setNodeId(generateId(workflowName + activity.getName()));
        workflowNode.setNodeName(activity.getName());
        workflowNode.setDescription(activity.getDescription());
        workflowNode.setNodeType(activity.getType());
        workflowNode.setScript(getNodeContent(activity));
        workflowNode.setDbType(getDbType(activity));
        return workflowNode;
    }

    /**
     * 通过 ADF Activity type 获取 db type
     * @param activity
     * @return
     */
    private String getDbType(Pipeline.PipelineProperty.Activity activity) {
        // valueOf is case-sensitive and throws on null or unknown names. The catch turns both into
        // a logged error, and the check below then returns an empty db type.
        String type = activity.getType();
        AdfActivityType adfActivityType = null;
        try {
            adfActivityType = AdfActivityType.valueOf(type);
        } catch (Exception e) {
            log.error("not support this activiity type {}", type, e);
        }
        if (Objects.isNull(adfActivityType)) {
            return "";
        }
        // Only the two notebook and two HDInsight types map to a db type. Any other known type,
        // such as WebActivity or ExecutePipeline, gets an empty string.
        switch (adfActivityType) {
            case DatabricksNotebook:
                return DbType.DATABRICKS.name();
            case HDInsightHive:
                return DbType.HIVE.name();
            case HDInsightSpark:
                return DbType.SPARK.name();
            case SynapseNotebook:
                return DbType.SYNAPSE.name();
            default:
                return "";
        }
    }

    /**
     * For the notebook and HDInsight types the script is the notebook path. For WebActivity it is
     * the method and URL joined by one space, such as POST followed by the URL. Other known types
     * get the whole activity serialized as JSON, while an unknown type gets an empty string, not
     * JSON.
     */
    private static String getNodeContent(Pipeline.PipelineProperty.Activity activity) {
        String type = activity.getType();
        AdfActivityType adfActivityType = null;
        try {
            adfActivityType = AdfActivityType.valueOf(type);
        } catch (Exception e) {
            log.error("not support this activiity type {}", type, e);
        }
        if (Objects.isNull(adfActivityType)) {
            return "";
        }
        switch (adfActivityType) {
            case SynapseNotebook:
            case DatabricksNotebook:
            case HDInsightHive:
            case HDInsightSpark:
                return activity.getTypeProperties().getNotebookPath();

            case WebActivity:
                return activity.getTypeProperties().getMethod() + " " + activity.getTypeProperties().getUrl();
            default:
                return BwmJsonUtil.toJsonString(activity);
        }
    }

    private WorkflowTrigger toWorkflowTrigger(Workflow workflow, Trigger trigger) {
        WorkflowTrigger workflowTrigger = new WorkflowTrigger();
        workflowTrigger.setProjectId(workflow.getProjectId());
        workflowTrigger.setWorkflowId(workflow.getWorkflowId());
        // With no trigger, the result carries only project and workflow ids; name, type and cron
        // stay unset.
        if (Objects.nonNull(trigger)) {
            workflowTrigger.setName(trigger.getName());
            workflowTrigger.setType(trigger.getType());
            // The cron field holds whatever the recurrence object's toString produces.
            workflowTrigger.setCron(trigger.getProperties().getTypeProperties().getRecurrence().toString());
        }
        return workflowTrigger;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns a decimal string taken from the digest. The
     * first getLong reads bytes 0 to 7 and only picks the branch. The returned value is read next:
     * bytes 8 to 15 as a long, or bytes 8 to 11 as an int when the first eight bytes equal
     * Long.MIN_VALUE. That value then goes through Math.abs. Equal inputs always yield equal ids.
     */
    private static String generateId(String input) throws NoSuchAlgorithmException {
        // SHA-256 is a digest every Java platform must provide, so getInstance is not expected to
        // throw here.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

        ByteBuffer buffer = ByteBuffer.wrap(hashBytes);
        long longValue = buffer.getLong();

        if (longValue == Long.MIN_VALUE) {
            return String.valueOf(Math.abs(buffer.getInt()));
        } else {
            return String.valueOf(Math.abs(buffer.getLong()));
        }
    }
}
