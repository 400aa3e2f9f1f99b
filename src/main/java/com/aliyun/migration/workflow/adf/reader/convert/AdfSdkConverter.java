/*
 * Converts Azure Data Factory SDK models (pipelines, activities, datasets, linked services and
 * schedule triggers) into the internal workflow model. toWorkflow builds one Workflow per
 * pipeline: each activity becomes a WorkflowNode through toWorkflowNode, each dependsOn entry
 * becomes an edge, and matching schedule triggers get cron expressions. getNodeContent picks a
 * handler by activity type; most handlers store the activity JSON as the script and attach the
 * linked service as datasource, while Script, Hive, Databricks notebook, Synapse notebook and
 * stored procedure handlers try to fetch the real script text. Container activities (ForEach,
 * IfCondition, Switch, Until) are turned into separate sub-workflows that are appended to the task
 * context's WorkflowProjectPackage, and the parent node records their ids in custom properties.
 */
package com.aliyun.migration.workflow.adf.reader.convert;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.adf.reader.tools.AdfCustomNameUtil;
import com.aliyun.migration.workflow.adf.reader.tools.AdfDbrClient;
import com.aliyun.migration.workflow.adf.reader.tools.AdfSdkClient;
import com.aliyun.migration.workflow.adf.reader.tools.AzureBlobClient;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;
import com.aliyun.migration.workflow.migration.common.utils.BwmDAGUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmIdValidateUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.azure.resourcemanager.datafactory.models.Activity;
import com.azure.resourcemanager.datafactory.models.ActivityDependency;
import com.azure.resourcemanager.datafactory.models.AzureBlobStorageLinkedService;
import com.azure.resourcemanager.datafactory.models.AzureFunctionActivity;
import com.azure.resourcemanager.datafactory.models.AzureMLBatchExecutionActivity;
import com.azure.resourcemanager.datafactory.models.AzureMLExecutePipelineActivity;
import com.azure.resourcemanager.datafactory.models.AzureMLUpdateResourceActivity;
import com.azure.resourcemanager.datafactory.models.CustomActivity;
import com.azure.resourcemanager.datafactory.models.DataLakeAnalyticsUsqlActivity;
import com.azure.resourcemanager.datafactory.models.DatabricksNotebookActivity;
import com.azure.resourcemanager.datafactory.models.DatabricksSparkJarActivity;
import com.azure.resourcemanager.datafactory.models.DatabricksSparkPythonActivity;
import com.azure.resourcemanager.datafactory.models.Dataset;
import com.azure.resourcemanager.datafactory.models.DatasetResource;
import com.azure.resourcemanager.datafactory.models.ForEachActivity;
import com.azure.resourcemanager.datafactory.models.HDInsightHiveActivity;
import com.azure.resourcemanager.datafactory.models.HDInsightMapReduceActivity;
import com.azure.resourcemanager.datafactory.models.HDInsightPigActivity;
import com.azure.resourcemanager.datafactory.models.HDInsightSparkActivity;
import com.azure.resourcemanager.datafactory.models.HDInsightStreamingActivity;
import com.azure.resourcemanager.datafactory.models.IfConditionActivity;
import com.azure.resourcemanager.datafactory.models.LinkedService;
import com.azure.resourcemanager.datafactory.models.LinkedServiceReference;
import com.azure.resourcemanager.datafactory.models.LinkedServiceResource;
import com.azure.resourcemanager.datafactory.models.ParameterSpecification;
import com.azure.resourcemanager.datafactory.models.PipelineResource;
import com.azure.resourcemanager.datafactory.models.RecurrenceFrequency;
import com.azure.resourcemanager.datafactory.models.ScheduleTrigger;
import com.azure.resourcemanager.datafactory.models.ScheduleTriggerRecurrence;
import com.azure.resourcemanager.datafactory.models.ScriptActivity;
import com.azure.resourcemanager.datafactory.models.ScriptActivityScriptBlock;
import com.azure.resourcemanager.datafactory.models.SqlServerStoredProcedureActivity;
import com.azure.resourcemanager.datafactory.models.SwitchActivity;
import com.azure.resourcemanager.datafactory.models.SwitchCase;
import com.azure.resourcemanager.datafactory.models.SynapseNotebookActivity;
import com.azure.resourcemanager.datafactory.models.SynapseSparkJobDefinitionActivity;
import com.azure.resourcemanager.datafactory.models.TriggerPipelineReference;
import com.azure.resourcemanager.datafactory.models.TriggerResource;
import com.azure.resourcemanager.datafactory.models.UntilActivity;
import com.azure.resourcemanager.datafactory.models.UserProperty;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kotlin.text.Charsets;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * ADF API模型转BWM内部模型
 */
public class AdfSdkConverter {
    private static final Logger log = LoggerFactory.getLogger(AdfSdkConverter.class);
    public static final String SCRIPT_PATH = "script";
    /**
     * Category value given to every sub-workflow built by the three buildSubWorkflow methods.
     */
    private static final String DEFAULT_CUSTOM_SUBWORKFLOW_CATEGORY = "custom";
    /**
     * Used only by getScriptByBlob, to download Hive scripts from blob storage into the resolved
     * local path before they are read.
     */
    private AzureBlobClient blobClient;
    /**
     * Resolves linked services by reference name; convertDataSet, setNodeDatasource and
     * getHiveScript all look services up through it.
     */
    private AdfSdkClient client;
    /**
     * Exports a Databricks notebook by workspace path when no local copy of that notebook exists
     * under the working directory.
     */
    private AdfDbrClient adfDbrClient;
    /**
     * Passed to every nested converter as well; it holds the WorkflowProjectPackage that collects
     * sub-workflows and the reader datasource properties that carry scriptDownloadSwitch.
     */
    private TaskContext taskContext;

    public AdfSdkConverter(AdfSdkClient client, AzureBlobClient blobClient, AdfDbrClient adfDbrClient, TaskContext taskContext) {
        this.blobClient = blobClient;
        this.client = client;
        this.adfDbrClient = adfDbrClient;
        this.taskContext = taskContext;
    }

    public WorkflowDatasource convertDataSet(DatasetResource datasetResource) {
        // A null resource yields null rather than an empty datasource, so callers have to handle a
        // null result.
        if (null == datasetResource) {
            log.error("datasetResource is null when azure sdk call");
            return null;
        }
        WorkflowDatasource innerDatasource = new WorkflowDatasource();
        // The id is the MD5 of the full ADF resource id, so the same dataset maps to the same
        // datasource id every time it is converted.
        innerDatasource.setDatasourceId(BwmIdValidateUtil.getMD5(datasetResource.id()));
        innerDatasource.setName(datasetResource.name());
        innerDatasource.setType(datasetResource.properties().type());

        Dataset dataset = datasetResource.properties();

        // Custom properties already on the datasource are kept; a new map is created and attached
        // only when none is present, so the puts below always land on the datasource.
        Map<String, Object> customProperties = innerDatasource.getCustomProperties();
        if (null == customProperties) {
            customProperties = new HashMap<>();
            innerDatasource.setCustomProperties(customProperties);
        }
        try {
            // The whole dataset definition is stored as JSON so later stages can read settings
            // this model has no field for. If serialising throws IOException, the catch below logs
            // it and the datasource is still returned with id, name and type but without these
            // properties.
            customProperties.put("adfDataSetValue", dataset.toJsonString());
            final LinkedServiceReference linkedServiceReference = dataset.linkedServiceName();
            String serviceName = linkedServiceReference.referenceName();
            // The dataset's linked service is looked up by reference name; when it is missing or
            // has no properties, externalDbType and externalDbName are simply left unset.
            LinkedServiceResource service = client.getService(serviceName);
            if (null != service && null != service.properties()) {
                LinkedService properties = service.properties();
                final String type = properties.type();
                customProperties.put("externalDbType", type);
                customProperties.put("externalDbName", serviceName);
            }
        } catch (IOException e) {
            log.error("convert dataset error {}", datasetResource.name(), e);
        }
        return innerDatasource;
    }

