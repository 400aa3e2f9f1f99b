package com.aliyun.dataworks.migrationx.domain.adf;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;

/**
 * Stand-in for the ADF domain library's package (the library is not available): one factory's
 * pipelines, the triggers keyed by the name of each pipeline they start, and its linked services.
 */
@Data
public class AdfPackage {
    private File packageRoot;
    private List<Pipeline> pipelines;
    private Map<String, Trigger> triggers;
    private List<JsonObject> linkedServices;

    /**
     * The factory name from the resource ids (".../factories/NAME/..."), else the package folder's
     * name.
     */
    public String getFactory() {
        Stream<String> pipelineIds = pipelines == null ? Stream.empty() : pipelines.stream().map(Pipeline::getId);
        Stream<String> triggerIds = triggers == null ? Stream.empty() : triggers.values().stream().map(Trigger::getId);
        return Stream.concat(pipelineIds, triggerIds)
            .filter(Objects::nonNull)
            .filter(id -> id.contains("/factories/"))
            .map(id -> id.substring(id.indexOf("/factories/") + "/factories/".length()).split("/")[0])
            .findFirst()
            .orElse(packageRoot == null ? null : packageRoot.getName());
    }
}
