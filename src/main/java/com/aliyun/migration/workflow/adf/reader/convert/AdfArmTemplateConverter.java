/*
 * Converts a pipeline-export ARM template into a WorkflowProjectPackage. convert groups the
 * template's resources by type and builds datasources from linked services, then from datasets. It
 * turns pipelines into workflows and attaches triggers to the workflows they depend on. Each
 * activity becomes a WorkflowNode whose script, datasources and files depend on the activity type.
 * Conditional dependencies get an inserted join node, ForEach bodies become extra workflows, and
 * Python files or libraries are downloaded with host/token pairs. All helpers read and append to
 * the shared workflowProjectPackage field, and a final pass replaces every workflow and node ID
 * with an MD5 hex digest and rewrites the references to them.
 */
package com.aliyun.migration.workflow.adf.reader.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.adf.reader.tools.AdfDbrClient;
import com.aliyun.migration.workflow.adf.reader.tools.AzureBlobSASClient;
import com.aliyun.migration.workflow.adf.reader.tools.AzureDBFSClient;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one conversion's inputs and its output. The private helpers reach the package under
 * construction only through the workflowProjectPackage field, so they work only while convert is
 * running. Each convert call replaces that field.
 */
public class AdfArmTemplateConverter {

    private static final Logger log = LoggerFactory.getLogger(AdfArmTemplateConverter.class);

    // ADF导出的ARM模板JSON
    private JSONObject pipelinesJson;

    // Blob存储的SAS信息： [datasourceName, blobSAS]
    private Map<String, String> blobSASInfo;

    // Databricks notebook文件： [notebookFullPath, notebook下载下来的文件对象]
    private Map<String, File> databricksFileInfo;

    // DBFS的访问信息: [datasourceName, [host, token]]
    private Map<String, Pair<String, String>> dbfsTokenInfo;

    // 转换后的工作流项目数据
    private WorkflowProjectPackage workflowProjectPackage;

    /**
     * Stores the four inputs as given. blobSASInfo, databricksFileInfo and dbfsTokenInfo are
     * dereferenced without null checks whenever a matching activity is converted, so callers with
     * nothing to supply should pass empty maps.
     */
    public AdfArmTemplateConverter(JSONObject pipelinesJson, Map<String, String> blobSASInfo, Map<String, File> databricksFileInfo,
                                   Map<String, Pair<String, String>> dbfsTokenInfo) {
        this.pipelinesJson = pipelinesJson;
        this.blobSASInfo = blobSASInfo;
        this.databricksFileInfo = databricksFileInfo;
        this.dbfsTokenInfo = dbfsTokenInfo;
    }