    public WorkflowDatasource convertLinkedService(LinkedServiceResource linkedServiceResource) {
        // Only id, name and type are carried over. There is no null check here; setNodeDatasource
        // calls this only after confirming the service was found.
        WorkflowDatasource innerDatasource = new WorkflowDatasource();
        innerDatasource.setDatasourceId(BwmIdValidateUtil.getMD5(linkedServiceResource.id()));
        innerDatasource.setName(linkedServiceResource.name());
        final LinkedService properties = linkedServiceResource.properties();
        innerDatasource.setType(properties.type());
        return innerDatasource;
    }

    /***
     * 通过SDK模型转换成内部模型
     * @param workflowProject project 目录，这里是个空壳
     * @param pipelineResource pipelineResource
     * @param triggerResources triggerResources
     * @return Workflow
     */
    public Workflow toWorkflow(WorkflowProject workflowProject, PipelineResource pipelineResource, List<TriggerResource> triggerResources) {
        // A null pipeline yields null. Otherwise the steps run in order: identity and folder,
        // pipeline parameters, nodes with their edges, then triggers, because triggers read and
        // extend the parameter map set earlier.
        if (pipelineResource == null) {
            log.error("pipelineResource is null when azure sdk call");
            return null;
        }
        log.info("Start inventorying the pipeline: {}", pipelineResource.name());
        Workflow workflow = new Workflow();
        workflow.setProjectId(workflowProject.getProjectId());
        String pipelineId = pipelineResource.id();
        // As for datasets, the workflow id is the MD5 of the pipeline resource id. Node ids and
        // edge ends are derived from this value, so it has to be set before any activity is
        // converted.
        String md5Id = BwmIdValidateUtil.getMD5(pipelineId);
        workflow.setWorkflowId(md5Id);
        workflow.setWorkflowName(pipelineResource.name());
        workflow.setDescription(pipelineResource.description());
        // The pipeline folder name becomes the category value; pipelines outside a folder keep
        // whatever category the Workflow already has.
        if (Objects.nonNull(pipelineResource.folder())) {
            workflow.setCategoryValue(pipelineResource.folder().name());
        }

        //pipeline级别变量
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, ParameterSpecification> parameters = pipelineResource.parameters();
        // Each pipeline parameter is kept with its default value turned into a string, so a
        // parameter with default 5 maps to "5", and a parameter without default maps to the empty
        // string. The map is attached only when at least one parameter exists.
        if (MapUtils.isNotEmpty(parameters)) {
            for (Map.Entry<String, ParameterSpecification> entry : parameters.entrySet()) {
                String key = entry.getKey();
                ParameterSpecification value = entry.getValue();
                Object defaultedObj = value.defaultValue();
                String defaultValue = "";
                if (Objects.nonNull(defaultedObj)) {
                    defaultValue = defaultedObj.toString();
                }
                paramMap.put(key, defaultValue);
            }
            workflow.setParamMap(paramMap);
        }

        //get节点
        List<Activity> activities = pipelineResource.activities();
        // A pipeline without activities returns here, so it gets no node list, no relations and no
        // triggers, even when schedule triggers reference it.
        if (CollectionUtils.isEmpty(activities)) {
            log.warn("pipeline {} not found activities", pipelineResource.name());
            return workflow;
        }
        List<WorkflowNode> nodes = new ArrayList<>();
        List<RelationPackage> relationPackages = new ArrayList<>();
        // Conversion and edge creation happen in the same pass. Converting a container activity
        // also pushes its sub-workflows into the task context package while this loop runs, so
        // sub-workflows are added before the parent workflow is returned.
        for (Activity activity : activities) {
            WorkflowNode workflowNode = toWorkflowNode(workflowProject.getProjectId(), workflow, activity);
            if (Objects.nonNull(workflowNode)) {
                nodes.add(workflowNode);
            }
            addRelations(relationPackages, workflow, activity);
        }

        workflow.setWorkflowNodes(nodes);
        workflow.setNodeRelations(relationPackages);
        // Triggers come last because getTriggers merges trigger parameters into the parameter map
        // set above.
        workflow.setTriggers(getTriggers(workflow, triggerResources));
        log.info("Finish inventorying the pipeline: {}", pipelineResource.name());
        return workflow;
    }

    /**
     * One edge is added per dependsOn entry, from the activity depended on to this activity. Both
     * ends are computed from the workflow id and activity name the same way toWorkflowNode builds
     * node ids, so the edges match nodes without any lookup. A dependency may name an activity
     * that comes later in the list. Dependency conditions are not carried over; every edge is of
     * type NODE. An activity without dependencies adds none.
     */
    private void addRelations(List<RelationPackage> relationPackages, Workflow workflow, Activity activity) {
        List<ActivityDependency> activityDependencies = activity.dependsOn();
        if (CollectionUtils.isEmpty(activityDependencies)) {
            return;
        }
        for (ActivityDependency activityDependency : activityDependencies) {
            String activityName = activityDependency.activity();
            String fromNodeId = AdfCustomNameUtil.generatorActivityId(workflow.getWorkflowId(), activityName);
            String toNodeId = AdfCustomNameUtil.generatorActivityId(workflow.getWorkflowId(), activity.name());
            RelationPackage relationPackage = RelationPackage.builder()
                .from(fromNodeId)
                .to(toNodeId)
                .reType(RelationPackage.ReType.NODE).build();
            relationPackages.add(relationPackage);
        }
    }

