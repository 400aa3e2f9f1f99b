/*
 * Reads one Azure Data Factory through the Azure resource manager SDK and turns it into a
 * WorkflowProjectPackage. init() builds the SDK, blob and AdfDbrClient clients from the schedule
 * data source's properties, and it must run before read() or listFactory(), since both use the
 * client it assigns. read() maps the factory to a WorkflowProject and converts the pipelines with
 * AdfSdkConverter, filtered by an optional name list and checked against the full trigger list. It
 * then adds a WorkflowDatasource for every dataset and linked service. Before each pipeline is
 * converted, a recursive walk logs the stored procedure names found anywhere inside it.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.adf.reader.convert.AdfSdkConverter;
import com.aliyun.migration.workflow.adf.reader.tools.AdfDbrClient;
import com.aliyun.migration.workflow.adf.reader.tools.AdfSdkClient;
import com.aliyun.migration.workflow.adf.reader.tools.AzureBlobClient;
import com.aliyun.migration.workflow.migration.common.type.AdfActivityType;
import com.azure.core.http.rest.PagedIterable;
import com.azure.resourcemanager.datafactory.models.Activity;
import com.azure.resourcemanager.datafactory.models.DatasetResource;
import com.azure.resourcemanager.datafactory.models.Factory;
import com.azure.resourcemanager.datafactory.models.ForEachActivity;
import com.azure.resourcemanager.datafactory.models.IfConditionActivity;
import com.azure.resourcemanager.datafactory.models.LinkedServiceResource;
import com.azure.resourcemanager.datafactory.models.PipelineResource;
import com.azure.resourcemanager.datafactory.models.SqlServerStoredProcedureActivity;
import com.azure.resourcemanager.datafactory.models.SwitchActivity;
import com.azure.resourcemanager.datafactory.models.SwitchCase;
import com.azure.resourcemanager.datafactory.models.TriggerResource;
import com.azure.resourcemanager.datafactory.models.UntilActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Overrides init() and read() of AdfFileHandle with its own versions, and its three client fields
 * stay null until init() runs.
 */
public class AdfSdkHandle extends AdfFileHandle {

    private static final Logger log = LoggerFactory.getLogger(AdfSdkHandle.class);

    /**
     * Assigned only in init(). read() and listFactory() use it without a null check, so init() has
     * to come first.
     */
    private AdfSdkClient client = null;

    private AzureBlobClient azureBlobClient = null;

    private AdfDbrClient adfDbrClient = null;

    public AdfSdkHandle(Datasource scheduleDataSource, TaskContext taskContext) {
        super(scheduleDataSource, taskContext);
    }

    /**
     * Holds the filter text copied from the properties in init(). read() declares a local Set with
     * the same name, so it reaches this field as this.pipelineNameWhite.
     */
    private String pipelineNameWhite = null;

    /**
     * Builds one WorkflowProject per factory the client can list, using the Azure resource id as
     * project id and the factory name as name. read() instead uses the name for both.
     */
    public List<WorkflowProject> listFactory() {
        List<WorkflowProject> workflowProjects = new ArrayList<>();
        PagedIterable<Factory> factories = this.client.listFactory();
        for (Factory factory : factories) {
            WorkflowProject project = new WorkflowProject();
            project.setProjectId(factory.id());
            project.setName(factory.name());
            workflowProjects.add(project);
        }
        return workflowProjects;
    }


    @Override
    public void init() {
        // Every setting comes from the data source properties. Absent keys other than proxyHost
        // and proxyPort stay null and are passed to the clients as they are.
        Map<String, String> properties = scheduleDataSource.getProperties();
        String factory = properties.get("factory");
        String subscriptionId = properties.get("subscriptionId");
        String resourceGroupName = properties.get("resourceGroupName");
        String clientId = properties.get("clientId");
        String clientSecretValue = properties.get("clientSecretValue");
        String tenantId = properties.get("tenantId");
        // parseBoolean gives false for a missing value or any text other than "true" in any case,
        // so the proxy stays off unless it is asked for.
        Boolean isUseProxy = Boolean.parseBoolean(properties.get("isUseProxy"));
        String proxyHost = properties.getOrDefault("proxyHost", "proxy.corp.example");
        // A proxyPort that is not a number throws NumberFormatException here, which ends init()
        // before any client is built.
        Integer proxyPort = Integer.parseInt(properties.getOrDefault("proxyPort", "8080"));
        String dbrEndPoint = properties.get("dbr_endpoint");
        String dbrToken = properties.get("dbr_token");
        String azureCloud = properties.get("AzureCloud");

        // This is a raw comma-separated list of pipeline names, and it is split in read(). Null
        // or empty means every pipeline is read.
        pipelineNameWhite = properties.get("pipelineNameWhite");

        // The SDK client gets the factory coordinates and proxy settings, the blob client only the
        // service principal credentials, and the DBR client its own endpoint and token.
        this.client = new AdfSdkClient(tenantId, clientId, clientSecretValue, subscriptionId, resourceGroupName, factory, isUseProxy, proxyHost, proxyPort,azureCloud);
        this.azureBlobClient = new AzureBlobClient(tenantId, clientId, clientSecretValue);
        this.adfDbrClient = new AdfDbrClient(dbrEndPoint, dbrToken);
    }

