package com.aliyun.migration.workflow.migration.common.type;

import java.util.Arrays;

/**
 * Stand-in for the host migration framework's list of ADF activity types (the framework is not
 * available): every activity type of the Data Factory API, each with its ADF type name.
 */
public enum AdfActivityType {
    ExecutePipeline("ExecutePipeline"),
    IfCondition("IfCondition"),
    Switch("Switch"),
    ForEach("ForEach"),
    Wait("Wait"),
    Fail("Fail"),
    Until("Until"),
    Validation("Validation"),
    Filter("Filter"),
    SetVariable("SetVariable"),
    AppendVariable("AppendVariable"),
    WebHook("WebHook"),
    Copy("Copy"),
    HDInsightHive("HDInsightHive"),
    HDInsightPig("HDInsightPig"),
    HDInsightMapReduce("HDInsightMapReduce"),
    HDInsightStreaming("HDInsightStreaming"),
    HDInsightSpark("HDInsightSpark"),
    ExecuteSSISPackage("ExecuteSSISPackage"),
    Custom("Custom"),
    SqlServerStoredProcedure("SqlServerStoredProcedure"),
    Delete("Delete"),
    AzureDataExplorerCommand("AzureDataExplorerCommand"),
    Lookup("Lookup"),
    WebActivity("WebActivity"),
    GetMetadata("GetMetadata"),
    AzureMLBatchExecution("AzureMLBatchExecution"),
    AzureMLUpdateResource("AzureMLUpdateResource"),
    AzureMLExecutePipeline("AzureMLExecutePipeline"),
    DataLakeAnalyticsU_SQL("DataLakeAnalyticsU-SQL"),
    DatabricksNotebook("DatabricksNotebook"),
    DatabricksSparkJar("DatabricksSparkJar"),
    DatabricksSparkPython("DatabricksSparkPython"),
    AzureFunctionActivity("AzureFunctionActivity"),
    ExecuteDataFlow("ExecuteDataFlow"),
    Script("Script"),
    SynapseNotebook("SynapseNotebook"),
    SparkJob("SparkJob"),
    ExecuteWranglingDataflow("ExecuteWranglingDataflow");

    private final String name;

    AdfActivityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The type for an ADF type name, or null for a name the API does not have.
     */
    public static AdfActivityType getByName(String name) {
        return Arrays.stream(values()).filter(type -> type.name.equals(name)).findFirst().orElse(null);
    }
}