    /**
     * Builds the package in a fixed order, and each later step depends on the earlier ones. It
     * groups resources by type, then adds linked services and then datasets, because datasets look
     * up linked services in the same list. Pipelines come next, since their activities look up
     * datasources and ForEach may append workflows. Triggers are then matched by pipeline name,
     * and all IDs are hashed last.
     */
    public WorkflowProjectPackage convert() {
        // Maps each resource type string to its resources and keeps template order within a type.
        // A resource with no type is stored under the null key, which none of the lookups below
        // read.
        Map<String, JSONArray> sortResources = new HashMap<>();
        // When there are no resources, every type lookup below misses and the datasource and
        // workflow lists stay empty.
        if (pipelinesJson != null && pipelinesJson.containsKey("resources") && pipelinesJson.getJSONArray("resources").size() > 0) {
            pipelinesJson.getJSONArray("resources").stream().forEach(resource -> {
                JSONObject resourceJson = (JSONObject) resource;
                String type = resourceJson.getString("type");
                if (!sortResources.containsKey(type)) {
                    sortResources.put(type, new JSONArray());
                }
                sortResources.get(type).add(resourceJson);
            });
        }

        // Creates a fresh package on each call. datasetsJsonToDatasource, pipelineJsonToWorkflow
        // and activityJsonToWorkflowNode all read this field, so it must be set before any of them
        // runs.
        this.workflowProjectPackage = new WorkflowProjectPackage();
        this.workflowProjectPackage.setWorkflowProject(new WorkflowProject());

        // The factory name's default value is used as both the project ID and the project name. If
        // parameters.factoryName is absent, the project gets neither.
        if (pipelinesJson.containsKey("parameters") && pipelinesJson.getJSONObject("parameters").containsKey("factoryName")) {
            this.workflowProjectPackage.getWorkflowProject().setProjectId(pipelinesJson.getJSONObject("parameters").getJSONObject("factoryName").getString("defaultValue"));
            this.workflowProjectPackage.getWorkflowProject().setName(pipelinesJson.getJSONObject("parameters").getJSONObject("factoryName").getString("defaultValue"));
        }

        // Linked services are added first so that datasetsJsonToDatasource can find a dataset's
        // linked service by name in this same list.
        this.workflowProjectPackage.setDatasources(new ArrayList<>());
        if (sortResources.containsKey("Microsoft.DataFactory/factories/linkedServices") && !sortResources.get("Microsoft.DataFactory/factories/linkedServices").isEmpty()) {
            sortResources.get("Microsoft.DataFactory/factories/linkedServices").forEach(resource -> {
                JSONObject resourceJson = (JSONObject) resource;
                this.workflowProjectPackage.getDatasources().add(linkedServicesJsonToDatasource(resourceJson));
            });
        }

        // Datasets are appended after all linked services. A dataset whose linked service is found
        // is named linkedService#dataset, and the Copy and Lookup branches later select datasets
        // by that #dataset suffix.
        if (sortResources.containsKey("Microsoft.DataFactory/factories/datasets") && !sortResources.get("Microsoft.DataFactory/factories/datasets").isEmpty()) {
            sortResources.get("Microsoft.DataFactory/factories/datasets").forEach(resource -> {
                JSONObject resourceJson = (JSONObject) resource;
                this.workflowProjectPackage.getDatasources().add(datasetsJsonToDatasource(resourceJson));
            });
        }

        // The file list must exist before pipelines are converted, because DatabricksSparkPython
        // nodes append their downloaded files to it.
        this.workflowProjectPackage.setWorkflowList(new ArrayList<>());
        this.workflowProjectPackage.setFiles(new ArrayList<>());
        // Each pipeline yields one workflow. ForEach activities inside it append their body
        // workflows to this same list while it is being built, so the list can end up longer than
        // the number of pipelines.
        if (sortResources.containsKey("Microsoft.DataFactory/factories/pipelines") && !sortResources.get("Microsoft.DataFactory/factories/pipelines").isEmpty()) {
            sortResources.get("Microsoft.DataFactory/factories/pipelines").forEach(resource -> {
                JSONObject resourceJson = (JSONObject) resource;
                Workflow workflow = pipelineJsonToWorkflow(resourceJson);
                this.workflowProjectPackage.getWorkflowList().add(workflow);
            });
        }

        // Triggers are handled after all pipelines so that each dependsOn entry can be matched
        // against the complete workflow list, ForEach bodies included.
        if (sortResources.containsKey("Microsoft.DataFactory/factories/triggers") && !sortResources.get("Microsoft.DataFactory/factories/triggers").isEmpty()) {
            sortResources.get("Microsoft.DataFactory/factories/triggers").forEach(resource -> {
                JSONObject resourceJson = (JSONObject) resource;

                // format: [concat(variables('factoryId'), '/pipelines/pipeline1')]
                if (resourceJson.containsKey("dependsOn") && CollectionUtils.isNotEmpty(resourceJson.getJSONArray("dependsOn"))) {
                    // A trigger may depend on several pipelines, and each matching workflow gets
                    // its own WorkflowTrigger object.
                    for (Object dependsOn : resourceJson.getJSONArray("dependsOn")) {
                        String dependsOnPipeline = (String) dependsOn;
                        // Removes the fixed prefix and the three-character suffix. For
                        // [concat(variables('factoryId'), '/pipelines/pipeline1')], the prefix
                        // ends after /pipelines/ and the result is pipeline1. An entry shorter
                        // than prefix plus suffix makes substring throw
                        // StringIndexOutOfBoundsException.
                        String dependsOnPipelineName = dependsOnPipeline.substring("[concat(variables('factoryId'), '/pipelines/".length(), dependsOnPipeline.length() - "')]".length());
                        // Drops one leading slash if the remaining name part still starts with
                        // one.
                        if (dependsOnPipelineName.startsWith("/")) {
                            dependsOnPipelineName = dependsOnPipelineName.substring(1);
                        }
                        // 遍历所有pipeline，找到trigger依赖的workflow

                        if (StringUtils.isNotBlank(dependsOnPipeline)) {
                            boolean found = false;
                            // Matches on workflowName, which pipelineJsonToWorkflow sets from
                            // getName. Every workflow with an equal name gets a trigger, so
                            // duplicate pipeline names each receive one.
                            for (Workflow workflow : this.workflowProjectPackage.getWorkflowList()) {
                                if (StringUtils.equals(dependsOnPipelineName, workflow.getWorkflowName())) {
                                    // 将Trigger转换为dataworks的workflowTrigger
                                    WorkflowTrigger trigger = triggerToWorkflowTrigger(resourceJson, workflow);
                                    // pipelineJsonToWorkflow never sets triggers, so the list is
                                    // created on first use.
                                    if (CollectionUtils.isEmpty(workflow.getTriggers())) {
                                        workflow.setTriggers(new ArrayList<>());
                                    }
                                    workflow.getTriggers().add(trigger);
                                    found = true;
                                }
                            }
                            // An unmatched dependency is only logged, and no trigger is created
                            // for that entry.
                            if (!found) {
                                log.error("dependsOnPipelineName {} not found", dependsOnPipelineName);
                            }
                        }
                    }
                }

            });
        }

        // 生成节点ID映射
        Map<String, String> idMap = new HashMap<>();
        // IDs are rewritten in two passes. The first pass fills idMap for every workflow and node,
        // and the second rewrites references. The split is needed because a relation or script in
        // one workflow can point at a workflow that is hashed later in the iteration.
        if (CollectionUtils.isNotEmpty(this.workflowProjectPackage.getWorkflowList())) {
            this.workflowProjectPackage.getWorkflowList().forEach(workflow -> {
                // Workflow IDs are replaced by their MD5 only after every pipeline and trigger has
                // been read. Relations, ExecutePipeline scripts and trigger matching all refer to
                // the raw names, and idMap records each raw ID against its hash so the pass below
                // can rewrite those references. The workflow's triggers take the new ID here.
                String wfUuid = generateMD5(workflow.getWorkflowId());
                // A ForEach body's raw ID is already the MD5 of its name, so it is hashed a second
                // time here. The ForEach node's script holds the first hash, which this entry maps
                // to the final one.
                idMap.put(workflow.getWorkflowId(), wfUuid);
                workflow.setWorkflowId(wfUuid);
                if (CollectionUtils.isNotEmpty(workflow.getTriggers())) {
                    workflow.getTriggers().forEach(trigger -> trigger.setWorkflowId(wfUuid));
                }
                if (CollectionUtils.isNotEmpty(workflow.getWorkflowNodes())) {
                    workflow.getWorkflowNodes().forEach(workflowNode -> {
                        // getWorkflowId already returns the new hash at this point. The node ID is
                        // therefore MD5 of workflowHash#rawNodeId; for workflow p1 and node
                        // p1__copy1 that is MD5(MD5(p1) + "#p1__copy1").
                        String nodeUuid = generateMD5(workflow.getWorkflowId() + "#" + workflowNode.getNodeId());
                        // Node and workflow IDs share one map keyed by raw value. If a raw ID
                        // occurs twice, the later entry wins.
                        idMap.put(workflowNode.getNodeId(), nodeUuid);
                        // Fork nodes live in the same node list, so they are renamed and re-homed
                        // here along with the activity nodes.
                        workflowNode.setWorkflowId(wfUuid);
                        workflowNode.setNodeId(nodeUuid);
                    });
                }
            });

            this.workflowProjectPackage.getWorkflowList().forEach(workflow -> {

                // 节点关系ID映射
                if (CollectionUtils.isNotEmpty(workflow.getNodeRelations())) {
                    workflow.getNodeRelations().forEach(nodeRelation -> {
                        // Both ends of each relation are rewritten through idMap. An end that is
                        // not in the map, such as a dependsOn naming an activity absent from the
                        // workflow, becomes null.
                        nodeRelation.setFrom(idMap.get(nodeRelation.getFrom()));
                        nodeRelation.setTo(idMap.get(nodeRelation.getTo()));
                    });
                }

                // workflowId映射
                if (CollectionUtils.isNotEmpty(workflow.getWorkflowNodes())) {
                    workflow.getWorkflowNodes().forEach(workflowNode -> {
                        if (StringUtils.isNotBlank(workflowNode.getNodeType())) {
                            switch (workflowNode.getNodeType()) {
                                // The script holds the called pipeline's name, which equals that
                                // workflow's raw ID, so it maps to the target's hash. A name not
                                // in idMap is left as it is.
                                case "ExecutePipeline":
                                    if (StringUtils.isNotBlank(workflowNode.getScript()) && idMap.containsKey(workflowNode.getScript())) {
                                        workflowNode.setScript(idMap.get(workflowNode.getScript()));
                                    }
                                    break;
                                // The script here is the JSON built by the ForEach branch of
                                // activityJsonToWorkflowNode, and its workflowId is replaced by
                                // the body's final hash. A ForEach with no inner activities keeps
                                // the raw activity JSON, which has no workflowId key and is left
                                // unchanged.
                                case "ForEach":
                                    if (StringUtils.isNotBlank(workflowNode.getScript())) {
                                        JSONObject scriptJson = JSONObject.parseObject(workflowNode.getScript());
                                        if (scriptJson.containsKey("workflowId") && idMap.containsKey(scriptJson.getString("workflowId"))) {
                                            scriptJson.put("workflowId", idMap.get(scriptJson.getString("workflowId")));
                                            workflowNode.setScript(scriptJson.toJSONString());
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                }
            });

        }

        // Returns the same object held in the field; the next convert call replaces the field with
        // a new package.
        return this.workflowProjectPackage;
    }


    /**
      * 将ADF的服务对象JSON数据转换为数据源。
      *
      * @param datasourceJson ADF服务对象的JSON数据。
      * @return 转换后的WorkflowDatasource对象。
      */
    private WorkflowDatasource linkedServicesJsonToDatasource(JSONObject datasourceJson) {
        // 检查传入的JSON数据是否为空
        if (datasourceJson == null) {
            // convert adds whatever this returns to the datasource list, so a null input adds a
            // null entry.
            return null;
        }

        // 创建WorkflowDatasource实例
        WorkflowDatasource workflowDatasource = new WorkflowDatasource();
        // 设置数据源ID为名称
        workflowDatasource.setDatasourceId(getName(datasourceJson));
        // 设置数据源名称为名称
        workflowDatasource.setName(getName(datasourceJson));

        // 如果JSON数据中包含类型信息，则提取并设置
        if (datasourceJson.containsKey("properties") && datasourceJson.getJSONObject("properties").containsKey("type")) {
            // type holds the linked service's kind. Nodes that reference this service copy it as
            // dbType, and HDInsightSpark uses it to decide whether to download from blob storage.
            workflowDatasource.setType(datasourceJson.getJSONObject("properties").getString("type"));
        }

        // 初始化自定义属性映射
        workflowDatasource.setCustomProperties(new HashMap<>());

        // 如果JSON数据中包含类型属性，则将其添加到自定义属性中
        if (datasourceJson.containsKey("properties") && datasourceJson.getJSONObject("properties").containsKey("typeProperties")) {
            // Copies each typeProperties value as it stands, so nested objects are stored as JSON
            // values in the custom properties.
            for (String key : datasourceJson.getJSONObject("properties").getJSONObject("typeProperties").keySet()) {
                workflowDatasource.getCustomProperties().put(key, datasourceJson.getJSONObject("properties").getJSONObject("typeProperties").get(key));
            }
        }

        // 返回转换后的数据源对象
        return workflowDatasource;
    }

    /**
     * 将数据集JSON对象转换为WorkflowDatasource对象。
     *
     * @param datasourceJson 包含数据集信息的JSONObject。
     * @return 转换后的WorkflowDatasource对象。
     */
    private WorkflowDatasource datasetsJsonToDatasource(JSONObject datasourceJson) {
        // 检查传入的JSON对象是否为空
        if (datasourceJson == null) {
            return null;
        }

        // 创建WorkflowDatasource对象并初始化其自定义属性
        WorkflowDatasource workflowDatasource = new WorkflowDatasource();
        workflowDatasource.setCustomProperties(new HashMap<>());

        // 从JSON对象中获取数据集名称
        String datasetName = getName(datasourceJson);

        // 查找关联的WorkflowDatasource真实源
        WorkflowDatasource linkedService = null;
        if (datasourceJson.containsKey("properties") && datasourceJson.getJSONObject("properties").containsKey("linkedServiceName")
                && datasourceJson.getJSONObject("properties").getJSONObject("linkedServiceName").containsKey("referenceName")) {
            String linkedServiceName = datasourceJson.getJSONObject("properties").getJSONObject("linkedServiceName").getString("referenceName");
            if (CollectionUtils.isNotEmpty(workflowProjectPackage.getDatasources())) {
                // Searches only the datasources converted so far, matching by exact name, and the
                // first match wins. All linked services are already in the list by now.
                linkedService = workflowProjectPackage.getDatasources().stream().filter(ds -> StringUtils.equals(ds.getName(), linkedServiceName)).findFirst().orElse(null);
            }
        }

        // 如果找到了关联的WorkflowDatasource，则合并其名称和自定义属性
        if (linkedService != null) {
            // For linked service sqlLs and dataset orders, this gives the name and ID
            // sqlLs#orders. Copy and Lookup nodes later find it by the suffix #orders.
            workflowDatasource.setName(linkedService.getName() + "#" + datasetName);
            workflowDatasource.setDatasourceId(linkedService.getDatasourceId() + "#" + datasetName);
            // The linked service's properties are copied first, so the dataset's own
            // typeProperties below overwrite any key the two share.
            workflowDatasource.getCustomProperties().putAll(linkedService.getCustomProperties());
        } else {
            // 否则，仅使用数据集名称
            workflowDatasource.setName(datasetName);
            // Without a linked service the name contains no #, so the suffix lookups in the Copy
            // and Lookup branches never select this dataset.
            workflowDatasource.setDatasourceId(datasetName);
        }

        // 设置数据源类型（如果存在）
        if (datasourceJson.containsKey("properties") && datasourceJson.getJSONObject("properties").containsKey("type")) {
            // Uses the dataset's own type; the linked service's type is not copied.
            workflowDatasource.setType(datasourceJson.getJSONObject("properties").getString("type"));
        }

        // 合并数据集的类型属性到自定义属性
        if (datasourceJson.containsKey("properties") && datasourceJson.getJSONObject("properties").containsKey("typeProperties")) {
            for (String key : datasourceJson.getJSONObject("properties").getJSONObject("typeProperties").keySet()) {
                workflowDatasource.getCustomProperties().put(key, datasourceJson.getJSONObject("properties").getJSONObject("typeProperties").get(key));
            }
        }
        return workflowDatasource;
    }

    /**
     * 将JSON对象转换为工作流对象。
     *
     * @param pipelineJson 包含管道数据的JSON对象。
     * @return 转换后的工作流对象，如果输入为null则返回null。
     */
    private Workflow pipelineJsonToWorkflow(JSONObject pipelineJson) {
        if (pipelineJson == null) {
            // convert adds the returned value to the workflow list without checking it.
            return null;
        }

        log.info("[Deal Workflow In progress] {}", getName(pipelineJson));
        Workflow workflow = new Workflow();
        // The ID starts out as the pipeline name. convert relies on this raw value to resolve
        // ExecutePipeline scripts and trigger dependencies before hashing it.
        workflow.setWorkflowId(getName(pipelineJson));
        workflow.setWorkflowName(getName(pipelineJson));

        // 设置工作流类别信息
        if (pipelineJson.containsKey("properties") && pipelineJson.getJSONObject("properties").containsKey("folder") && pipelineJson.getJSONObject("properties").getJSONObject("folder").containsKey("name")) {
            workflow.setCategoryValue(pipelineJson.getJSONObject("properties").getJSONObject("folder").getString("name"));
        }

        // 初始化工作流节点和关系列表
        workflow.setWorkflowNodes(new ArrayList<>());
        // activityJsonToWorkflowNode fills these relations from each activity's dependsOn and
        // appends fork nodes to the node list. The node list can therefore hold more entries than
        // there are activities.
        workflow.setNodeRelations(new ArrayList<>());
        // 遍历并转换管道中的活动节点
        if (pipelineJson.containsKey("properties") && pipelineJson.getJSONObject("properties").containsKey("activities") && !pipelineJson.getJSONObject("properties").getJSONArray("activities").isEmpty()) {
            // Activities are converted in template order. A dependsOn may name an activity that
            // appears later, because relations store ID strings rather than node objects.
            pipelineJson.getJSONObject("properties").getJSONArray("activities").forEach(activity -> {
                JSONObject nodeJson = (JSONObject) activity;
                WorkflowNode workflowNode = activityJsonToWorkflowNode(nodeJson, workflow);
                workflow.getWorkflowNodes().add(workflowNode);
            });
        }

        // 初始化并处理工作流参数映射
        workflow.setParamMap(new HashMap<>());
        // Array variables are stored comma-joined and String variables as they are. Any other type
        // is logged and stored as null, and so is a variable that has no type.
        if (pipelineJson.containsKey("properties") && pipelineJson.getJSONObject("properties").containsKey("variables") && !pipelineJson.getJSONObject("properties").getJSONArray("variables").isEmpty()) {
            pipelineJson.getJSONObject("properties").getJSONObject("variables").forEach((paramName, value) -> {
                String paramValue = null;
                JSONObject valueJson = (JSONObject) value;
                if (valueJson.containsKey("type")) {
                    switch (valueJson.getString("type")) {
                        case "Array":
                            if (valueJson.containsKey("defaultValue") && valueJson.getJSONArray("defaultValue").size() > 0) {
                                // A defaultValue of ["a","b"] is stored as "a,b"; an empty array
                                // leaves the value null.
                                paramValue = String.join(",", valueJson.getJSONArray("defaultValue").toList(String.class));
                            }
                            break;
                        case "String":
                            if (valueJson.containsKey("defaultValue")) {
                                paramValue = valueJson.getString("defaultValue");
                            }
                            break;
                        default:
                            log.warn("workflow param type not supported: {}", valueJson.getString("type"));
                            break;
                    }
                }
                // Every variable gets an entry, which is null when no default applies.
                workflow.getParamMap().put(paramName, paramValue);
            });
        }

        // 处理 parameters
        if (pipelineJson.containsKey("properties") && pipelineJson.getJSONObject("properties").containsKey("parameters") && !pipelineJson.getJSONObject("properties").getJSONArray("parameters").isEmpty()) {
            pipelineJson.getJSONObject("properties").getJSONObject("parameters").forEach((paramName, value) -> {
                String paramValue = null;

                JSONObject valueJson = (JSONObject) value;
                if (valueJson.containsKey("type")) {
                    switch (valueJson.getString("type")) {
                        case "Array":
                        // Both capitalised and lower-case spellings of each type are accepted; any
                        // other spelling falls to the default case and stores null.
                        case "array":
                            if (valueJson.containsKey("defaultValue") && valueJson.getJSONArray("defaultValue").size() > 0) {
                                paramValue = String.join(",", valueJson.getJSONArray("defaultValue").toList(String.class));
                            }
                            break;
                        case "String":
                        case "string":
                            if (valueJson.containsKey("defaultValue")) {
                                paramValue = valueJson.getString("defaultValue");
                            }
                            break;
                        case "Int":
                        case "int":
                            if (valueJson.containsKey("defaultValue")) {
                                // getIntValue converts the default to an int, so a default of 3 is
                                // stored as "3".
                                paramValue = Integer.toString(valueJson.getIntValue("defaultValue"));
                            }
                            break;
                        case "Float":
                        case "float":
                            if (valueJson.containsKey("defaultValue")) {
                                // Float.toString turns 1.5 into "1.5" and 2 into "2.0".
                                paramValue = Float.toString(valueJson.getFloatValue("defaultValue"));
                            }
                            break;
                        case "Bool":
                        case "Boolean":
                        case "bool":
                            if (valueJson.containsKey("defaultValue")) {
                                // getBooleanValue turns the default into a boolean, and the stored
                                // text is "true" or "false".
                                paramValue = Boolean.toString(valueJson.getBooleanValue("defaultValue"));
                            }
                            break;
                        case "Object":
                        case "object":
                            if (valueJson.containsKey("defaultValue")) {
                                // Object defaults are read through getString in the same way as
                                // String defaults.
                                paramValue = valueJson.getString("defaultValue");
                            }
                            break;
                        default:
                            log.warn("workflow param type not supported: {}", valueJson.getString("type"));
                            break;
                    }
                }

                // Each parameter gets an entry even when no default applies, in which case the
                // value is null.
                workflow.getParamMap().put(paramName, paramValue);
            });
        }


        // 设置工作流类别信息
        if (pipelineJson.containsKey("properties") && pipelineJson.getJSONObject("properties").containsKey("folder") && StringUtils.isNotBlank(pipelineJson.getJSONObject("properties").getJSONObject("folder").getString("name"))) {
            // Sets the same value as the earlier assignment when the folder name is non-blank. A
            // blank name already set above is kept.
            workflow.setCategoryValue(pipelineJson.getJSONObject("properties").getJSONObject("folder").getString("name"));
        }

        return workflow;
    }

    /**
     * 将活动JSON对象转换为WorkflowNode对象。
     *
     * @param activityJson 包含活动信息的JSON对象。
     * @param workflow     当前工作流对象。
     * @return 转换后的WorkflowNode对象，如果输入为null则返回null。
     */
    private WorkflowNode activityJsonToWorkflowNode(JSONObject activityJson, Workflow workflow) {
        if (activityJson == null) {
            // Callers add the returned value to their node lists, so a null activity produces a
            // null node.
            return null;
        }

        log.info("[Deal Node In progress]：{}", activityJson.getString("name"));
        // 创建并初始化工作流节点
        WorkflowNode workflowNode = new WorkflowNode();
        // The node takes the workflow's current raw ID. For a ForEach body this is the body's
        // first MD5.
        workflowNode.setWorkflowId(workflow.getWorkflowId());
        workflowNode.setWorkflowName(workflow.getWorkflowName());
        // The node ID has the form workflowId__activityName, for example p1__copy1. dependsOn
        // entries rebuild the same form to reference their parents, and convert hashes it later.
        workflowNode.setNodeId(workflow.getWorkflowId() + "__" + activityJson.getString("name"));
        workflowNode.setNodeName(activityJson.getString("name"));
        workflowNode.setNodeType(activityJson.getString("type"));
        workflowNode.setFiles(new ArrayList<>());

        workflowNode.setCustomProperties(new HashMap<>());
        workflowNode.setParamMap(new HashMap<>());

        // 配置userProperties string to string
        if (activityJson.containsKey("userProperties") && CollectionUtils.isNotEmpty(activityJson.getJSONArray("userProperties"))) {
            activityJson.getJSONArray("userProperties").forEach(userProperty -> {
                JSONObject userPropertyJson = (JSONObject) userProperty;
                workflowNode.getParamMap().put(userPropertyJson.getString("name"), userPropertyJson.get("value"));
            });
        }

        // 配置datasource
        if (activityJson.containsKey("linkedServiceName")) {
            if (StringUtils.equals(activityJson.getJSONObject("linkedServiceName").getString("type"), "LinkedServiceReference")) {
                if (CollectionUtils.isNotEmpty(workflowProjectPackage.getDatasources())) {
                    WorkflowDatasource datasource = workflowProjectPackage.getDatasources().stream().filter(ds -> StringUtils.equals(ds.getName(), activityJson.getJSONObject("linkedServiceName").getString("referenceName"))).findFirst().orElse(null);
                    if (datasource != null) {
                        // List.of creates an immutable single-element list. The Copy branch later
                        // replaces the whole list instead of adding to it.
                        workflowNode.setDataSources(List.of(datasource));
                        workflowNode.getCustomProperties().put("datasource", datasource.getName());
                        workflowNode.setDbType(datasource.getType());
                    }
                } else {
                    workflowNode.getCustomProperties().put("datasource", activityJson.getJSONObject("linkedServiceName").getString("referenceName"));
                }
            } else {
                log.info("linkedServiceName type is not LinkedServiceReference");
            }
        }

        // 设置节点的超时时间、重试次数和重试间隔
        if (activityJson.containsKey("policy")) {
            if (activityJson.getJSONObject("policy").containsKey("timeout")) {
                // The timeout uses the D.HH:MM:SS form, so 0.12:00:00 becomes 43200 seconds. A
                // malformed value throws IllegalArgumentException, which aborts the whole
                // conversion.
                workflowNode.setTimeout(convertTimeToSeconds(activityJson.getJSONObject("policy").getString("timeout")));
            }
            if (activityJson.getJSONObject("policy").containsKey("retry")) {
                workflowNode.setRerunTimes(activityJson.getJSONObject("policy").getInteger("retry"));
            }
            if (activityJson.getJSONObject("policy").containsKey("retryIntervalInSeconds")) {
                workflowNode.setRerunInterval(activityJson.getJSONObject("policy").getInteger("retryIntervalInSeconds"));
            }
        }

        // 处理依赖关系
        if (activityJson.containsKey("dependsOn") && CollectionUtils.isNotEmpty(activityJson.getJSONArray("dependsOn"))) {
            activityJson.getJSONArray("dependsOn").forEach(dependsOn -> {
                JSONObject dependsOnJson = (JSONObject) dependsOn;
                // The parent ID uses the same workflowId__activity form as node IDs, so convert's
                // idMap can translate it.
                String parentNodeId = workflow.getWorkflowId() + "__" + dependsOnJson.getString("activity");
                // 条件分支：仅Succeeded时直接连线，否则插入fork节点
                Boolean isSucceededBranch = dependsOnJson.getJSONArray("dependencyConditions").stream().toList().contains("Succeeded");
                Boolean isFailedBranch = dependsOnJson.getJSONArray("dependencyConditions").stream().toList().contains("Failed");
                Boolean isSkippedBranch = dependsOnJson.getJSONArray("dependencyConditions").stream().toList().contains("Skipped");
                Boolean isCompletedBranch = dependsOnJson.getJSONArray("dependencyConditions").stream().toList().contains("Completed");
                // Only the exact condition set [Succeeded] gives a direct parent-to-child edge.
                // [Succeeded, Failed] or [Completed] goes through a fork node instead.
                if (isSucceededBranch && !isFailedBranch && !isSkippedBranch && !isCompletedBranch) {
                    RelationPackage relationPackage = new RelationPackage();
                    relationPackage.setFrom(parentNodeId);
                    relationPackage.setTo(workflowNode.getNodeId());
                    relationPackage.setReType(RelationPackage.ReType.NODE);
                    workflow.getNodeRelations().add(relationPackage);
                } else {
                    WorkflowNode forkNode = new WorkflowNode();
                    forkNode.setWorkflowId(workflow.getWorkflowId());
                    forkNode.setWorkflowName(workflow.getWorkflowName());
                    // The fork ID joins the parent and child IDs and adds _fork, so parent p1__a
                    // and child p1__b give p1__ap1__b_fork. This is distinct for each parent-child
                    // pair.
                    forkNode.setNodeId(parentNodeId + workflowNode.getNodeId() + "_fork");
                    forkNode.setNodeName(dependsOnJson.getString("activity") + "_to_" + workflowNode.getNodeName());
                    forkNode.setNodeType(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_JOIN.getName());

                    // Builds the status codes the join node accepts: Succeeded adds 1, Failed adds
                    // 0, Skipped adds 2, and Completed adds both 1 and 0. So [Failed, Skipped]
                    // yields ["0","2"], and [Succeeded, Completed] yields ["1","0"].
                    List<String> assertionList = new ArrayList<>();
                    if (isSucceededBranch || isCompletedBranch) {
                        assertionList.add("1");
                    }
                    if (isFailedBranch || isCompletedBranch) {
                        assertionList.add("0");
                    }
                    if (isSkippedBranch) {
                        assertionList.add("2");
                    }

                    JSONObject assertion = new JSONObject();
                    assertion.put("field", "status");
                    assertion.put("in", assertionList);

                    // The script has the form {"field":"status","in":[...]}; a Failed-only
                    // dependency gives {"field":"status","in":["0"]}.
                    forkNode.setScript(assertion.toJSONString());

                    // The fork node joins the workflow's node list, so convert hashes its ID and
                    // rewrites both of its edges.
                    workflow.getWorkflowNodes().add(forkNode);
                    // The edges run from parent to fork and from fork to child, taking the place
                    // of the direct edge.
                    workflow.getNodeRelations().add(new RelationPackage(forkNode.getNodeId(), workflowNode.getNodeId(), RelationPackage.ReType.NODE));
                    workflow.getNodeRelations().add(new RelationPackage(parentNodeId, forkNode.getNodeId(), RelationPackage.ReType.NODE));
                }
            });
        }

        // 根据活动类型设置节点脚本和特定属性
        switch (activityJson.getString("type")) {
            case "DatabricksNotebook":
                // notebook 源码从已下载的notebook文件中读取
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("notebookPath")) {
                    String notebookPath = activityJson.getJSONObject("typeProperties").getString("notebookPath");

                    // Turns /Users/u1/etl/daily into u1/u1/etl/daily.py, the key form used by
                    // databricksFileInfo. A path with fewer than four segments yields null.
                    String notebookFullPath = getDataBricksNotebookFullPath(notebookPath);
                    if (databricksFileInfo.containsKey(notebookFullPath)) {
                        File notebookFile = databricksFileInfo.get(notebookFullPath);
                        try {
                            // The one-argument readFileToString reads with the platform default
                            // charset. A read failure leaves the script unset and is only logged.
                            workflowNode.setScript(FileUtils.readFileToString(notebookFile));
                        } catch (IOException e) {
                            log.error("notebook read error", e);
                        }
                    } else {
                        log.warn("notebook not found, {}", notebookFullPath);
                    }
                }
                break;
            case "DatabricksSparkPython":
                // Microsoft.DataFactory/factories DatabricksSparkPython
                String pythonFile = null;
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("pythonFile")) {
                    pythonFile = activityJson.getJSONObject("typeProperties").getString("pythonFile");
                }

                // 参数
                List<String> parameters = new ArrayList<>();
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("parameters") && !activityJson.getJSONObject("typeProperties").getJSONArray("parameters").isEmpty()) {
                    activityJson.getJSONObject("typeProperties").getJSONArray("parameters").forEach(parameter -> parameters.add(parameter.toString()));

                }

                // whl或者jar包
                List<String> libraries = new ArrayList<>();
                // Each library entry may give a whl, a jar or both, and every one present is
                // added, whl first.
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("libraries") && !activityJson.getJSONObject("typeProperties").getJSONArray("libraries").isEmpty()) {
                    activityJson.getJSONObject("typeProperties").getJSONArray("libraries").forEach(library -> {
                        JSONObject libraryJson = (JSONObject) library;
                        if (libraryJson.containsKey("whl")) {
                            libraries.add(libraryJson.getString("whl"));
                        }
                        if (libraryJson.containsKey("jar")) {
                            libraries.add(libraryJson.getString("jar"));
                        }
                    });
                }

                // 直接将typeProperties以json写到script中
                if (activityJson.containsKey("typeProperties")) {
                    // The script is the raw typeProperties JSON, so pythonFile, parameters and
                    // libraries are all kept in it.
                    workflowNode.setScript(activityJson.getJSONObject("typeProperties").toJSONString());
                }


                if (StringUtils.isNotBlank(pythonFile)) {
                    if (pythonFile.startsWith("dbfs:/") && CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
                        // 通过节点第一个数据源对应的DBFS信息下载文件
                        String workflowDatasourceName = workflowNode.getDataSources().get(0).getName();
                        if (dbfsTokenInfo.containsKey(workflowDatasourceName)) {
                            String host = dbfsTokenInfo.get(workflowDatasourceName).getKey();
                            String token = dbfsTokenInfo.get(workflowDatasourceName).getValue();
                            AzureDBFSClient azureDBFSClient = new AzureDBFSClient(host, token);
                            File scriptFile = azureDBFSClient.downloadDBFSFile(pythonFile);
                            if (scriptFile == null) {
                                log.warn("cannot get python file, {}, from datasource, {}", pythonFile, workflowDatasourceName);
                            } else {
                                WorkflowFileResource scriptFileResource = new WorkflowFileResource();
                                scriptFileResource.setName(scriptFile.getName());
                                // The file ID is the MD5 of the source path. If two nodes name the
                                // same path, each gets its own resource object and both share one
                                // ID in the package file list.
                                scriptFileResource.setFileId(generateMD5(pythonFile));
                                scriptFileResource.setPath(scriptFile.getAbsolutePath());
                                // folder holds the original remote path, not a local directory.
                                scriptFileResource.setFolder(pythonFile);
                                scriptFileResource.setFileType("Python");
                                // 添加到fileList中
                                workflowNode.getFiles().add(scriptFileResource);
                                this.workflowProjectPackage.getFiles().add(scriptFileResource);
                            }
                        } else {
                            log.warn("cannot get python file, {}, cause datasource dbfs token not found, {}", pythonFile, workflowDatasourceName);
                        }
                    } else if (pythonFile.startsWith("https://") && CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
                        String workflowDatasourceName = workflowNode.getDataSources().get(0).getName();
                        if (dbfsTokenInfo.containsKey(workflowDatasourceName)) {
                            String host = dbfsTokenInfo.get(workflowDatasourceName).getKey();
                            String token = dbfsTokenInfo.get(workflowDatasourceName).getValue();
                            AdfDbrClient client = new AdfDbrClient(host, token);

                            // 去掉查询参数后取URL最后一段作为文件ID
                            String fileId = pythonFile.contains("?") ? pythonFile.substring(0, pythonFile.lastIndexOf("?")) : pythonFile;
                            fileId = fileId.substring(fileId.lastIndexOf("/") + 1);
                            File scriptContent = client.downloadWorkspaceFileById(fileId);
                            if (scriptContent == null) {
                                log.warn("cannot get python file, {}, from datasource, {}", pythonFile, workflowDatasourceName);
                            } else {
                                WorkflowFileResource scriptFileResource = new WorkflowFileResource();
                                scriptFileResource.setName(scriptContent.getName());
                                scriptFileResource.setFileId(generateMD5(pythonFile));
                                scriptFileResource.setPath(scriptContent.getAbsolutePath());
                                scriptFileResource.setFolder(pythonFile);
                                scriptFileResource.setFileType("Python");
                                // 添加到fileList中
                                workflowNode.getFiles().add(scriptFileResource);
                                this.workflowProjectPackage.getFiles().add(scriptFileResource);
                            }
                        } else {
                            log.warn("cannot get python file, {}, cause datasource dbfs token not found, {}", pythonFile, workflowDatasourceName);
                        }
                    }
                }

                // Only dbfs:/ libraries are downloaded; libraries with any other scheme produce no
                // file and no log entry.
                if (CollectionUtils.isNotEmpty(libraries)) { // jar包或者whl包
                    for (String library : libraries) {
                        if (library.startsWith("dbfs:/") && CollectionUtils.isNotEmpty(workflowNode.getDataSources())) {
                            // 通过节点第一个数据源对应的DBFS信息下载文件
                            String workflowDatasourceName = workflowNode.getDataSources().get(0).getName();
                            if (dbfsTokenInfo.containsKey(workflowDatasourceName)) {
                                String host = dbfsTokenInfo.get(workflowDatasourceName).getKey();
                                String token = dbfsTokenInfo.get(workflowDatasourceName).getValue();
                                AzureDBFSClient azureDBFSClient = new AzureDBFSClient(host, token);
                                File libraryFile = azureDBFSClient.downloadDBFSFile(library);
                                if (libraryFile == null) {
                                    log.warn("cannot get file, {}, from datasource, {}", library, workflowDatasourceName);
                                } else {
                                    WorkflowFileResource libraryFileResource = new WorkflowFileResource();
                                    libraryFileResource.setName(libraryFile.getName());
                                    libraryFileResource.setFileId(generateMD5(library));
                                    libraryFileResource.setPath(libraryFile.getAbsolutePath());
                                    libraryFileResource.setFolder(library);
                                    // The file type follows the downloaded file's extension. A
                                    // name ending in neither .whl nor .jar leaves the type unset.
                                    if (libraryFile.getName().endsWith(".whl")) {
                                        libraryFileResource.setFileType("PythonWheel");
                                    } else if (libraryFile.getName().endsWith(".jar")) {
                                        libraryFileResource.setFileType("Jar");
                                    }
                                    // 添加到fileList中
                                    workflowNode.getFiles().add(libraryFileResource);
                                    this.workflowProjectPackage.getFiles().add(libraryFileResource);
                                }
                            } else {
                                log.warn("cannot get file, {}, cause datasource dbfs token not found, {}", library, workflowDatasourceName);
                            }
                        }
                    }
                }

                break;
            case "Copy":
                // The whole activity JSON becomes the script. Inputs and outputs resolve datasets
                // by the #referenceName suffix, so only datasets attached to a found linked
                // service match, and the first match wins.
                workflowNode.setScript(activityJson.toJSONString());
                // 读取源表与目标表做为DatasourceList
                List<WorkflowDatasource> inputDatasources = new ArrayList<>();
                List<WorkflowDatasource> outputDatasources = new ArrayList<>();
                if (activityJson.containsKey("inputs") && CollectionUtils.isNotEmpty(activityJson.getJSONArray("inputs"))) {
                    activityJson.getJSONArray("inputs").forEach(input -> {
                        JSONObject inputJson = (JSONObject) input;
                        String referenceName = inputJson.getString("referenceName");
                        String type = inputJson.getString("type");
                        if (StringUtils.equals(type, "DatasetReference")) {
                            // convert always creates the datasource list, so an empty list simply
                            // matches nothing here.
                            for (WorkflowDatasource datasource : this.workflowProjectPackage.getDatasources()) {
                                if (datasource.getName().endsWith("#" + referenceName)) {
                                    inputDatasources.add(datasource);
                                    break;
                                }
                            }
                        }
                    });
                }
                if (activityJson.containsKey("outputs") && CollectionUtils.isNotEmpty(activityJson.getJSONArray("outputs"))) {
                    activityJson.getJSONArray("outputs").forEach(output -> {
                        JSONObject outputJson = (JSONObject) output;
                        String referenceName = outputJson.getString("referenceName");
                        String type = outputJson.getString("type");
                        if (StringUtils.equals(type, "DatasetReference") && CollectionUtils.isNotEmpty(workflowProjectPackage.getDatasources())) {
                            for (WorkflowDatasource datasource : this.workflowProjectPackage.getDatasources()) {
                                if (datasource.getName().endsWith("#" + referenceName)) {
                                    outputDatasources.add(datasource);
                                    break;
                                }
                            }
                        }
                    });
                }

                // Replaces any datasource set from linkedServiceName above with the inputs
                // followed by the outputs.
                workflowNode.setDataSources(new ArrayList<>());
                workflowNode.getDataSources().addAll(inputDatasources);
                workflowNode.getDataSources().addAll(outputDatasources);

                // 将所有源表，目标表的名字与类型写入节点，格式为 "源,目标"
                StringBuilder datasourceStringBuilder = new StringBuilder();
                StringBuilder datasourceTypeBuilder = new StringBuilder();

                if (CollectionUtils.isNotEmpty(inputDatasources)) {
                    datasourceStringBuilder.append(String.join(" ", inputDatasources.stream().map(WorkflowDatasource::getName).toList()));
                    datasourceTypeBuilder.append(String.join(" ", inputDatasources.stream().map(WorkflowDatasource::getType).toList()));
                }
                datasourceStringBuilder.append(",");
                datasourceTypeBuilder.append(",");
                if (CollectionUtils.isNotEmpty(outputDatasources)) {
                    datasourceStringBuilder.append(String.join(" ", outputDatasources.stream().map(WorkflowDatasource::getName).toList()));
                    datasourceTypeBuilder.append(String.join(" ", outputDatasources.stream().map(WorkflowDatasource::getType).toList()));
                }
                // Overwrites the datasource property set from linkedServiceName.
                workflowNode.getCustomProperties().put("datasource", datasourceStringBuilder.toString());
                workflowNode.setDbType(datasourceTypeBuilder.toString());
                break;
            case "Lookup":
                // Only source.query becomes the script, so a Lookup that reads a whole dataset has
                // no script.
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("source") && activityJson.getJSONObject("typeProperties").getJSONObject("source").containsKey("query")) {
                    String query = activityJson.getJSONObject("typeProperties").getJSONObject("source").getString("query");
                    workflowNode.setScript(query);
                }
                // 获取依赖的表
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("dataset") && activityJson.getJSONObject("typeProperties").getJSONObject("dataset").containsKey("referenceName")) {
                    String dataset = activityJson.getJSONObject("typeProperties").getJSONObject("dataset").getString("referenceName");
                    // Matches the dataset by its #name suffix, as Copy does. The first match sets
                    // the datasources, dbType and datasource property, replacing the values set
                    // from linkedServiceName.
                    if (StringUtils.equals(activityJson.getJSONObject("typeProperties").getJSONObject("dataset").getString("type"), "DatasetReference") && CollectionUtils.isNotEmpty(workflowProjectPackage.getDatasources())) {
                        for (WorkflowDatasource datasource : this.workflowProjectPackage.getDatasources()) {
                            if (datasource.getName().endsWith("#" + dataset)) {
                                workflowNode.setDataSources(List.of(datasource));
                                workflowNode.setDbType(datasource.getType());
                                workflowNode.getCustomProperties().put("datasource", datasource.getName());
                                break;
                            }
                        }
                    }
                }

                break;
            case "ForEach":
                // 源码先记录下来
                workflowNode.setScript(activityJson.toJSONString());

                // 将内部的节点以及依赖关系都转换成 newWorkflow，然后foreach记录这个newWorkflowId到script
                // 同时，需要将newWorkflow记录到workflowList中
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("activities") && CollectionUtils.isNotEmpty(activityJson.getJSONObject("typeProperties").getJSONArray("activities"))) {
                    Workflow forEachWorkflow = new Workflow();
                    // The body workflow is named foreach_ plus the raw ForEach node ID, for
                    // example foreach_p1__loop. Its raw ID is the MD5 of that name, and convert
                    // hashes it again.
                    forEachWorkflow.setWorkflowName("foreach_" + workflowNode.getNodeId());
                    forEachWorkflow.setWorkflowId(generateMD5(forEachWorkflow.getWorkflowName()));
                    forEachWorkflow.setWorkflowNodes(new ArrayList<>());
                    forEachWorkflow.setNodeRelations(new ArrayList<>());
                    // Inner activities are converted recursively against the body workflow. Their
                    // node IDs and dependsOn edges therefore use the body's ID, and nested ForEach
                    // activities add further workflows.
                    for (Object subNodeActivityObject : activityJson.getJSONObject("typeProperties").getJSONArray("activities")) {
                        JSONObject subNodeActivityJson = (JSONObject) subNodeActivityObject;
                        forEachWorkflow.getWorkflowNodes().add(activityJsonToWorkflowNode(subNodeActivityJson, forEachWorkflow));
                    }

                    // The body is appended while its parent pipeline is still being converted, so
                    // it comes before the parent's workflow in the list. It has no category and no
                    // parameter map.
                    this.workflowProjectPackage.getWorkflowList().add(forEachWorkflow);

                    JSONObject scriptJson = new JSONObject();
                    // The script records the body workflow ID, plus batchCount and items when they
                    // are present. convert later replaces the ID with the body's final hash.
                    scriptJson.put("workflowId", forEachWorkflow.getWorkflowId());

                    if (activityJson.getJSONObject("typeProperties").containsKey("batchCount")) {
                        scriptJson.put("batchCount", activityJson.getJSONObject("typeProperties").getInteger("batchCount"));
                    }
                    if (activityJson.getJSONObject("typeProperties").containsKey("items")) {
                        scriptJson.put("items", activityJson.getJSONObject("typeProperties").getJSONArray("items"));
                    }

                    workflowNode.setScript(scriptJson.toJSONString());
                }
                break;
            case "ExecutePipeline":
                // script 记录被调用的pipeline名称，之后在convert中映射为workflowId
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("pipeline") && activityJson.getJSONObject("typeProperties").getJSONObject("pipeline").containsKey("referenceName")) {
                    String pipelineName = activityJson.getJSONObject("typeProperties").getJSONObject("pipeline").getString("referenceName");
                    // The script holds only the called pipeline's name, and convert maps it to the
                    // target workflow's hash.
                    workflowNode.setScript(pipelineName);
                }
                break;
            case "SetVariable":
                // Writes variableName=value to the script and the same pair to paramMap. For a
                // variable count with value "5", the script is count=5.
                if (activityJson.containsKey("typeProperties") && activityJson.getJSONObject("typeProperties").containsKey("variableName") && activityJson.getJSONObject("typeProperties").containsKey("value")) {
                    String variableName = activityJson.getJSONObject("typeProperties").getString("variableName");
                    String variableValue = null;
                    // When value is an object, its nested value field is used; if that field is
                    // absent, the stored value is null.
                    if (activityJson.getJSONObject("typeProperties").get("value") instanceof JSONObject){
                        variableValue = activityJson.getJSONObject("typeProperties").getJSONObject("value").getString("value");
                    }else {
                        variableValue = activityJson.getJSONObject("typeProperties").getString("value");
                    }
                    workflowNode.setScript(variableName + "=" + variableValue);
                    workflowNode.getParamMap().put(variableName, variableValue);
                }
                break;
            case "HDInsightSpark":
                // The raw activity JSON stays as the script unless an entry file can be fetched
                // from blob storage.
                workflowNode.setScript(activityJson.toJSONString());
                // 若入口文件位于Blob存储，则下载其内容作为script
                if (activityJson.containsKey("typeProperties") &&
                        activityJson.getJSONObject("typeProperties").containsKey("sparkJobLinkedService") &&
                        activityJson.getJSONObject("typeProperties").getJSONObject("sparkJobLinkedService").containsKey("referenceName") &&
                        activityJson.getJSONObject("typeProperties").containsKey("rootPath") &&
                        activityJson.getJSONObject("typeProperties").containsKey("entryFilePath")
                ) {
                    String rootPath = activityJson.getJSONObject("typeProperties").getString("rootPath");
                    String entryFilePath = activityJson.getJSONObject("typeProperties").getString("entryFilePath");

                    // 从workflowProjectPackage中获取datasource
                    String sparkJobLinkedService = activityJson.getJSONObject("typeProperties").getJSONObject("sparkJobLinkedService").getString("referenceName");
                    // Finds the first datasource whose name exactly equals the
                    // sparkJobLinkedService reference, or null if there is none.
                    WorkflowDatasource datasource = this.workflowProjectPackage.getDatasources().stream().filter(ds -> ds.getName().equals(sparkJobLinkedService)).findFirst().orElse(null);

                    // A missing datasource or type maps to the empty string. That falls to the
                    // default case, and the raw JSON script is kept.
                    switch (datasource == null || datasource.getType() == null ? "" : datasource.getType()) {
                        case "AzureBlobStorage":
                            if (blobSASInfo.containsKey(sparkJobLinkedService)) {
                                String blobSAS = blobSASInfo.get(sparkJobLinkedService);
                                // Passes the SAS string keyed by the linked service name, together
                                // with the root path and entry file path. A blank result keeps the
                                // raw JSON script and logs an error.
                                String script = AzureBlobSASClient.getFileContent(blobSAS, rootPath, entryFilePath);
                                if (StringUtils.isNotBlank(script)) {
                                    workflowNode.setScript(script);
                                } else {
                                    log.error("找不到目标blob文件, {}", entryFilePath);
                                }
                            } else {
                                log.error("找不到blobSAS, {}; 无法下载文件, {}", sparkJobLinkedService, entryFilePath);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "AzureFunctionActivity":
                workflowNode.setScript(activityJson.toJSONString());
                break;
            // Any other activity type keeps the full activity JSON as its script.
            default:
                workflowNode.setScript(activityJson.toJSONString());
                break;
        }
        return workflowNode;
    }

    /**
     * 从JSON对象中提取名称。
     * 该方法旨在处理那些包含格式为"[concat(parameters('xxx'), '/名称')]"的"name"字段的JSON对象。
     *
     * @param jsonObject JSON对象，从中提取名称。
     * @return 从"name"字段中提取的名称或原始的"name"字段值，如果不符合特定格式的话。
     */
    private String getName(JSONObject jsonObject) {
        // 直接从JSON对象中获取原始的workflow名称
        String workflowName = jsonObject.getString("name");
        // 定义正则表达式模式，用于匹配特定格式的字符串
        Pattern pattern = Pattern.compile("\\[concat\\(parameters\\([^)]*\\),\\s*'/([^']*)'\\)]");
        // matches requires the whole name to fit the pattern. "[concat(parameters('factoryName'),
        // '/pipeline1')]" gives pipeline1, while a plain name such as pipeline1 is returned
        // unchanged. A missing name makes matcher throw NullPointerException.
        Matcher matcher = pattern.matcher(workflowName);

        // 如果字符串匹配预设的正则表达式，则提取并返回匹配的部分
        if (matcher.matches()) {
            return matcher.group(1);
        }

        // 如果字符串不符合特定格式，则直接返回原始的"name"字段值
        return jsonObject.getString("name");
    }

    /**
     * 从DataBricks的notebook路径生成完整的路径。
     * 用于拼接用户名及notebook路径的片段。
     *
     * @param notebookPath DataBricks中notebook的路径。期望格式为"/Users/用户名/notebook路径"。
     * @return 返回拼接后的完整路径，格式为"用户名/用户名/notebook路径.py"。如果notebookPath为空或格式不正确，则返回null。
     */
    private String getDataBricksNotebookFullPath(String notebookPath) {
        // 检查notebookPath是否为空，如果为空则记录警告并返回null
        if (StringUtils.isBlank(notebookPath)) {
            log.warn("notebookPath is blank");
            return null;
        }
        // 将notebookPath按"/"分割成片段列表
        List<String> notebookPathPieces = Arrays.stream(notebookPath.split("/")).toList();
        // 检查分割后的列表长度是否小于4，如果是，则记录警告并返回null
        if (notebookPathPieces.size() < 4) {
            log.warn("notebookPath is invalid");
            return null;
        }
        // 提取用户名部分，位于分割后的列表第三个位置
        String userName = notebookPathPieces.get(2);
        // 拼接用户名、用户名部分和剩余的路径部分，形成完整的路径字符串
        return userName + "/" + userName + "/" + String.join("/", notebookPathPieces.subList(3, notebookPathPieces.size())) + ".py";
    }

    /**
     * 将时间表达式转换为秒数
     * 时间表达式格式为 D.HH:MM:SS，例如：0.01:00:00 表示 1小时
     *
     * @param timeExpression 时间表达式，格式必须为 D.HH:MM:SS
     * @return 时间表达式对应的总秒数
     * @throws IllegalArgumentException 如果时间表达式格式不正确或解析失败
     */
    public static Integer convertTimeToSeconds(String timeExpression) {
        // A null or empty expression throws. activityJsonToWorkflowNode calls this only when
        // policy has a timeout key.
        if (timeExpression == null || timeExpression.isEmpty()) {
            throw new IllegalArgumentException("时间表达式不能为空");
        }

        // 按"."拆分天数与时间部分
        String[] parts = timeExpression.split("\\.");
        // Exactly one dot is required. A form without days, such as 12:00:00, or with fractional
        // seconds, such as 0.01:00:00.5, throws.
        if (parts.length != 2) {
            throw new IllegalArgumentException("时间表达式格式不正确，应为 D.HH:MM:SS 格式");
        }

        try {
            // 解析天数部分
            int days = Integer.parseInt(parts[0]);

            // 解析时间部分（HH:MM:SS）
            String[] timeParts = parts[1].split(":");
            if (timeParts.length != 3) {
                // This IllegalArgumentException is thrown inside the try but is not a
                // NumberFormatException, so it propagates unchanged.
                throw new IllegalArgumentException("时间表达式格式不正确，时间部分应为 HH:MM:SS 格式");
            }

            int hours = Integer.parseInt(timeParts[0]);
            int minutes = Integer.parseInt(timeParts[1]);
            int seconds = Integer.parseInt(timeParts[2]);

            // 验证时间值的合理性
            if (hours < 0 || hours > 23) {
                throw new IllegalArgumentException("小时值应在 0-23 之间");
            }
            if (minutes < 0 || minutes > 59) {
                throw new IllegalArgumentException("分钟值应在 0-59 之间");
            }
            if (seconds < 0 || seconds > 59) {
                throw new IllegalArgumentException("秒值应在 0-59 之间");
            }

            // 计算总秒数
            return days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60 + seconds;

        } catch (NumberFormatException e) {
            // Wraps parse failures such as x.01:00:00 and keeps the NumberFormatException as the
            // cause.
            throw new IllegalArgumentException("时间表达式包含非数字字符", e);
        }
    }

    /**
     * 将触发器对象转换为工作流触发器对象。
     *
     * @param triggerJson 触发器的JSON表示。
     * @param workflow    与触发器关联的工作流对象。
     * @return 转换后的WorkflowTrigger对象。
     */
    private WorkflowTrigger triggerToWorkflowTrigger(JSONObject triggerJson, Workflow workflow) {
        // 初始化工作流触发器并设置基本属性
        WorkflowTrigger workflowTrigger = new WorkflowTrigger();
        workflowTrigger.setProjectId(workflow.getProjectId());
        workflowTrigger.setProjectName(workflow.getProjectName());
        // Uses the workflow's raw ID; convert replaces it with the hash after all triggers are
        // attached.
        workflowTrigger.setWorkflowId(workflow.getWorkflowId());
        workflowTrigger.setWorkflowName(workflow.getWorkflowName());
        workflowTrigger.setName(getName(triggerJson));

        // 如果JSON对象包含属性信息，则处理这些属性
        if (triggerJson.containsKey("properties")) {
            // 设置触发器类型
            if (triggerJson.getJSONObject("properties").containsKey("type")) {
                // Only ScheduleTrigger gets a type. A trigger of any other type is still returned,
                // with its recurrence data but no type.
                if (triggerJson.getJSONObject("properties").getString("type").equals("ScheduleTrigger")) {
                    workflowTrigger.setType("Scheduler");
                } else {
                    // 其他触发器类型仅记录日志
                    log.info("未知的trigger type: {}", triggerJson.getJSONObject("properties").getString("type"));
                }
            }

            // 设置触发器描述
            if (triggerJson.getJSONObject("properties").containsKey("description")) {
                workflowTrigger.setDescription(triggerJson.getJSONObject("properties").getString("description"));
            }

            // 如果包含类型属性，则处理类型属性
            if (triggerJson.getJSONObject("properties").containsKey("typeProperties") && triggerJson.getJSONObject("properties").getJSONObject("typeProperties").containsKey("recurrence")) {

                // 设置循环周期
                if (triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").containsKey("interval")
                        && triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").containsKey("frequency")) {
                    Integer interval = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getInteger("interval");
                    String frequency = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getString("frequency");

                    List<Integer> minutes = new ArrayList<>();
                    List<Integer> hours = new ArrayList<>();
                    List<String> weekDays = new ArrayList<>();
                    List<Integer> monthDays = new ArrayList<>();

                    // Schedule keys replace the empty default lists, and unknown keys are only
                    // logged. minutes, hours and monthDays are read as integer lists and weekDays
                    // as strings.
                    if (triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").containsKey("schedule")) {
                        for (String key : triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getJSONObject("schedule").keySet()) {
                            switch (key) {
                                case "minutes":
                                    minutes = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getJSONObject("schedule").getJSONArray("minutes").toJavaList(Integer.class);
                                    break;
                                case "hours":
                                    hours = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getJSONObject("schedule").getJSONArray("hours").toJavaList(Integer.class);
                                    break;
                                case "weekDays":
                                    weekDays = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getJSONObject("schedule").getJSONArray("weekDays").toJavaList(String.class);
                                    break;
                                case "monthDays":
                                    monthDays = triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getJSONObject("schedule").getJSONArray("monthDays").toJavaList(Integer.class);
                                    break;
                                default:
                                    log.warn("未知的schedule key: {}", key);
                            }
                        }

                    }
                    // frequency is passed as the cron unit. Day with interval 1, hours [6] and
                    // minutes [30] gives 0 30 6 1/1 * ?.
                    workflowTrigger.setCron(generateCronByTrigger(frequency, interval, minutes, hours, weekDays, monthDays));
                }

                // 设置开始时间
                if (triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").containsKey("startTime")) {
                    // ISO_DATE_TIME accepts an offset or Z, and LocalDateTime drops it without
                    // shifting the time. An unparseable value throws DateTimeParseException.
                    workflowTrigger.setStartTime(LocalDateTime.parse(triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getString("startTime"), DateTimeFormatter.ISO_DATE_TIME));
                }
                // 设置结束时间
                if (triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").containsKey("endTime")) {
                    workflowTrigger.setEndTime(LocalDateTime.parse(triggerJson.getJSONObject("properties").getJSONObject("typeProperties").getJSONObject("recurrence").getString("endTime"), DateTimeFormatter.ISO_DATE_TIME));
                }
            }
        }
        return workflowTrigger;
    }

    /**
     * 根据ADF触发器的相关参数生成Cron表达式。
     *
     * @param unit      时间单位（如Minute, Hour, Day等）。
     * @param interval  时间间隔。
     * @param minutes   分钟值的数组（对于天单位）。
     * @param hours     小时值的数组（对于天单位）。
     * @param weekDays  每周的天数（对于周单位）。
     * @param monthDays 每月的天数（对于月单位）。
     * @return 生成的Cron表达式字符串。
     */
    private String generateCronByTrigger(String unit, Integer interval, List<Integer> minutes, List<Integer> hours, List<String> weekDays, List<Integer> monthDays) {
        // 检查单位是否为空，如果为空则返回null并记录错误日志
        if (StringUtils.isBlank(unit)) {
            log.error("unit can not be null when adf generator cron");
            // A null result leaves the trigger with no cron.
            return null;
        }

        // 根据单位类型生成相应的Cron表达式
        switch (unit) {
            // The fields are second, minute, hour, day of month, month and day of week. Minute
            // with interval 15 gives 0 0/15 * * * ?. Schedule lists are not used for Minute or
            // Hour.
            case "Minute":
                return String.format("0 0/%d * * * ?", interval);
            case "Hour":
                // Hour with interval 2 gives 0 0 0/2 * * ?, which fires at minute 0 every second
                // hour.
                return String.format("0 0 0/%d * * ?", interval);
            case "Day":
                // Several minutes or hours are comma-joined, and an empty list defaults to 0.
                // Minutes [0,30], hours [8] and interval 2 give 0 0,30 8 1/2 * ?.
                String m = CollectionUtils.isEmpty(minutes) ? "0" : String.join(",", minutes.stream().map(String::valueOf).collect(Collectors.toList()));
                String h = CollectionUtils.isEmpty(hours) ? "0" : String.join(",", hours.stream().map(String::valueOf).collect(Collectors.toList()));
                return String.format("0 %s %s 1/%d * ?", m, h, interval);
            // Week does not use interval, hours or minutes. weekDays [Monday, Friday] give 0 0 0 ?
            // * 1,5, and an empty list gives Monday (1). Names not listed below are skipped.
            case "Week":
                String w = "";
                if (CollectionUtils.isNotEmpty(weekDays)) {
                    List<String> weekDaysStr = new ArrayList<>();
                    for (String weekDay : weekDays) {
                        switch (weekDay) {
                            case "Monday":
                                weekDaysStr.add("1");
                                break;
                            case "Tuesday":
                                weekDaysStr.add("2");
                                break;
                            case "Wednesday":
                                weekDaysStr.add("3");
                                break;
                            case "Thursday":
                                weekDaysStr.add("4");
                                break;
                            case "Friday":
                                weekDaysStr.add("5");
                                break;
                            case "Saturday":
                                weekDaysStr.add("6");
                                break;
                            case "Sunday":
                                // Sunday maps to 0, so the day-of-week field numbers Sunday 0
                                // through Saturday 6.
                                weekDaysStr.add("0");
                                break;
                        }
                    }
                    w = String.join(",", weekDaysStr);
                } else {
                    w = "1";
                }
                return String.format("0 0 0 ? * %s", w);
            case "Month":
                // 如果月份天数为空，则指定为每月的第一天执行
                String monthDaysStr = CollectionUtils.isNotEmpty(monthDays) ? String.join(",", monthDays.stream().map(String::valueOf).collect(Collectors.toList())) : "1";
                return String.format("0 0 0 %s 1/%d ?", monthDaysStr, interval);
            case "Year":
                // Year ignores interval and schedule and fires at midnight on the first of
                // January.
                return "0 0 0 1 1 ?";
            default:
                // Any other unit, including an unexpected spelling, is treated like Minute.
                return String.format("0 0/%d * * * ?", interval);
        }
    }

    /**
     * 使用MD5算法对输入字符串生成摘要。
     *
     * @param input 输入字符串，待生成MD5摘要。
     * @return 返回输入字符串的MD5摘要的十六进制表示。
     * @throws RuntimeException 如果MD5算法不可用，抛出RuntimeException。
     */
    public static String generateMD5(String input) {
        try {
            // 获取MD5算法的MessageDigest实例
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算输入字符串的MD5摘要
            byte[] messageDigest = md.digest(input.getBytes());

            // 将摘要字节转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which is ff.
                // One-digit results get a leading 0, so the 16-byte digest always becomes 32
                // lowercase hex characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // 如果MD5算法不可用，抛出异常
            throw new RuntimeException(e);
        }
    }
}
