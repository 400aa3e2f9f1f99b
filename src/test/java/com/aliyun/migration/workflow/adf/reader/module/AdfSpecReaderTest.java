package com.aliyun.migration.workflow.adf.reader.module;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AdfSpecReaderTest {

    @Test
    void preCheckSucceedsAfterInit(@TempDir Path dir) {
        Datasource datasource = new Datasource();
        datasource.setOperaterType(Datasource.OperaterType.AUTO);
        datasource.setProperties(new HashMap<>(Map.of("apiMode", "mx", "factory", "f1", "token", "t")));
        TaskContext taskContext = new TaskContext();
        taskContext.setReaderDatasource(datasource);
        taskContext.setSourceFilePackage(dir.resolve("export").toString());

        AdfSpecReader reader = new AdfSpecReader();
        reader.init(taskContext);

        assertTrue(reader.preCheck(datasource).isSuccess());
    }
}
