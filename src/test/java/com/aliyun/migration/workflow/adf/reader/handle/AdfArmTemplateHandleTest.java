/*
 * Drives AdfSpecReader through StandIns.read on ARM-template exports, in the init-then-read order
 * the host uses, and checks the package it returns. The main test copies the example export to a
 * temporary folder and adds a Databricks token file that points at the local HTTPS server. It then
 * zips the export under a top folder and checks datasources, parameters, nodes, branches,
 * downloaded files, sub-workflows and triggers. The other two tests cover a plain folder given as
 * the source and a source that has no template.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.adf.reader.StandIns.ROOT;
import static com.aliyun.migration.workflow.adf.reader.StandIns.example;
import static com.aliyun.migration.workflow.adf.reader.StandIns.node;
import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static com.aliyun.migration.workflow.adf.reader.StandIns.read;
import static com.aliyun.migration.workflow.adf.reader.StandIns.workflow;
import static com.aliyun.migration.workflow.adf.reader.StandIns.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An ARM-template export read the way the host reads it.
 */
class AdfArmTemplateHandleTest {

    @Test
    void readsTheExampleExportFromAZip(@TempDir Path dir) throws Exception {
        Path export = dir.resolve("arm");
        FileUtils.copyDirectory(ROOT.resolve("example/arm").toFile(), export.toFile());
        // The token file is stored under the DatabricksLS linked-service name, with the endpoint
        // on its first line and the token on its second. It is written here because the server's
        // port is only known at run time.
        Files.writeString(export.resolve("databricks/DBFS/Tokens/DatabricksLS"), "http://127.0.0.1:" + port() + "\ndapi-stand-in\n");
        // The factory-export/ prefix puts the whole export one folder down inside the zip, so the
        // reader has to find the template below the zip root.
        Path zipFile = zip(export, dir.resolve("arm.zip"), "factory-export/");

        WorkflowProjectPackage pkg = read(example("arm.properties"), zipFile.toString());

        assertEquals("arm-factory", pkg.getWorkflowProject().getName());
        // Datasets are named linkedService#dataset, and their schema and table go into custom
        // properties.
        Map<String, Object> salesTable = pkg.getDatasources().stream().filter(ds -> ds.getName().equals("AzureSqlLS#SalesTable"))
            .findFirst().orElseThrow().getCustomProperties();
        assertEquals("dbo", salesTable.get("schema"));
        assertEquals("sales", salesTable.get("table"));
        Workflow main = workflow(pkg, "Main");
        assertEquals("etl", main.getCategoryValue());
        assertEquals(Map.of("region", "eu", "batch", "5", "runDate", "2026-01-01"), main.getParamMap());

        WorkflowNode copy = node(main, "CopyRows");
        // 7200 is the activity timeout in seconds, that is two hours. The retry count carries over
        // as the rerun times.
        assertEquals(7200, copy.getTimeout());
        assertEquals(3, copy.getRerunTimes());
        // The datasource property joins the input and output datasets with a comma, input first.
        assertEquals("AzureSqlLS#SalesTable,AzureSqlLS#SalesCopy", copy.getCustomProperties().get("datasource"));
        assertEquals("select * from sales", node(main, "FindRows").getScript());
        // A fork node, named after the two activities it sits between, carries the branch
        // condition as JSON. The relation checks below confirm the wiring CopyRows, then fork,
        // then Notebook.
        WorkflowNode fork = node(main, "CopyRows_to_Notebook");
        assertEquals("{\"field\":\"status\",\"in\":[\"1\",\"0\"]}", fork.getScript());
        assertTrue(main.getNodeRelations().stream().anyMatch(r -> r.getFrom().equals(copy.getNodeId()) && r.getTo().equals(fork.getNodeId())));
        assertTrue(main.getNodeRelations().stream().anyMatch(r -> r.getFrom().equals(fork.getNodeId())
            && r.getTo().equals(node(main, "Notebook").getNodeId())));

        // The notebook is read from the export's own databricks/workspace folder. SparkEntry,
        // below, is downloaded from Blob storage through the local server.
        assertEquals(Files.readString(export.resolve("databricks/workspace/dev@example.com/dev@example.com/transform.py")),
            node(main, "Notebook").getScript());
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/blob/samplestore/spark/jobs/entry.py")), node(main, "SparkEntry").getScript());
        List<WorkflowFileResource> dbfsFiles = node(main, "PyFromDbfs").getFiles();
        // The DBFS activity yields two file resources in this order. Only the first one's content
        // is compared with the server's DBFS file.
        assertEquals(List.of("Python", "PythonWheel"), dbfsFiles.stream().map(WorkflowFileResource::getFileType).toList());
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/databricks/dbfs/FileStore/jobs/etl.py")),
            Files.readString(Path.of(dbfsFiles.get(0).getPath())));
        WorkflowFileResource byId = node(main, "PyFromWorkspace").getFiles().get(0);
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/databricks/workspace/Shared/jobs/main.py")), Files.readString(Path.of(byId.getPath())));
        // The package holds three files: the two DBFS files and the one workspace file.
        assertEquals(3, pkg.getFiles().size());

        // The ForEach body becomes its own workflow, and the Loop node refers to it by workflowId
        // inside its JSON script. The script of the Execute Pipeline node is just the called
        // workflow's id.
        Workflow loop = workflow(pkg, "foreach_Main__Loop");
        assertTrue(node(main, "Loop").getScript().contains("\"workflowId\":\"" + loop.getWorkflowId() + "\""));
        assertEquals("runDate=@item()", node(loop, "SetDay").getScript());
        assertEquals(workflow(pkg, "Child").getWorkflowId(), node(main, "CallChild").getScript());

        WorkflowTrigger trigger = main.getTriggers().get(0);
        // A weekly schedule gives a cron with numbered weekdays. Start and end times are compared
        // as LocalDateTime values.
        assertEquals("0 0 0 ? * 1,5", trigger.getCron());
        assertEquals(LocalDateTime.of(2026, 1, 5, 6, 30), trigger.getStartTime());
        assertEquals(LocalDateTime.of(2026, 12, 31, 6, 30), trigger.getEndTime());
        // A workflow without triggers has a null list, not an empty one, so the check below skips
        // nulls.
        assertNull(workflow(pkg, "Child").getTriggers());
        pkg.getWorkflowList().stream().filter(w -> w.getTriggers() != null).forEach(w ->
            w.getTriggers().forEach(t -> assertEquals(w.getWorkflowId(), t.getWorkflowId())));
    }

    @Test
    void aFolderGivenAsTheSourceIsKept(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("arm_template"));
        Files.writeString(dir.resolve("arm_template/ARMTemplateForFactory.json"), "{\"resources\":[]}");

        // Only the operation type is given, and the template has no resources. The folder is read
        // in place and must still hold the template afterwards.
        read(Map.of("operaterType", "MANUAL"), dir.toString());

        assertTrue(Files.isRegularFile(dir.resolve("arm_template/ARMTemplateForFactory.json")));
    }

    @Test
    void aPackageWithoutArmTemplateIsNotFound(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("readme.txt"), "no template");

        // A source with no ARM template gives a BwmException with FILE_NOT_FOUND instead of an
        // empty package.
        BwmException error = assertThrows(BwmException.class, () -> read(Map.of("operaterType", "MANUAL"), dir.toString()));

        assertEquals(BwmServiceErrorCode.FILE_NOT_FOUND, error.getErrorCode());
    }
}