    /**
     * Triggers are matched to the pipeline by its name, not by its id. Only triggers with a
     * non-null inner model whose properties are a ScheduleTrigger pass, and only if one of their
     * pipeline references names this pipeline; each such trigger yields one WorkflowTrigger. The
     * result comes from Stream.toList, so it cannot be modified.
     */
    private List<WorkflowTrigger> getTriggers(Workflow workflow, List<TriggerResource> triggerResources) {
        String workflowName = workflow.getWorkflowName();
        return triggerResources.stream()
            .filter(x -> Objects.nonNull(x.innerModel()))
            .filter(x -> x.innerModel().properties() instanceof ScheduleTrigger)
            .filter(x -> {
                ScheduleTrigger scheduleTrigger = (ScheduleTrigger)x.innerModel().properties();
                List<TriggerPipelineReference> pipelines = scheduleTrigger.pipelines();
                return pipelines.stream().anyMatch(y -> y.pipelineReference().referenceName().equals(workflowName));
            })
            .map(x -> {
                ScheduleTrigger scheduleTrigger = (ScheduleTrigger)x.innerModel().properties();
                ScheduleTriggerRecurrence recurrence = scheduleTrigger.recurrence();
                RecurrenceFrequency frequency = recurrence.frequency();
                // The recurrence unit string and interval are turned into a cron expression by
                // generateCronByTrigger; the trigger's own name and type are copied as they are.
                final String value = frequency.getValue();
                final Integer interval = recurrence.interval();
                WorkflowTrigger workflowTrigger = new WorkflowTrigger();
                workflowTrigger.setProjectId(workflow.getProjectId());
                workflowTrigger.setProjectName(workflow.getProjectName());
                workflowTrigger.setWorkflowId(workflow.getWorkflowId());
                workflowTrigger.setWorkflowName(workflow.getWorkflowName());
                workflowTrigger.setName(x.name());
                workflowTrigger.setType(x.type());
                //调度类型
                workflowTrigger.setCron(generateCronByTrigger(value, interval));
                // Start and end times become local date-times of their own offset; a missing bound
                // is left unset on the trigger.
                if (Objects.nonNull(recurrence.startTime())) {
                    workflowTrigger.setStartTime(recurrence.startTime().toLocalDateTime());
                }
                if (Objects.nonNull(recurrence.endTime())) {
                    workflowTrigger.setEndTime(recurrence.endTime().toLocalDateTime());
                }
                // The trigger parameter map is the workflow's own paramMap, created and attached
                // to the workflow when absent. Every matching trigger therefore writes into and
                // receives that same map: pipeline defaults plus the parameters of each trigger
                // handled so far, with a later trigger's value replacing an earlier one for the
                // same key.
                Map<String, Object> paramMap = new HashMap<>();
                if (null == workflow.getParamMap()) {
                    workflow.setParamMap(paramMap);
                } else {
                    paramMap = workflow.getParamMap();
                }

                List<TriggerPipelineReference> pipelines = scheduleTrigger.pipelines();
                // Only the first reference to this pipeline inside the trigger supplies
                // parameters; further references to the same pipeline are ignored.
                Optional<TriggerPipelineReference> first = pipelines.stream().filter(y -> y.pipelineReference().referenceName().equals(workflowName)).findFirst();
                if (first.isPresent()) {
                    Map<String, Object> parameters = first.get().parameters();
                    if (MapUtils.isNotEmpty(parameters)) {
                        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                            paramMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                workflowTrigger.setParam(paramMap);
                return workflowTrigger;
            }).toList();
    }

    /**
     * Maps an ADF recurrence unit and interval to a six-field cron expression of seconds, minutes,
     * hours, day of month, month and day of week; a blank unit logs an error and gives null.
     */
    private String generateCronByTrigger(String unit, Integer interval) {
        if (StringUtils.isBlank(unit)) {
            log.error("unit can not be null when adf generator cron");
            return null;
        }
        // Worked values: Minute with interval 15 gives 0 0/15 * * * ?, Hour with 6 gives 0 0 0/6 *
        // * ?, Day with 2 gives 0 0 0 1/2 * ?, Month with 3 gives 0 0 0 1 1/3 ?. Week and Year
        // return fixed expressions that do not use the interval, and any other unit is formatted
        // like Minute.
        switch (unit) {
            case "Minute":
                //每隔1分钟触发一次 0 0/1 * * * ?
                return String.format("0 0/%d * * * ?", interval);
            case "Hour":
                //每隔1小时触发一次 0 0 0/1 * * ?
                return String.format("0 0 0/%d * * ?", interval);
            case "Day":
                //每隔天 0 0 0 1/1 * ?
                return String.format("0 0 0 1/%d * ?", interval);
            case "Week":
                return "0 0 0 ? * MON";
            case "Month":
                return String.format("0 0 0 1 1/%d ?", interval);
            case "Year":
                return "0 0 0 1 1 ?";
            default:
                return String.format("0 0/%d * * * ?", interval);
        }
    }

    /**
     * Builds one node from an activity; null gives null. The node id comes from the workflow id
     * and the activity name through the same generator addRelations uses, so edges line up with
     * nodes. The script is set last because getNodeContent may also set datasources and custom
     * properties on the node.
     */
    public WorkflowNode toWorkflowNode(String workflowProjectId, Workflow workflow, Activity activity) {
        if (activity == null) {
            log.error("activity is null when azure sdk call");
            return null;
        }
        final WorkflowNode workflowNode = new WorkflowNode();

        //variables per node
        Map<String, Object> paramMap = new HashMap<>();
        // User properties become node parameters. Null entries and blank names are skipped, a null
        // value becomes the empty string and any other value is stringified, so a property with
        // value 3 becomes "3". A later property with the same name replaces an earlier one.
        List<UserProperty> userProperties = activity.userProperties();
        if (CollectionUtils.isNotEmpty(userProperties)) {
            for (UserProperty userProperty : userProperties) {
                if (Objects.nonNull(userProperty) && StringUtils.isNoneBlank(userProperty.name())) {
                    paramMap.put(userProperty.name(), Objects.isNull(userProperty.value()) ? "" : userProperty.value().toString());
                }
            }
        }
        workflowNode.setParamMap(paramMap);
        workflowNode.setProjectId(workflowProjectId);
        workflowNode.setWorkflowId(workflow.getWorkflowId());
        workflowNode.setWorkflowName(workflow.getWorkflowName());

        workflowNode.setNodeId(AdfCustomNameUtil.generatorActivityId(workflow.getWorkflowId(), activity.name()));
        workflowNode.setNodeName(activity.name());
        workflowNode.setDescription(activity.description());
        final String type = activity.type();
        workflowNode.setNodeType(type);

        //还要处理下方的input，output
        String nodeContent = null;
        // getNodeContent is the type-specific step. If it throws IOException the node still gets
        // content: the activity serialised through BwmJsonUtil instead of the SDK's own JSON.
        try {
            nodeContent = getNodeContent(workflow, workflowNode, activity);
        } catch (IOException e) {
            log.error("get node content error", e);
            nodeContent = BwmJsonUtil.toJsonString(activity);
        }

        workflowNode.setScript(nodeContent);
        return workflowNode;
    }

    /***
     * 根据活动类型，获取节点配置
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getNodeContent(Workflow workflow, WorkflowNode workflowNode, Activity activity) throws IOException {
        // The activity type string is mapped to AdfActivityType and dispatched to one handler.
        // Each handler returns the node script and may attach a datasource or sub-workflow ids to
        // the node on the way. Types without a case here get the activity's own JSON and nothing
        // else.
        final String type = activity.type();
        final AdfActivityType adfActivityType = AdfActivityType.getByName(type);
        switch (adfActivityType) {
            case HDInsightHive:
                return getHiveScript(workflowNode, activity);
            case HDInsightSpark:
                return getSparkScript(workflowNode, activity);
            case HDInsightPig:
                return getPigScript(workflowNode, activity);
            case HDInsightMapReduce:
                return getMapReduceScript(workflowNode, activity);
            case HDInsightStreaming:
                return getStreamingScript(workflowNode, activity);
            case Custom:
                return getCustomScript(workflowNode, activity);
            case AzureMLBatchExecution:
                return getAzureMLBatchExecutionScript(workflowNode, activity);
            case AzureMLExecutePipeline:
                return getAzureMLExecutePipelineScript(workflowNode, activity);
            case AzureMLUpdateResource:
                return getAzureMLUpdateResourceScript(workflowNode, activity);
            case DataLakeAnalyticsU_SQL:
                return getDataLakeAnalyticsUSQL(workflowNode, activity);
            case Script:
                return getScriptScript(workflowNode, activity);
            case DatabricksNotebook:
                return getDatabricksNotebookScript(workflowNode, activity);
            case DatabricksSparkJar:
                return getDatabricksSparkJarScript(workflowNode, activity);
            case DatabricksSparkPython:
                return getDatabricksSparkPythonScript(workflowNode, activity);
            case SynapseNotebook:
                return getSynapseNotebookScript(workflowNode, activity);
            case SparkJob:
                return getSparkJobScript(workflowNode, activity);
            case SqlServerStoredProcedure:
                return getSqlServerStoredProcedureScript(workflow, workflowNode, activity);
            case AzureFunctionActivity:
                return getAzureFunctionScript(workflowNode, activity);
            case ForEach:
                return getForEachScript(workflowNode, activity);
            case IfCondition:
                return getIfConditionScript(workflow, workflowNode, activity);
            case Switch:
                return getSwitchScript(workflow, workflowNode, activity);
            case Until:
                return getUntilScript(workflowNode, activity);
            default:
                return activity.toJsonString();
        }
    }

    /**
     * Used for IfCondition branches: builds a sub-workflow from the branch activities with
     * buildSubWorkflow, adds it to the task context package and records its id on the node under
     * customKey, which defaults to logicWorkflowId when blank. Every path returns the activity
     * JSON. An empty branch creates no sub-workflow and sets no key.
     */
    private String getSubWorkflowContent(Workflow workflow, WorkflowNode workflowNode, Activity activity, List<Activity> activities, String customKey) throws IOException {

        if (CollectionUtils.isEmpty(activities)) {
            log.warn("subworkflow activities is empty,default = activity.toJsonString() pipeline:{},node:{}",
                workflowNode.getWorkflowName(), workflowNode.getNodeName());
            return activity.toJsonString();
        }

        // The sub-workflow is built before the package is checked, so with no package it is built
        // and then dropped, and the node gets no id for it.
        final Workflow subWorkflow = buildSubWorkflow(workflow, workflowNode, activity, activities);

        final WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
        if (Objects.isNull(workflowProjectPackage)) {
            log.error("convert adf getForEachScript error, workflowProjectPackage can not be null");
            return activity.toJsonString();
        }
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        // A missing list is created in place so every sub-workflow ends up in the one package list
        // that later stages read.
        if (Objects.isNull(workflowList)) {
            workflowProjectPackage.setWorkflowList(new ArrayList<>());
        }
        workflowProjectPackage.getWorkflowList().add(subWorkflow);
        //节点关联的workflow id
        final Map<String, Object> customProperties = workflowNode.getCustomProperties();
        if (Objects.isNull(customProperties)) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        if (StringUtils.isBlank(customKey)) {
            customKey = "logicWorkflowId";
        }

        workflowNode.getCustomProperties().put(customKey, subWorkflow.getWorkflowId());
        return activity.toJsonString();
    }

    /**
     * ForEach variant with the same steps as getSubWorkflowContent, except the sub-workflow comes
     * from buildSubWorkflowForeach, which adds traverse start and end nodes and does not set the
     * parent workflow's parameters on the sub-workflow.
     */
    private String getSubWorkflowContentForeach(WorkflowNode workflowNode, Activity activity, List<Activity> activities, String customKey) throws IOException {

        if (CollectionUtils.isEmpty(activities)) {
            log.error("subworkflow activities is empty,default = activity.toJsonString()");
            return activity.toJsonString();
        }

        final Workflow subWorkflow = buildSubWorkflowForeach(workflowNode, activity, activities);

        final WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
        if (Objects.isNull(workflowProjectPackage)) {
            log.error("convert adf getForEachScript error, workflowProjectPackage can not be null");
            return activity.toJsonString();
        }
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        if (Objects.isNull(workflowList)) {
            workflowProjectPackage.setWorkflowList(new ArrayList<>());
        }
        workflowProjectPackage.getWorkflowList().add(subWorkflow);
        //节点关联的workflow id
        final Map<String, Object> customProperties = workflowNode.getCustomProperties();
        if (Objects.isNull(customProperties)) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        if (StringUtils.isBlank(customKey)) {
            customKey = "logicWorkflowId";
        }
        workflowNode.getCustomProperties().put(customKey, subWorkflow.getWorkflowId());
        return activity.toJsonString();
    }

    /**
     * Until variant with the same steps, except buildSubWorkflowDowhile builds the sub-workflow
     * and wraps the loop body in cycle start and end nodes.
     */
    private String getSubWorkflowContentDowhile(WorkflowNode workflowNode, Activity activity, List<Activity> activities, String customKey) throws IOException {

        if (CollectionUtils.isEmpty(activities)) {
            log.error("subworkflow activities is empty,default = activity.toJsonString()");
            return activity.toJsonString();
        }

        final Workflow subWorkflow = buildSubWorkflowDowhile(workflowNode, activity, activities);

        final WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
        if (Objects.isNull(workflowProjectPackage)) {
            log.error("convert adf getForEachScript error, workflowProjectPackage can not be null");
            return activity.toJsonString();
        }
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        if (Objects.isNull(workflowList)) {
            workflowProjectPackage.setWorkflowList(new ArrayList<>());
        }
        workflowProjectPackage.getWorkflowList().add(subWorkflow);
        //节点关联的workflow id
        final Map<String, Object> customProperties = workflowNode.getCustomProperties();
        if (Objects.isNull(customProperties)) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        if (StringUtils.isBlank(customKey)) {
            customKey = "logicWorkflowId";
        }

        workflowNode.getCustomProperties().put(customKey, subWorkflow.getWorkflowId());
        return activity.toJsonString();
    }

    /**
     * The loop body becomes one sub-workflow, and its id is stored on the node under
     * logicWorkflowId.
     */
    private String getForEachScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        final ForEachActivity forEachActivity = (ForEachActivity)activity;
        return getSubWorkflowContentForeach(workflowNode, forEachActivity, forEachActivity.activities(), "logicWorkflowId");
    }

    /**
     * Each branch becomes its own sub-workflow. The activity is renamed before each call because
     * getSubWorkflowName uses the activity name, so for activity chk the branches are named from
     * chk_logicIfTrueWorkflowId and chk_logicIfFalseWorkflowId and do not collide. Their ids go
     * under logicIfTrueWorkflowId and logicIfFalseWorkflowId.
     */
    private String getIfConditionScript(Workflow workflow, WorkflowNode workflowNode, Activity activity) throws IOException {
        final IfConditionActivity ifConditionActivity = (IfConditionActivity)activity;
        final String name = ifConditionActivity.name();
        ifConditionActivity.withName(name + "_logicIfTrueWorkflowId");
        getSubWorkflowContent(workflow, workflowNode, ifConditionActivity, ifConditionActivity.ifTrueActivities(), "logicIfTrueWorkflowId");
        ifConditionActivity.withName(name + "_logicIfFalseWorkflowId");
        getSubWorkflowContent(workflow, workflowNode, ifConditionActivity, ifConditionActivity.ifFalseActivities(), "logicIfFalseWorkflowId");
        // The original name is restored before serialising, so the returned JSON carries the real
        // activity name rather than the last branch suffix.
        ifConditionActivity.withName(name);
        return activity.toJsonString();
    }

    /**
     * The Until body becomes one sub-workflow with cycle markers, and its id goes under
     * logicWorkflowId.
     */
    private String getUntilScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        final UntilActivity untilActivity = (UntilActivity)activity;
        return getSubWorkflowContentDowhile(workflowNode, untilActivity, untilActivity.activities(), "logicWorkflowId");
    }