    @Override
    public WorkflowProjectPackage read() throws Exception {
        WorkflowProjectPackage workflowProjectPackage = new WorkflowProjectPackage();
        // The package is attached to the task context before it is filled, and that happens ahead
        // of the converter, which also receives taskContext.
        taskContext.setWorkflowProjectPackage(workflowProjectPackage);

        Factory factory = client.getFactory();
        String name = factory.name();
        String version = factory.version();
        String regionName = factory.regionName();

        WorkflowProject project = new WorkflowProject();
        // The factory name serves as project id here, not the resource id used in listFactory(),
        // and the region name is stored as the description.
        project.setProjectId(name);
        project.setName(name);
        project.setVersion(version);
        project.setDescription(regionName);

        workflowProjectPackage.setWorkflowProject(project);
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        // A fresh package can return a null list, so one is created and stored before the
        // conversions append to it.
        if (null == workflowList) {
            workflowList = new ArrayList<>();
            workflowProjectPackage.setWorkflowList(workflowList);
        }

        // One converter instance serves all pipelines, datasets and linked services of this read.
        AdfSdkConverter adfSdkConverter = new AdfSdkConverter(client, azureBlobClient, adfDbrClient, taskContext);

        PagedIterable<PipelineResource> pipelineResources = client.listPipeline();

        // Names are split on commas without trimming, so "a, b" matches "a" and " b". An empty
        // property, like a missing one, means every pipeline is read.
        Set<String> pipelineNameWhite = new HashSet<>();
        if (Objects.nonNull(this.pipelineNameWhite) && !this.pipelineNameWhite.isEmpty()) {
            String[] splitNames = this.pipelineNameWhite.split(",");
            pipelineNameWhite = new HashSet<>(Arrays.asList(splitNames));
        }

        PagedIterable<TriggerResource> triggerResourcesPage = client.listTriggers();
        // Triggers are collected into a list once, and that same list is handed to every pipeline
        // conversion.
        List<TriggerResource> triggerResources = triggerResourcesPage.stream().toList();
        for (PipelineResource pipelineResource : pipelineResources) {
            // With an empty filter set no pipeline is skipped. Otherwise the name must equal an
            // entry exactly, including case.
            if (!CollectionUtils.isEmpty(pipelineNameWhite)) {
                if (!pipelineNameWhite.contains(pipelineResource.name())) {
                    continue;
                }
            }
            // Logging runs before conversion, so a pipeline's stored procedures are logged even
            // when its conversion then fails.
            printPipelineAndScriptMapping(pipelineResource);
            // A pipeline that fails to convert is logged and left out, and the rest still convert.
            // A failure in the dataset or linked service loops below is not caught and ends
            // read().
            try {
                Workflow workflow = adfSdkConverter.toWorkflow(project, pipelineResource, triggerResources);
                workflowList.add(workflow);
            } catch (Exception e) {
                log.error("pipeline {} convert error", pipelineResource.name(), e);
            }
        }
        workflowProjectPackage.setWorkflowList(workflowList);
        // Datasets and linked services go into one list, datasets first, and the pipeline name
        // filter does not apply to them.
        List<WorkflowDatasource> workflowDatasources = new ArrayList<>();
        // 数据源
        PagedIterable<DatasetResource> datasetResources = client.listDataSets();
        List<DatasetResource> workflowDatasourceList = datasetResources.stream().toList();
        for (DatasetResource datasetResource : workflowDatasourceList) {
            WorkflowDatasource innerDatasource = adfSdkConverter.convertDataSet(datasetResource);
            workflowDatasources.add(innerDatasource);
        }

        PagedIterable<LinkedServiceResource> linkedServiceResources = client.listServices();

        for (LinkedServiceResource linkedServiceResource : linkedServiceResources) {
            WorkflowDatasource innerDatasource = adfSdkConverter.convertLinkedService(linkedServiceResource);
            workflowDatasources.add(innerDatasource);
        }
        workflowProjectPackage.setDatasources(workflowDatasources);
        return workflowProjectPackage;
    }

