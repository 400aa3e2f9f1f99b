/*
 * Covers the export path that writes a factory's JSON into a folder over the management REST API
 * and then converts it. It also covers the file handle that reads such an export back from a zip.
 * Both run against the sample factory on the local HTTPS server, configured through
 * example("mx.properties"). The last test checks the folder search that AdfFileHandle uses to find
 * the JSON inside an unpacked package.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.adf.reader.StandIns.context;
import static com.aliyun.migration.workflow.adf.reader.StandIns.example;
import static com.aliyun.migration.workflow.adf.reader.StandIns.node;
import static com.aliyun.migration.workflow.adf.reader.StandIns.read;
import static com.aliyun.migration.workflow.adf.reader.StandIns.workflow;
import static com.aliyun.migration.workflow.adf.reader.StandIns.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Export over the management REST API into a folder, load it and convert it; and the file
 * handle that loads such an export.
 */
class AdfOpenApiHandleTest {

    @Test
    void exportsAndConvertsTheFactory(@TempDir Path dir) throws Exception {
        // The target folder does not exist yet, so the export has to create it before conversion.
        WorkflowProjectPackage pkg = read(example("mx.properties"), dir.resolve("new/export").toString());

        assertEquals("sample-factory", pkg.getWorkflowProject().getName());
        Workflow copy = workflow(pkg, "CopySales");
        Workflow child = workflow(pkg, "ChildLoop");
        // In this mode a parameter's value is its whole JSON definition, default included, not
        // just the default value.
        assertTrue(((String) copy.getParamMap().get("region")).contains("\"defaultValue\":\"eu\""));
        assertTrue(copy.getNodeRelations().contains(new RelationPackage(node(copy, "PrepareStaging").getNodeId(),
            node(copy, "LoadProc").getNodeId(), RelationPackage.ReType.NODE)));
        // A call to another pipeline is a NODE_WORKFLOW relation from the called workflow to the
        // calling node. Plain dependencies are NODE relations between two nodes.
        assertTrue(copy.getNodeRelations().contains(new RelationPackage(child.getWorkflowId(),
            node(copy, "RunChild").getNodeId(), RelationPackage.ReType.NODE_WORKFLOW)));
        assertTrue(copy.getNodeRelations().contains(new RelationPackage(node(copy, "HiveAgg").getNodeId(),
            node(copy, "RunChild").getNodeId(), RelationPackage.ReType.NODE)));
        assertEquals("DailyTrigger", copy.getTriggers().get(0).getName());
        // Here the trigger's cron holds the recurrence JSON as it came, not a cron expression.
        assertTrue(copy.getTriggers().get(0).getCron().contains("\"frequency\":\"Day\""));
        // The child's trigger has no name.
        assertNull(child.getTriggers().get(0).getName());
        // The notebook node keeps the workspace path, not the notebook's content.
        assertEquals("/Users/dev@example.com/transform", node(copy, "Transform").getScript());
    }

    @Test
    void fileHandleUnzipsAndFindsTheJsonFolderOfAnExport(@TempDir Path dir) throws Exception {
        // AdfOpenApiHandle is run by hand, init before read, only to produce an export folder.
        // That folder's files are then zipped two folders deep.
        TaskContext export = context(example("mx.properties"), dir.resolve("export").toString());
        AdfOpenApiHandle openApi = new AdfOpenApiHandle(export.getReaderDatasource(), export);
        openApi.init();
        openApi.read();
        Path zipFile = zip(Path.of(export.getSourceFilePackage()), dir.resolve("export.zip"), "outer/sample-factory/");

        // without a live factory, apiMode mx selects the file handle
        WorkflowProjectPackage pkg = read(Map.of("operaterType", "MANUAL", "apiMode", "mx"), zipFile.toString());

        assertEquals("sample-factory", pkg.getWorkflowProject().getName());
        assertEquals(2, pkg.getWorkflowList().size());
    }

    @Test
    void findJsonDirectoriesFollowsTheFirstSubfolder(@TempDir Path dir) throws Exception {
        Path inner = Files.createDirectories(dir.resolve("a/b/c"));
        Files.writeString(inner.resolve("pipelines.json"), "[]");
        Files.writeString(dir.resolve("a/readme.txt"), "not json");

        // From dir the search goes down through a, b and c, passing over the non-JSON readme, and
        // stops at the folder that holds pipelines.json.
        assertEquals(inner.toFile(), AdfFileHandle.findJsonDirectories(dir.toFile()));
        File empty = Files.createDirectories(dir.resolve("x/y")).toFile();
        // With no JSON anywhere, the search still ends at the deepest folder, the empty y.
        assertEquals(empty, AdfFileHandle.findJsonDirectories(dir.resolve("x").toFile()));
    }
}