    /**
     * Unlike the other container handlers, this one creates a missing project package and stores
     * it in the task context instead of giving up. Each non-empty case becomes a sub-workflow
     * through buildSubWorkflow, and a map from case value to sub-workflow id is stored on the node
     * under logicWorkflowIdJSON; cases without activities are left out of the map.
     */
    private String getSwitchScript(Workflow workflow, WorkflowNode workflowNode, Activity activity) throws IOException {
        final SwitchActivity switchActivity = (SwitchActivity)activity;
        final String name = switchActivity.name();
        final List<SwitchCase> cases = switchActivity.cases();
        Map<String, String> caseMap = new HashMap<>();
        WorkflowProjectPackage workflowProjectPackage = taskContext.getWorkflowProjectPackage();
        if (Objects.isNull(workflowProjectPackage)) {
            log.error("convert adf getSwitchScript error, workflowProjectPackage can not be null");
            workflowProjectPackage = new WorkflowProjectPackage();
            taskContext.setWorkflowProjectPackage(workflowProjectPackage);
        }
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        if (Objects.isNull(workflowList)) {
            workflowProjectPackage.setWorkflowList(new ArrayList<>());
        }

        //节点关联的workflow id
        final Map<String, Object> customProperties = workflowNode.getCustomProperties();
        if (Objects.isNull(customProperties)) {
            workflowNode.setCustomProperties(new HashMap<>());
        }

        // When two cases share a value, both add a sub-workflow to the package, but the map keeps
        // only the later one's id.
        for (SwitchCase aCase : cases) {
            final List<Activity> activities = aCase.activities();
            final String value = aCase.value();

            if (CollectionUtils.isEmpty(activities)) {
                log.warn("switch sub workflow activities is empty,default = activity.toJsonString()");
            } else {
                // Each branch is built from the original name, as for IfCondition: with activity
                // S and cases a and b, the sub-workflows are built under S_a and S_b, and a default
                // branch under S_logicWorkflowIdDefault.
                switchActivity.withName(name + "_" + value);
                final Workflow subWorkflow = buildSubWorkflow(workflow, workflowNode, switchActivity, activities);
                workflowProjectPackage.getWorkflowList().add(subWorkflow);

                caseMap.put(value, subWorkflow.getWorkflowId());
            }
        }

        // Default activities, when present, get their own sub-workflow, stored in the same map
        // under the key logicWorkflowIdDefault.
        final List<Activity> activities = switchActivity.defaultActivities();
        if (CollectionUtils.isNotEmpty(activities)) {
            log.warn("switch sub workflow activities is empty,default = activity.toJsonString()");
            switchActivity.withName(name + "_logicWorkflowIdDefault");
            final Workflow subWorkflow = buildSubWorkflow(workflow, workflowNode, switchActivity, activities);
            workflowProjectPackage.getWorkflowList().add(subWorkflow);

            caseMap.put("logicWorkflowIdDefault", subWorkflow.getWorkflowId());
        }

        // Restoring the name before serialising keeps the real activity name in the returned JSON
        // and in later uses of this activity object.
        switchActivity.withName(name);
        workflowNode.getCustomProperties().put("logicWorkflowIdJSON", caseMap);

        return activity.toJsonString();
    }

