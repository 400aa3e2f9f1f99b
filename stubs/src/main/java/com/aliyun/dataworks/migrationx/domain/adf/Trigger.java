package com.aliyun.dataworks.migrationx.domain.adf;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the ADF domain library's trigger (the library is not available): a trigger
 * resource as the Data Factory REST API returns it, bound by Gson.
 */
@Data
public class Trigger {
    private String id;
    private String name;
    private String type;
    private TriggerProperty properties;

    @Data
    public static class TriggerProperty {
        private String type;
        private TypeProperties typeProperties;
        private List<PipelineReference> pipelines;
    }

    @Data
    public static class TypeProperties {
        private JsonObject recurrence;
    }

    @Data
    public static class PipelineReference {
        private Pipeline.PipelineProperty.Activity.Reference pipelineReference;
        private JsonObject parameters;
    }
}
