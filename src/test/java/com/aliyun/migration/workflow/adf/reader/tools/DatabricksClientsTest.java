package com.aliyun.migration.workflow.adf.reader.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.AzureStandIn;

import static com.aliyun.migration.workflow.adf.reader.StandIns.ROOT;
import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The Databricks tools against the stand-in's workspace and DBFS.
 */
class DatabricksClientsTest {

    private static final Path DATABRICKS = ROOT.resolve("stubs/azure/databricks");

    @Test
    void dbfsClientReadsAndListsFiles() throws Exception {
        AzureDBFSClient client = new AzureDBFSClient("http://127.0.0.1:" + port(), "dapi-stand-in");

        assertEquals(Files.readString(DATABRICKS.resolve("dbfs/FileStore/jobs/etl.py")), client.getDBFSFileContent("dbfs:/FileStore/jobs/etl.py"));
        assertNull(client.getDBFSFileContent("dbfs:/FileStore/missing.py"));

        // getFileList prints paths instead of returning them, so System.out is swapped for a
        // buffer and put back in finally, even when the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            client.getFileList("/FileStore");
        } finally {
            System.setOut(out);
        }
        // The printed lines are sorted before the comparison, so the order in which entries arrive
        // does not matter; directories and files both appear.
        assertEquals(List.of("/FileStore/jobs", "/FileStore/jobs/etl.py", "/FileStore/libs", "/FileStore/libs/util-1.0-py3-none-any.whl"),
            printed.toString().lines().sorted().toList());

        Map<Long, String> files = new HashMap<>();
        client.getWorkspaceFileList("/", files);
        assertEquals("/Shared/jobs/main.py", files.get(AzureStandIn.objectId("/Shared/jobs/main.py")));
        assertEquals("/Users/dev@example.com/transform", files.get(AzureStandIn.objectId("/Users/dev@example.com/transform")));
    }

    @Test
    void dbrClientExportsByPathAndById() throws Exception {
        AdfDbrClient client = new AdfDbrClient("http://127.0.0.1:" + port(), "dapi-stand-in");
        String id = String.valueOf(AzureStandIn.objectId("/Shared/jobs/main.py"));

        assertEquals(Files.readString(DATABRICKS.resolve("workspace/Users/dev@example.com/transform")),
            client.exportWorkspaceNotebook("/Users/dev@example.com/transform"));
        assertEquals(Files.readString(DATABRICKS.resolve("workspace/Shared/jobs/main.py")), client.exportWorkspaceFileById(id));
        assertEquals("main.py", client.downloadWorkspaceFileById(id).getName());
        // An id with no matching object yields null rather than an exception.
        assertNull(client.exportWorkspaceFileById("42"));
    }
}
