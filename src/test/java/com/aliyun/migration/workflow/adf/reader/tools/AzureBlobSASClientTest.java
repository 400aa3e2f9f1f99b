package com.aliyun.migration.workflow.adf.reader.tools;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.adf.reader.StandIns.ROOT;
import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Reading a blob with a SAS URL from the stand-in.
 */
class AzureBlobSASClientTest {

    private static final String SAS = "https://samplestore.blob.core.windows.net/?sv=2024-11-04&sp=r&sig=stand-in";

    @Test
    void readsTheBlobAndRejectsAPathOutsideTheTempFolder(@TempDir Path temp) throws Exception {
        port();
        Path entry = ROOT.resolve("stubs/azure/blob/samplestore/spark/jobs/entry.py").toAbsolutePath();
        String tmpdir = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir is pointed at the JUnit folder so that downloads land there, and the
        // finally block restores it so that later tests see the old value.
        System.setProperty("java.io.tmpdir", temp.toString());
        try {
            assertEquals(Files.readString(entry), AzureBlobSASClient.getFileContent(SAS, "spark", "jobs/entry.py"));
            assertEquals(Files.readString(entry.resolveSibling("daily load.py")), AzureBlobSASClient.getFileContent(SAS, "spark", "jobs/daily load.py"));
            assertNull(AzureBlobSASClient.getFileContent(SAS, "spark", "missing.py"));
            // the stand-in serves this path, which leads out of the temp folder on this side
            String escape = "../".repeat(40) + entry.toString().substring(1);
            assertNull(AzureBlobSASClient.downloadFile(SAS, "spark", escape));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
