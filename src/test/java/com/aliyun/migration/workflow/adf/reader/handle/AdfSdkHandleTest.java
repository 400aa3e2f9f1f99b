/*
 * Reads the sample factories through AdfSpecReader in SDK mode, using example("sdk.properties")
 * and a null source package. The tests check the project, datasources, relations, triggers and
 * downloaded scripts, and the sub-workflows made for ForEach, Until, If Condition and Switch. The
 * working directory is prepared once for the whole class and holds local script files that the
 * reader opens by relative path. Single properties are changed to cover download off, the pipeline
 * whitelist, proxy use and a second factory. The Hive script is downloaded into that directory, so
 * a read changes state that later reads see.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowDatasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.adf.reader.module.AdfSpecReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.adf.reader.StandIns.ROOT;
import static com.aliyun.migration.workflow.adf.reader.StandIns.context;
import static com.aliyun.migration.workflow.adf.reader.StandIns.example;
import static com.aliyun.migration.workflow.adf.reader.StandIns.node;
import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static com.aliyun.migration.workflow.adf.reader.StandIns.read;
import static com.aliyun.migration.workflow.adf.reader.StandIns.workflow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK handle against the stand-in's sample factories.
 */
class AdfSdkHandleTest {

    /**
     * Copying example/sdk-workdir supplies the stored procedure and notebook files that are read
     * by relative path. Deleting scripts forces the first read to fetch the Hive script from Blob
     * storage.
     */
    @BeforeAll
    static void localScripts() throws Exception {
        // the working directory holds the local scripts of the example, and no Hive script yet
        File workDir = new File("").getAbsoluteFile();
        FileUtils.copyDirectory(ROOT.resolve("example/sdk-workdir").toFile(), workDir);
        FileUtils.deleteDirectory(new File(workDir, "scripts"));
    }

