/*
 * Checks that AdfSpecReader passes preCheck once init has received a task context that StandIns
 * builds from AUTO-mode properties and an export path inside a JUnit temporary folder.
 */
package com.aliyun.migration.workflow.adf.reader.module;

import com.aliyun.migration.api.context.TaskContext;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.adf.reader.StandIns.context;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdfSpecReaderTest {

    @Test
    void preCheckSucceedsAfterInit(@TempDir Path dir) {
        TaskContext taskContext = context(Map.of("operaterType", "AUTO", "apiMode", "mx", "factory", "f1", "token", "t"),
            dir.resolve("export").toString());

        AdfSpecReader reader = new AdfSpecReader();
        // init runs before preCheck, because preCheck is given the datasource held by this same
        // context.
        reader.init(taskContext);

        assertTrue(reader.preCheck(taskContext.getReaderDatasource()).isSuccess());
    }
}
