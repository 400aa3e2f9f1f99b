package com.aliyun.dataworks.migrationx.domain.adf;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the ADF domain library's pipeline (the library is not available): a pipeline
 * resource as the Data Factory REST API returns it, bound by Gson, with the fields the converter
 * reads.
 */
@Data
public class Pipeline {
    private String id;
    private String name;
    private String type;
    private String etag;
    private PipelineProperty properties;

    @Data
    public static class PipelineProperty {
        private String description;
        private List<Activity> activities;
        private JsonObject parameters;
        private Folder folder;

        @Data
        public static class Folder {
            private String name;
        }

        @Data
        public static class Activity {
            private String name;
            private String type;
            private String description;
            private List<DependActivity> dependsOn;
            private TypeProperties typeProperties;

            @Data
            public static class DependActivity {
                private String activity;
                private List<String> dependencyConditions;
            }

            @Data
            public static class TypeProperties {
                private Reference pipeline;
                private String notebookPath;
                private String method;
                private String url;
            }

            @Data
            public static class Reference {
                private String referenceName;
                private String type;
            }
        }
    }
}