    /**
     * Starts the stored procedure log walk. It returns quietly for a null pipeline or one without
     * activities, and otherwise descends into each top-level activity.
     */
    private void printPipelineAndScriptMapping(PipelineResource pipelineResource) {
        if (Objects.isNull(pipelineResource)) {
            return;
        }
        List<Activity> activities = pipelineResource.activities();
        if (CollectionUtils.isEmpty(activities)) {
            return;
        }
        for (Activity activity : activities) {
            printPipelineAndScriptMapping(pipelineResource, activity);
        }
    }

    /**
     * Handles one step of the recursion. A type that AdfActivityType.getByName does not recognise
     * ends this branch. A stored procedure is logged with its pipeline name, and ForEach,
     * IfCondition, Switch and Until recurse into their inner activities. Other recognised types
     * log nothing.
     */
    private void printPipelineAndScriptMapping(PipelineResource pipelineResource, Activity activity) {

        if (Objects.isNull(activity)) {
            return;
        }

        String type = activity.type();
        AdfActivityType adfActivityType = AdfActivityType.getByName(type);
        if (Objects.isNull(adfActivityType)) {
            return;
        }
        // 只解析 storproc 的脚本
        if (adfActivityType == AdfActivityType.SqlServerStoredProcedure) {
            SqlServerStoredProcedureActivity sqlServerStoredProcedureActivity = (SqlServerStoredProcedureActivity) activity;
            // The name is held as a plain Object and logged through its toString(), and a null
            // name logs nothing.
            Object storedProcedureName = sqlServerStoredProcedureActivity.storedProcedureName();
            if (Objects.isNull(storedProcedureName)) {
                return;
            }
            log.info("[print-pipeline-procedure] storedProcedureName is {} pipelineName is {}", storedProcedureName, pipelineResource.name());
        } else if (adfActivityType == AdfActivityType.ForEach) {
            ForEachActivity forEachActivity = (ForEachActivity) activity;
            List<Activity> activities = forEachActivity.activities();
            if (!CollectionUtils.isEmpty(activities)) {
               for (Activity nestedActivity : activities) {
                   printPipelineAndScriptMapping(pipelineResource, nestedActivity);
               }
            }
        }
        else if (adfActivityType == AdfActivityType.IfCondition) {
            IfConditionActivity ifConditionActivity = (IfConditionActivity) activity;
            List<Activity> activities = ifConditionActivity.ifTrueActivities();
            if (!CollectionUtils.isEmpty(activities)) {
                for (Activity nestedActivity : activities) {
                    printPipelineAndScriptMapping(pipelineResource, nestedActivity);
                }
            }
            // Both branches are walked, the true list first and then the false list.
            activities = ifConditionActivity.ifFalseActivities();
            if (!CollectionUtils.isEmpty(activities)) {
                for (Activity nestedActivity : activities) {
                    printPipelineAndScriptMapping(pipelineResource, nestedActivity);
                }
            }
        }
        else if (adfActivityType == AdfActivityType.Switch) {
            SwitchActivity switchActivity = (SwitchActivity) activity;
            List<SwitchCase> cases = switchActivity.cases();
            if (CollectionUtils.isEmpty(cases)) {
                return;
            }
            // Cases are walked in order, and a case with no activities is skipped without ending
            // the loop.
            for (SwitchCase aCase : cases) {
                List<Activity> activities = aCase.activities();
                if (CollectionUtils.isEmpty(activities)) {
                    continue;
                }
                for (Activity nestedActivity : activities) {
                    printPipelineAndScriptMapping(pipelineResource, nestedActivity);
                }
            }
        }
        else if (adfActivityType == AdfActivityType.Until) {
            UntilActivity untilActivity = (UntilActivity) activity;
            List<Activity> activities = untilActivity.activities();
            if (CollectionUtils.isEmpty(activities)) {
                return;
            }
            for (Activity nestedActivity : activities) {
                printPipelineAndScriptMapping(pipelineResource, nestedActivity);
            }
        }
    }
}
