package com.aliyun.migration.workflow.adf.reader;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.adf.reader.module.AdfSpecReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.AzureStandIn;
import standin.RunReader;

/**
 * Test helper: one stand-in for Azure and Databricks per JVM (azure-core keeps the proxy settings
 * it first reads), the example properties, and the host's way of driving the reader.
 */
public final class StandIns {

    public static final Path ROOT = Path.of(System.getProperty("basedir", ".")).toAbsolutePath();

    private static AzureStandIn standIn;

    private StandIns() {
    }

    /**
     * Starts the stand-in on stubs/azure once and points the JVM's HTTPS proxy and trust store at
     * it.
     */
    public static synchronized int port() throws Exception {
        if (standIn == null) {
            System.setProperty("standin.keystore", ROOT.resolve("stubs/certs/standin-server.p12").toString());
            System.setProperty("javax.net.ssl.trustStore", ROOT.resolve("stubs/certs/standin-trust.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            standIn = new AzureStandIn(ROOT.resolve("stubs/azure").toFile(), 0);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(standIn.getPort()));
        }
        return standIn.getPort();
    }

    /**
     * The properties of an example file, with the Databricks endpoint of this
     * JVM's stand-in.
     */
    public static Map<String, String> example(String fileName) throws Exception {
        Map<String, String> properties = RunReader.load(ROOT.resolve("example").resolve(fileName).toString());
        properties.replace("dbr_endpoint", "http://127.0.0.1:" + port());
        return properties;
    }

    public static TaskContext context(Map<String, String> properties, String sourceFilePackage) {
        Map<String, String> own = new HashMap<>(properties);
        own.put("sourceFilePackage", sourceFilePackage);
        return RunReader.taskContext(own);
    }

    /**
     * Runs init and read as the host does; the package is the context's, else the returned one.
     */
    public static WorkflowProjectPackage read(Map<String, String> properties, String sourceFilePackage) throws Exception {
        TaskContext taskContext = context(properties, sourceFilePackage);
        WorkflowProjectPackage returned = new AdfSpecReader().init(taskContext).read();
        return taskContext.getWorkflowProjectPackage() != null ? taskContext.getWorkflowProjectPackage() : returned;
    }

    /**
     * Zips the folder's files under the given entry prefix.
     */
    public static Path zip(Path dir, Path zipFile, String prefix) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(prefix + dir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return zipFile;
    }

    public static Workflow workflow(WorkflowProjectPackage pkg, String nameEnd) {
        return pkg.getWorkflowList().stream().filter(w -> w.getWorkflowName().endsWith(nameEnd)).findFirst().orElseThrow();
    }

    public static WorkflowNode node(Workflow workflow, String name) {
        return workflow.getWorkflowNodes().stream().filter(n -> name.equals(n.getNodeName())).findFirst().orElseThrow();
    }
}