    /***
     * 构造subworkflow
     * @param workflowNode
     * @param activity
     * @param activities
     * @return
     */
    public Workflow buildSubWorkflow(Workflow workflow, WorkflowNode workflowNode, Activity activity, List<Activity> activities) {
        // Builds the sub-workflow for an If or Switch branch. It is placed in the custom category
        // and given the parent workflow's parameter map. Inner activities are converted by a new
        // converter that shares the same clients and task context, so nested containers recurse
        // and add their own sub-workflows to the same package. No start or end markers are added
        // here.
        Workflow subWorkflow = new Workflow();
        subWorkflow.setProjectId(workflowNode.getProjectId());
        subWorkflow.setProjectName(workflowNode.getProjectName());

        final String parentWorkflowId = workflowNode.getWorkflowId();

        subWorkflow.setWorkflowId(AdfCustomNameUtil.getCustomSubworkflowId(workflowNode, activity));
        subWorkflow.setWorkflowName(getSubWorkflowName(parentWorkflowId, subWorkflow, activity));
        //设置到US自定义
        subWorkflow.setCategoryValue(DEFAULT_CUSTOM_SUBWORKFLOW_CATEGORY);
        //继承参数
        subWorkflow.setParamMap(workflow.getParamMap());

        AdfSdkConverter adfSdkConverter = new AdfSdkConverter(client, blobClient, adfDbrClient, taskContext);

        List<WorkflowNode> nodes = new ArrayList<>();
        List<RelationPackage> relations = new ArrayList<>();
        for (Activity innerActivity : activities) {
            WorkflowNode innerNode = adfSdkConverter.toWorkflowNode(workflowNode.getProjectId(), subWorkflow, innerActivity);
            // Every inner node is added as returned; unlike toWorkflow, there is no null filter
            // here.
            nodes.add(innerNode);

            List<ActivityDependency> activityDependencies = innerActivity.dependsOn();
            // Activities without dependencies add no relations.
            if (CollectionUtils.isNotEmpty(activityDependencies)) {
                addRelations(relations, subWorkflow, innerActivity);
            }
        }
        subWorkflow.setWorkflowNodes(nodes);
        subWorkflow.setNodeRelations(relations);

        return subWorkflow;
    }

