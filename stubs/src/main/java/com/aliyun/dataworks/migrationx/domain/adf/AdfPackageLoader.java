package com.aliyun.dataworks.migrationx.domain.adf;

import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ADF domain library's loader (the library is not available): reads the folder
 * that AdfReader exports, pipelines.json, triggers.json and linkedServices.json, each a JSON array
 * of resources. A missing file reads as empty.
 */
public class AdfPackageLoader {

    public static final String PIPELINES = "pipelines.json";
    public static final String TRIGGERS = "triggers.json";
    public static final String LINKED_SERVICES = "linkedServices.json";

    private final File dir;

    public AdfPackageLoader(File dir) {
        this.dir = dir;
    }

    public List<Pipeline> getPipelines() {
        return read(PIPELINES, Pipeline.class);
    }

    /**
     * Each trigger under the name of every pipeline it starts.
     */
    public Map<String, Trigger> getTriggers() {
        Map<String, Trigger> triggers = new HashMap<>();
        for (Trigger trigger : read(TRIGGERS, Trigger.class)) {
            if (trigger.getProperties() == null || trigger.getProperties().getPipelines() == null) {
                continue;
            }
            trigger.getProperties().getPipelines().forEach(reference ->
                triggers.put(reference.getPipelineReference().getReferenceName(), trigger));
        }
        return triggers;
    }

    public List<JsonObject> getLinkedServices() {
        return read(LINKED_SERVICES, JsonObject.class);
    }

    private <T> List<T> read(String fileName, Class<T> clazz) {
        File file = new File(dir, fileName);
        if (!file.isFile()) {
            return List.of();
        }
        try {
            return BwmJsonUtil.parseArray(Files.readString(file.toPath(), StandardCharsets.UTF_8), clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