    @Test
    void readsTheSampleFactory() throws Exception {
        // A null package means everything is fetched from the factory over the SDK, with no export
        // file.
        WorkflowProjectPackage pkg = read(example("sdk.properties"), null);

        assertEquals("sample-factory", pkg.getWorkflowProject().getName());
        // Datasets and linked services share one list, each under its own name.
        assertEquals(Set.of("SalesTable", "AzureSqlLS", "BlobLS", "DatabricksLS", "HDInsightLS"),
            pkg.getDatasources().stream().map(WorkflowDatasource::getName).collect(Collectors.toSet()));

        Workflow copy = workflow(pkg, "CopySales");
        assertEquals("sales", copy.getCategoryValue());
        // CopySales has five dependencies; one of them, PrepareStaging before LoadProc, is checked
        // by value.
        assertEquals(5, copy.getNodeRelations().size());
        assertTrue(copy.getNodeRelations().contains(new RelationPackage(node(copy, "PrepareStaging").getNodeId(),
            node(copy, "LoadProc").getNodeId(), RelationPackage.ReType.NODE)));
        WorkflowTrigger trigger = copy.getTriggers().get(0);
        // A daily recurrence gives a day step of 1/1. The trigger's pipeline parameters pass
        // through as its param map.
        assertEquals("0 0 0 1/1 * ?", trigger.getCron());
        assertEquals(LocalDateTime.of(2026, 1, 1, 2, 0), trigger.getStartTime());
        assertEquals(LocalDateTime.of(2027, 1, 1, 2, 0), trigger.getEndTime());
        assertEquals("us", trigger.getParam().get("region"));

        // scripts: Script text, local stored procedure and Synapse notebook, Databricks export, Hive from Blob
        assertEquals("truncate table staging.sales\nselect count(*) from staging.sales", node(copy, "PrepareStaging").getScript());
        // LoadProc and Report read files copied in by localScripts, so changing that setup breaks
        // these checks.
        assertEquals(Files.readString(ROOT.resolve("example/sdk-workdir/dbo/load_sales")), node(copy, "LoadProc").getScript());
        assertEquals(Files.readString(ROOT.resolve("example/sdk-workdir/notebooks/sales_report")), node(copy, "Report").getScript());
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/databricks/workspace/Users/dev@example.com/transform")),
            node(copy, "Transform").getScript());
        // HiveAgg is compared with the blob store's copy, since localScripts removed any local
        // one.
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/blob/samplestore/scripts/hive/agg.hql")),
            node(copy, "HiveAgg").getScript());
        // a second run reads the Hive script that the first one downloaded
        assertEquals(node(copy, "HiveAgg").getScript(), node(workflow(read(example("sdk.properties"), null), "CopySales"), "HiveAgg").getScript());

        Workflow child = workflow(pkg, "ChildLoop");
        // Each container node stores the id of its generated sub-workflow in a custom property.
        // The sub-workflow's name is the activity type, an underscore and the activity name.
        assertEquals(node(child, "EachDay").getCustomProperties().get("logicWorkflowId"), workflow(pkg, "ForEach_EachDay").getWorkflowId());
        assertStartAndEnd(workflow(pkg, "ForEach_EachDay"), "EachDay", "CONTROLLER_TRAVERSE");
        assertEquals(node(child, "Retry").getCustomProperties().get("logicWorkflowId"), workflow(pkg, "Until_Retry").getWorkflowId());
        assertStartAndEnd(workflow(pkg, "Until_Retry"), "Retry", "CONTROLLER_CYCLE");
        Map<String, Object> ifIds = node(child, "CheckFlag").getCustomProperties();
        // If Condition creates two sub-workflows, and each is named with the property key that
        // holds its id.
        assertEquals(ifIds.get("logicIfTrueWorkflowId"), workflow(pkg, "IfCondition_CheckFlag_logicIfTrueWorkflowId").getWorkflowId());
        assertEquals(ifIds.get("logicIfFalseWorkflowId"), workflow(pkg, "IfCondition_CheckFlag_logicIfFalseWorkflowId").getWorkflowId());
        // each Switch branch is named from the activity's own name
        Map<?, ?> caseIds = (Map<?, ?>) node(child, "Route").getCustomProperties().get("logicWorkflowIdJSON");
        assertEquals(caseIds.get("a"), workflow(pkg, "Switch_Route_a").getWorkflowId());
        assertEquals(caseIds.get("b"), workflow(pkg, "Switch_Route_b").getWorkflowId());
        // The Switch default branch is named with its property key, as the If branches are.
        assertEquals(caseIds.get("logicWorkflowIdDefault"), workflow(pkg, "Switch_Route_logicWorkflowIdDefault").getWorkflowId());
        // Case b's sub-workflow has CaseB as its first node.
        assertEquals("CaseB", workflow(pkg, "Switch_Route_b").getWorkflowNodes().get(0).getNodeName());
    }

    /**
     * Checks that a generated sub-workflow has <container>_start of type <type>_START and
     * <container>_end of type <type>_END. At least one relation must leave the start node and one
     * must reach the end node. For example, EachDay with CONTROLLER_TRAVERSE expects EachDay_start
     * typed CONTROLLER_TRAVERSE_START.
     */
    private static void assertStartAndEnd(Workflow sub, String container, String type) {
        WorkflowNode start = node(sub, container + "_start");
        WorkflowNode end = node(sub, container + "_end");
        assertEquals(type + "_START", start.getNodeType());
        assertEquals(type + "_END", end.getNodeType());
        assertTrue(sub.getNodeRelations().stream().anyMatch(r -> r.getFrom().equals(start.getNodeId())));
        assertTrue(sub.getNodeRelations().stream().anyMatch(r -> r.getTo().equals(end.getNodeId())));
    }

    @Test
    void downloadSwitchOffKeepsTheActivityJson() throws Exception {
        Map<String, String> properties = example("sdk.properties");
        // With downloads off, scripts that would otherwise be fetched stay as the activity's JSON.
        // The whitelist keeps the read to CopySales.
        properties.put("scriptDownloadSwitch", "false");
        properties.put("pipelineNameWhite", "CopySales");

        Workflow copy = workflow(read(properties, null), "CopySales");

        assertTrue(node(copy, "LoadProc").getScript().startsWith("{\"name\":\"LoadProc\""));
        assertTrue(node(copy, "Transform").getScript().startsWith("{\"name\":\"Transform\""));
    }

    @Test
    void listsTheFactoriesOfTheSubscriptionThroughItsOwnProxy() throws Exception {
        Map<String, String> properties = example("sdk.properties");
        // These properties give the reader's own client a proxy at the local server, on top of the
        // JVM-wide proxy that StandIns.port() sets.
        properties.put("isUseProxy", "true");
        properties.put("proxyHost", "127.0.0.1");
        properties.put("proxyPort", String.valueOf(port()));

        // Listing projects needs only init, not read.
        List<WorkflowProject> projects = new AdfSpecReader().init(context(properties, null)).getProjectList();

        // Both factories are listed in name order, and each project id is the factory's full
        // resource id.
        assertEquals(List.of("edge-factory", "sample-factory"), projects.stream().map(WorkflowProject::getName).toList());
        assertTrue(projects.get(1).getProjectId().endsWith("/providers/Microsoft.DataFactory/factories/sample-factory"));
    }

    @Test
    void whitelistReadsTheNamedPipelineOnly() throws Exception {
        Map<String, String> properties = example("sdk.properties");
        // Only ChildLoop is read; CopySales is left out of the package.
        properties.put("pipelineNameWhite", "ChildLoop");

        List<String> names = read(properties, null).getWorkflowList().stream().map(Workflow::getWorkflowName).toList();

        assertTrue(names.contains("ChildLoop"));
        assertFalse(names.contains("CopySales"));
    }

    @Test
    void emptyWhitelistReadsEveryPipelineAndAnActivityWithoutDependsOn() throws Exception {
        Map<String, String> properties = example("sdk.properties");
        properties.put("factory", "edge-factory");
        // An empty whitelist filters nothing, so every pipeline of edge-factory is read. Lone has
        // an activity with no dependsOn, and it must still convert.
        properties.put("pipelineNameWhite", "");

        WorkflowProjectPackage pkg = read(properties, null);

        assertEquals(List.of("Good", "Lone"), pkg.getWorkflowList().stream().map(Workflow::getWorkflowName).toList());
        // a Hive script kept in a store other than Blob leaves the activity JSON
        assertTrue(node(workflow(pkg, "Lone"), "LakeHive").getScript().startsWith("{\"name\":\"LakeHive\""));
        // cron for each trigger frequency
        assertEquals(Set.of("0 0/15 * * * ?", "0 0 0/2 * * ?", "0 0 0 1/1 * ?", "0 0 0 ? * MON", "0 0 0 1 1/3 ?", "0 0 0 1 1 ?"),
            pkg.getWorkflowList().get(0).getTriggers().stream().map(WorkflowTrigger::getCron).collect(Collectors.toSet()));
    }
}