    /***
     * 构造subworkflow
     * @param workflowNode
     * @param activity
     * @param activities
     * @return
     */
    public Workflow buildSubWorkflowForeach(WorkflowNode workflowNode, Activity activity, List<Activity> activities) {
        // Builds the ForEach body like buildSubWorkflow, then wraps it in a traverse start node
        // linked to every head node and a traverse end node linked from every tail node. If
        // BwmDAGUtil reports A and C as heads, edges start to A and start to C are added. The
        // parent's parameter map is not set here.
        Workflow subWorkflow = new Workflow();
        subWorkflow.setProjectId(workflowNode.getProjectId());
        subWorkflow.setProjectName(workflowNode.getProjectName());

        final String workflowId = workflowNode.getWorkflowId();

        subWorkflow.setWorkflowId(AdfCustomNameUtil.getCustomSubworkflowId(workflowNode, activity));
        subWorkflow.setWorkflowName(getSubWorkflowName(workflowId, subWorkflow, activity));
        //设置到US自定义
        subWorkflow.setCategoryValue(DEFAULT_CUSTOM_SUBWORKFLOW_CATEGORY);

        AdfSdkConverter adfSdkConverter = new AdfSdkConverter(client, blobClient, adfDbrClient, taskContext);

        List<WorkflowNode> nodes = new ArrayList<>();
        List<RelationPackage> relations = new ArrayList<>();
        for (Activity innerActivity : activities) {
            WorkflowNode innerNode = adfSdkConverter.toWorkflowNode(workflowNode.getProjectId(), subWorkflow, innerActivity);
            nodes.add(innerNode);

            List<ActivityDependency> activityDependencies = innerActivity.dependsOn();
            if (CollectionUtils.isNotEmpty(activityDependencies)) {
                addRelations(relations, subWorkflow, innerActivity);
            }
        }
        subWorkflow.setWorkflowNodes(nodes);
        subWorkflow.setNodeRelations(relations);

        //补充头与尾的关系
        List<WorkflowNode> workflowNodes = subWorkflow.getWorkflowNodes();
        if (null == workflowNodes) {
            workflowNodes = new ArrayList<>();
            subWorkflow.setWorkflowNodes(workflowNodes);
        }
        List<RelationPackage> nodeRelations = subWorkflow.getNodeRelations();
        if (null == nodeRelations) {
            nodeRelations = new ArrayList<>();
            subWorkflow.setNodeRelations(nodeRelations);
        }
        // Heads and tails are found before the marker nodes are added, so the markers are never
        // linked to themselves or to each other.
        List<String> headNodeIds = BwmDAGUtil.findHeadNodeIds(subWorkflow);
        List<String> tailNodeIds = BwmDAGUtil.findTailNodeIds(subWorkflow);

        WorkflowNode startNode = new WorkflowNode();
        // Marker ids and names are derived from the container node, so each container gets its own
        // start and end pair.
        startNode.setNodeId(AdfCustomNameUtil.getCustomStartNodeId(workflowNode));
        startNode.setNodeName(AdfCustomNameUtil.getCustomStartNodeName(workflowNode.getNodeName()));
        startNode.setNodeType(CodeProgramType.CONTROLLER_TRAVERSE_START.getName());
        for (String headNodeId : headNodeIds) {
            nodeRelations.add(RelationPackage.builder()
                .from(startNode.getNodeId())
                .to(headNodeId)
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(startNode);

        WorkflowNode endNode = new WorkflowNode();
        endNode.setNodeId(AdfCustomNameUtil.getCustomEndNodeId(workflowNode));
        endNode.setNodeName(AdfCustomNameUtil.getCustomEndNodeName(workflowNode.getNodeName()));
        endNode.setNodeType(CodeProgramType.CONTROLLER_TRAVERSE_END.getName());
        for (String tailNodeId : tailNodeIds) {
            nodeRelations.add(RelationPackage.builder()
                .from(tailNodeId)
                .to(endNode.getNodeId())
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(endNode);
        subWorkflow.setWorkflowNodes(workflowNodes);

        return subWorkflow;
    }

    /**
     * Joins the parent workflow id, the short form of the sub-workflow id, the activity type, an
     * underscore and the activity name. When that is longer than 100 characters, the name becomes
     * the parent id, an underscore and the MD5 of the long name, so the same inputs always give
     * the same name.
     */
    public String getSubWorkflowName(String parentWorkflowId, Workflow subWorkflow, Activity activity) {
        String name = parentWorkflowId + AdfCustomNameUtil.getShortId(subWorkflow.getWorkflowId()) + activity.type() + "_" + activity.name();
        if (StringUtils.length(name) > 100) {
            name = parentWorkflowId + "_" + BwmIdValidateUtil.getMD5(name);
        }
        return name;
    }

    /***
     * 构造subworkflow
     * @param workflowNode
     * @param activity
     * @param activities
     * @return
     */
    public Workflow buildSubWorkflowDowhile(WorkflowNode workflowNode, Activity activity, List<Activity> activities) {
        // Same shape as buildSubWorkflowForeach, but the markers use the cycle start and end node
        // types, which mark the body as the loop of an Until activity.
        Workflow subWorkflow = new Workflow();
        subWorkflow.setProjectId(workflowNode.getProjectId());
        subWorkflow.setProjectName(workflowNode.getProjectName());

        final String parentWorkflowId = workflowNode.getWorkflowId();

        subWorkflow.setWorkflowId(AdfCustomNameUtil.getCustomSubworkflowId(workflowNode, activity));
        subWorkflow.setWorkflowName(getSubWorkflowName(parentWorkflowId, subWorkflow, activity));
        //设置到US自定义
        subWorkflow.setCategoryValue(DEFAULT_CUSTOM_SUBWORKFLOW_CATEGORY);

        AdfSdkConverter adfSdkConverter = new AdfSdkConverter(client, blobClient, adfDbrClient, taskContext);

        List<WorkflowNode> nodes = new ArrayList<>();
        List<RelationPackage> relations = new ArrayList<>();
        for (Activity innerActivity : activities) {
            WorkflowNode innerNode = adfSdkConverter.toWorkflowNode(workflowNode.getProjectId(), subWorkflow, innerActivity);
            nodes.add(innerNode);

            List<ActivityDependency> activityDependencies = innerActivity.dependsOn();
            if (CollectionUtils.isNotEmpty(activityDependencies)) {
                addRelations(relations, subWorkflow, innerActivity);
            }
        }
        subWorkflow.setWorkflowNodes(nodes);
        subWorkflow.setNodeRelations(relations);

        //补充头与尾的关系
        List<WorkflowNode> workflowNodes = subWorkflow.getWorkflowNodes();
        if (null == workflowNodes) {
            workflowNodes = new ArrayList<>();
            subWorkflow.setWorkflowNodes(workflowNodes);
        }
        List<RelationPackage> nodeRelations = subWorkflow.getNodeRelations();
        if (null == nodeRelations) {
            nodeRelations = new ArrayList<>();
            subWorkflow.setNodeRelations(nodeRelations);
        }
        // As in the ForEach case, heads and tails are computed before the markers exist, so only
        // body nodes are linked to the markers.
        List<String> headNodeIds = BwmDAGUtil.findHeadNodeIds(subWorkflow);
        List<String> tailNodeIds = BwmDAGUtil.findTailNodeIds(subWorkflow);
        WorkflowNode startNode = new WorkflowNode();
        startNode.setNodeId(AdfCustomNameUtil.getCustomStartNodeId(workflowNode));
        startNode.setNodeName(AdfCustomNameUtil.getCustomStartNodeName(workflowNode.getNodeName()));
        startNode.setNodeType(CodeProgramType.CONTROLLER_CYCLE_START.getName());
        for (String headNodeId : headNodeIds) {
            nodeRelations.add(RelationPackage.builder()
                .from(startNode.getNodeId())
                .to(headNodeId)
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(startNode);

        WorkflowNode endNode = new WorkflowNode();
        endNode.setNodeId(AdfCustomNameUtil.getCustomEndNodeId(workflowNode));
        endNode.setNodeName(AdfCustomNameUtil.getCustomEndNodeName(workflowNode.getNodeName()));
        endNode.setNodeType(CodeProgramType.CONTROLLER_CYCLE_END.getName());
        for (String tailNodeId : tailNodeIds) {
            nodeRelations.add(RelationPackage.builder()
                .from(tailNodeId)
                .to(endNode.getNodeId())
                .reType(RelationPackage.ReType.NODE).build());
        }
        workflowNodes.add(endNode);
        subWorkflow.setWorkflowNodes(workflowNodes);

        return subWorkflow;
    }

    /***
     * HDInsightSpark
     * @param activity
     * @return
     */
    private String getSparkScript(WorkflowNode workflowNode, Activity activity) throws IOException {

        //执行引擎，链接到达
        HDInsightSparkActivity sparkActivity = (HDInsightSparkActivity)activity;
        // Only the executing linked service is recorded as the node datasource; the script stays
        // the activity JSON.
        final LinkedServiceReference linkedServiceReference = sparkActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * HDInsightPig
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getPigScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        HDInsightPigActivity pigActivity = (HDInsightPigActivity)activity;
        // Same pattern as Spark: the linked service becomes the datasource and the activity JSON
        // is the script.
        final LinkedServiceReference linkedServiceReference = pigActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);

        return activity.toJsonString();
    }

    /***
     * HDInsightMapReduce
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getMapReduceScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final HDInsightMapReduceActivity hdInsightMapReduceActivity = (HDInsightMapReduceActivity)activity;
        final LinkedServiceReference linkedServiceReference = hdInsightMapReduceActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);

        return activity.toJsonString();
    }

    /***
     * HDInsightStreaming
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getStreamingScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final HDInsightStreamingActivity hdInsightStreamingActivity = (HDInsightStreamingActivity)activity;
        final LinkedServiceReference linkedServiceReference = hdInsightStreamingActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * Custom
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getCustomScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final CustomActivity customActivity = (CustomActivity)activity;
        // Custom activities name their service through resourceLinkedService rather than
        // linkedServiceName, so that reference becomes the datasource.
        final LinkedServiceReference linkedServiceReference = customActivity.resourceLinkedService();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * AzureMLBatchExecution
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getAzureMLBatchExecutionScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final AzureMLBatchExecutionActivity azureMLBatchExecutionActivity = (AzureMLBatchExecutionActivity)activity;
        final LinkedServiceReference linkedServiceReference = azureMLBatchExecutionActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * AzureMLExecutePipeline
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getAzureMLExecutePipelineScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final AzureMLExecutePipelineActivity azureMLExecutePipelineActivity = (AzureMLExecutePipelineActivity)activity;
        final LinkedServiceReference linkedServiceReference = azureMLExecutePipelineActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * AzureMLUpdateResource
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getAzureMLUpdateResourceScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final AzureMLUpdateResourceActivity azureMLUpdateResourceActivity = (AzureMLUpdateResourceActivity)activity;
        final LinkedServiceReference linkedServiceReference = azureMLUpdateResourceActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * DataLakeAnalyticsU_SQL
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getDataLakeAnalyticsUSQL(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final DataLakeAnalyticsUsqlActivity dataLakeAnalyticsUsqlActivity = (DataLakeAnalyticsUsqlActivity)activity;
        // For U-SQL the script linked service, not linkedServiceName, is what is recorded as the
        // node datasource.
        final LinkedServiceReference linkedServiceReference = dataLakeAnalyticsUsqlActivity.scriptLinkedService();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /**
     * Script
     *
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getScriptScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达，原生脚本
        final ScriptActivity scriptActivity = (ScriptActivity)activity;
        final LinkedServiceReference linkedServiceReference = scriptActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        // The datasource is set before the scripts are read, so it is kept even when the JSON
        // fallback is returned below.
        final List<ScriptActivityScriptBlock> scripts = scriptActivity.scripts();

        // Blocks are joined by newlines after one trailing semicolon is cut from each; null blocks
        // and null texts are skipped. Blocks select 1; and select 2 give select 1, a newline, then
        // select 2. If nothing non-blank remains, the activity JSON is returned instead.
        String scriptContents = Optional.ofNullable(scripts).orElse(new ArrayList<>()).stream()
            .map(x -> {
                if (Objects.nonNull(x) && Objects.nonNull(x.text())) {
                    String scriptContent = x.text().toString();
                    if (scriptContent.endsWith(";")) {
                        scriptContent = scriptContent.substring(0, scriptContent.length() - 1);
                    }
                    return scriptContent;
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.joining("\n"));

        if (StringUtils.isBlank(scriptContents)) {
            return activity.toJsonString();
        }
        return scriptContents;
    }

    /***
     * DatabricksNotebook
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getDatabricksNotebookScript(WorkflowNode workflowNode, Activity activity) {
        // The content starts as the activity's toString and is returned unchanged if any later
        // step throws. Without a notebook path, or with downloading disabled, the activity JSON is
        // returned. A notebook found under the working directory at that path is read locally;
        // otherwise it is exported from the Databricks workspace.
        final DatabricksNotebookActivity dbrActivity = (DatabricksNotebookActivity)activity;
        if (Objects.isNull(dbrActivity)) {
            return "";
        }
        //执行引擎，链接到达
        final LinkedServiceReference linkedServiceReference = dbrActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        String content = dbrActivity.toString();
        try {
            final Object notebookPath = dbrActivity.notebookPath();
            if (Objects.isNull(notebookPath)) {
                log.warn("notebookpath is null {}", dbrActivity.name());
                return activity.toJsonString();
            }
            // Only an explicit non-blank value that does not parse as true turns fetching off:
            // both false and no disable it, while a missing or blank value leaves it on.
            String downloadSwitch = taskContext.getReaderDatasource().getProperties().get("scriptDownloadSwitch");
            if (StringUtils.isNotBlank(downloadSwitch) && BooleanUtils.isFalse(Boolean.parseBoolean(downloadSwitch))) {
                return activity.toJsonString();
            }
            String scriptPath = notebookPath.toString();
            File localFile = toLocalFile(scriptPath);
            if (Objects.nonNull(localFile) && localFile.exists()) {
                content = readFromLocal(activity, localFile);
            } else {
                content = adfDbrClient.exportWorkspaceNotebook(scriptPath);
            }
        } catch (Exception e) {
            log.warn("exportWorkspaceNotebook error:", e);
        }
        return content;
    }

    /***
     * DatabricksSparkJar
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getDatabricksSparkJarScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final DatabricksSparkJarActivity databricksSparkJarActivity = (DatabricksSparkJarActivity)activity;
        final LinkedServiceReference linkedServiceReference = databricksSparkJarActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * 完善节点关联的datasource
     * @param workflowNode
     * @param linkedServiceReference
     */
    private void setNodeDatasource(WorkflowNode workflowNode, LinkedServiceReference linkedServiceReference) {
        // Replaces the node's datasource list with a one-element list built from the linked
        // service. A null reference or an unknown service only logs and leaves the node's
        // datasources as they were.
        if (null == linkedServiceReference) {
            log.error("linkedServiceReference is null node:{}", workflowNode.getNodeName());
            return;
        }
        String name = linkedServiceReference.referenceName();
        LinkedServiceResource service = client.getService(name);
        if (null == service) {
            log.error("linked service {} not found node:{}", name, workflowNode.getNodeName());
            return;
        }
        workflowNode.setDataSources(Lists.newArrayList(convertLinkedService(service)));
    }

    /***
     * DatabricksSparkPython
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getDatabricksSparkPythonScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final DatabricksSparkPythonActivity databricksSparkPythonActivity = (DatabricksSparkPythonActivity)activity;
        final LinkedServiceReference linkedServiceReference = databricksSparkPythonActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * SynapseNotebook notebook
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getSynapseNotebookScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final SynapseNotebookActivity synapseNotebookActivity = (SynapseNotebookActivity)activity;
        final LinkedServiceReference linkedServiceReference = synapseNotebookActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);

        // The notebook reference name is used as a relative local path. Only a local copy is read;
        // there is no remote fetch and the download switch is not consulted.
        final String scriptPath = synapseNotebookActivity.notebook().referenceName().toString();
        File localFile = toLocalFile(scriptPath);
        if (Objects.nonNull(localFile) && localFile.exists()) {
            return readFromLocal(activity, localFile);
        }
        log.warn("read synapseNotebook from local error");
        return activity.toJsonString();
    }

    /***
     * SparkJob
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getSparkJobScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final SynapseSparkJobDefinitionActivity sparkJobDefinitionActivity = (SynapseSparkJobDefinitionActivity)activity;
        final LinkedServiceReference linkedServiceReference = sparkJobDefinitionActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /**
     * 存储过程
     *
     * @param workflowNode
     * @param activity     具体节点
     * @return
     */
    private String getSqlServerStoredProcedureScript(Workflow workflow, WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final SqlServerStoredProcedureActivity sqlServerStoredProcedureActivity = (SqlServerStoredProcedureActivity)activity;

        // A null procedure name returns the JSON before any datasource is set on the node.
        final Object storedProcedureName = sqlServerStoredProcedureActivity.storedProcedureName();

        //SqlServerStoredProcedure
        // storedProcedureName  is null
        if (Objects.isNull(storedProcedureName)) {
            log.error("storedProcedureName is null");
            return activity.toJsonString();
        }
        //print
        log.warn("[print-pipeline-procedure]-[pipeline:{}]-[folder:{}]-[node:{}]-[procedure:{}]",
            workflow.getWorkflowName(), workflow.getCategoryValue(),
            workflowNode.getNodeName(), storedProcedureName);

        //storedProcedureName has value
        final LinkedServiceReference linkedServiceReference = sqlServerStoredProcedureActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);

        // Downloading is checked after the datasource is set, so a disabled switch still leaves
        // the node linked to its service.
        String downloadSwitch = taskContext.getReaderDatasource().getProperties().get("scriptDownloadSwitch");
        if (StringUtils.isNotBlank(downloadSwitch) && BooleanUtils.isFalse(Boolean.parseBoolean(downloadSwitch))) {
            return activity.toJsonString();
        }

        //发现local中有,read from local
        String procedureName = storedProcedureName.toString();
        // The outer brackets are dropped only when both are present: [p] gives p, while dbo.p
        // stays dbo.p and is looked up as that file name.
        String unbracketedName = procedureName;
        if (unbracketedName.startsWith("[") && unbracketedName.endsWith("]")) {
            unbracketedName = procedureName.substring(1, procedureName.length() - 1);
        }
        //[dbo].[scriptName] -> dbo/scriptName
        String scriptPath = unbracketedName.replace("].[", "/");
        File localFile = toLocalFile(scriptPath);
        if (Objects.nonNull(localFile) && localFile.exists()) {
            return readFromLocal(activity, localFile);
        }
        log.warn("pipeline {} read getSqlServerStoredProcedureScript from local file error {}", workflowNode.getWorkflowName(),
            procedureName);
        return activity.toJsonString();
    }

    /***
     * AzureFunctionActivity
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getAzureFunctionScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final AzureFunctionActivity azureFunctionActivity = (AzureFunctionActivity)activity;

        final LinkedServiceReference linkedServiceReference = azureFunctionActivity.linkedServiceName();
        setNodeDatasource(workflowNode, linkedServiceReference);
        return activity.toJsonString();
    }

    /***
     * 优先 from local
     * @param activity
     * @param localFile
     * @return
     */
    private String readFromLocal(Activity activity, File localFile) throws IOException {
        try {
            // The file is read as UTF-8; a read failure is logged and the activity JSON is
            // returned instead.
            return FileUtils.readFileToString(localFile, Charsets.UTF_8);
        } catch (IOException e) {
            log.warn("activity {} getContent from local {} fail , use default node content", activity.name(), localFile);
        }
        return activity.toJsonString();
    }

    /***
     * 解析本地脚本路径，仅允许位于工作目录内的文件
     * @param scriptPath
     * @return 本地文件，不在工作目录内时返回null
     */
    private static File toLocalFile(String scriptPath) {
        try {
            // Both paths are made canonical, which resolves . and .. and symbolic links, and are
            // then compared by whole path components. With working directory /work, scripts/a.hql
            // gives /work/scripts/a.hql and ../x.hql gives null; /work2/a is not inside /work. A
            // resolution failure also gives null.
            File baseDir = new File("").getCanonicalFile();
            File localFile = new File(scriptPath).getCanonicalFile();
            if (localFile.toPath().startsWith(baseDir.toPath())) {
                return localFile;
            }
            log.warn("script path {} is outside the working directory", scriptPath);
        } catch (IOException e) {
            log.warn("resolve local script path {} fail", scriptPath);
        }
        return null;
    }

    /***
     * HDInsightHive
     * @param workflowNode
     * @param activity
     * @return
     */
    private String getHiveScript(WorkflowNode workflowNode, Activity activity) throws IOException {
        //执行引擎，链接到达
        final HDInsightHiveActivity hiveActivity = (HDInsightHiveActivity)activity;
        // The executing service becomes the node datasource. The script service is looked up
        // separately, and it is used only if it turns out to be blob storage.
        setNodeDatasource(workflowNode, hiveActivity.linkedServiceName());

        //脚本路径 此处获取的是insight
        final LinkedServiceReference linkedServiceReference = hiveActivity.scriptLinkedService();
        String name = linkedServiceReference.referenceName();
        LinkedServiceResource service = client.getService(name);
        final LinkedService properties = null == service ? null : service.properties();

        // Without a script path, or with downloading disabled, the activity JSON is returned
        // before any file is touched.
        Object scriptPathObj = hiveActivity.scriptPath();
        if (Objects.isNull(scriptPathObj)) {
            return hiveActivity.toJsonString();
        }

        String downloadSwitch = taskContext.getReaderDatasource().getProperties().get("scriptDownloadSwitch");
        if (StringUtils.isNotBlank(downloadSwitch) && BooleanUtils.isFalse(Boolean.parseBoolean(downloadSwitch))) {
            return hiveActivity.toJsonString();
        }

        try {
            String scriptPath = scriptPathObj.toString();
            File localFile = toLocalFile(scriptPath);
            String scriptContent = null;
            // Three cases: a path outside the working directory is not fetched at all; an existing
            // local copy is read; otherwise, for a blob-storage script service, the blob is
            // downloaded into that same local path, so a later run finds the script locally.
            if (Objects.isNull(localFile)) {
                log.warn("{} script path {} can not be used locally", activity.name(), scriptPath);
            } else if (localFile.exists()) {
                //发现local中有,read from local
                scriptContent = readFromLocal(activity, localFile);
            } else {
                //path
                if (properties instanceof AzureBlobStorageLinkedService azureBlobStorageLinkedService) {
                    Object connectionString = azureBlobStorageLinkedService.connectionString();
                    if (Objects.nonNull(connectionString)) {
                        String connStr = connectionString.toString();
                        // The connection string is split on semicolons, and the account name is
                        // the text after the first = in the segment that starts with AccountName.
                        // In AccountName=acct;AccountKey=k the account is acct. Each matching
                        // segment triggers its own download.
                        String[] split = connStr.split(";");
                        for (String s : split) {
                            if (s.startsWith("AccountName")) {
                                String accountName = s.substring(s.indexOf("=") + 1);
                                // The container is the first path segment and the blob the rest:
                                // scripts/hive/q.hql gives container scripts and blob hive/q.hql. A
                                // path without "/" is used whole as both.
                                String containerName = scriptPath;
                                String blobPath = scriptPath;
                                //存在目录
                                if (scriptPath.contains("/")) {
                                    containerName = scriptPath.substring(0, scriptPath.indexOf("/"));
                                    blobPath = scriptPath.substring(scriptPath.indexOf("/") + 1);
                                }
                                // Parent directories are created first so the download can write
                                // to the resolved local path.
                                FileUtils.forceMkdirParent(localFile);
                                scriptContent = getScriptByBlob(accountName, containerName, blobPath, localFile);
                            }
                        }
                    }
                }
            }
            // Null content, including the case of a script service that is not blob storage, falls
            // back to the activity JSON; an exception anywhere in this block is logged and also
            // ends with the JSON.
            if (Objects.isNull(scriptContent)) {
                log.warn("{} getContent {} fail , use default node content", activity.name(), scriptPath);
                return hiveActivity.toJsonString();
            }
            return scriptContent;
        } catch (Exception e) {
            log.warn("get script content error ", e);
        }
        return activity.toJsonString();
    }

    /**
     * Downloads the blob to the local file and reads it back as UTF-8. On any failure the blob
     * path itself is returned as the content, not null, so getHiveScript then returns that path
     * string instead of the activity JSON.
     */
    private String getScriptByBlob(String accountName, String containerName, String scriptPath, File localFile) {
        String scriptContent;
        try {
            blobClient.downloadBlob(accountName, containerName, scriptPath, localFile.getAbsolutePath());
            scriptContent = FileUtils.readFileToString(localFile, Charsets.UTF_8);
        } catch (Exception e) {
            log.warn("get script content by blob error {} {} {}", accountName, containerName, scriptPath);
            scriptContent = scriptPath;
        }
        return scriptContent;
    }
}
