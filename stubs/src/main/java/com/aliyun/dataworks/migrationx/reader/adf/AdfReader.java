package com.aliyun.dataworks.migrationx.reader.adf;

import com.aliyun.dataworks.migrationx.domain.adf.AdfPackageLoader;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.workflow.migration.common.bean.HttpClientRes;
import com.aliyun.migration.workflow.migration.common.bean.HttpMethodEnum;
import com.aliyun.migration.workflow.migration.common.bean.LogLevel;
import com.aliyun.migration.workflow.migration.common.utils.BwmHttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ADF reader library (not available): exports one factory's pipelines, triggers
 * and linked services over the Data Factory management REST API, with a bearer token, into the
 * folder exportDir/factory that AdfPackageLoader reads.
 */
public class AdfReader {

    private static final String FACTORY_URL =
        "https://management.azure.com/subscriptions/%s/resourceGroups/%s/providers/Microsoft.DataFactory/factories/%s/%s?api-version=2018-06-01";

    private final String token;
    private final String subscriptionId;
    private final String resourceGroupName;
    private final String factory;
    private final File exportDir;

    public AdfReader(String token, String subscriptionId, String resourceGroupName, String factory, File exportDir) {
        this.token = token;
        this.subscriptionId = subscriptionId;
        this.resourceGroupName = resourceGroupName;
        this.factory = factory;
        this.exportDir = exportDir;
    }

    public File export() throws IOException {
        File dir = new File(exportDir, factory);
        Files.createDirectories(dir.toPath());
        write(dir, AdfPackageLoader.PIPELINES, "pipelines");
        write(dir, AdfPackageLoader.TRIGGERS, "triggers");
        write(dir, AdfPackageLoader.LINKED_SERVICES, "linkedservices");
        return dir;
    }

    private void write(File dir, String fileName, String collection) throws IOException {
        JSONArray resources = new JSONArray();
        String url = String.format(FACTORY_URL, subscriptionId, resourceGroupName, factory, collection);
        while (url != null) {
            HttpClientRes res = BwmHttpClientUtil.httpRequest(HttpMethodEnum.GET, url, null,
                Map.of("Authorization", "Bearer " + token), LogLevel.info);
            if (!Boolean.TRUE.equals(res.isOk())) {
                throw BwmException.asBwmException(BwmServiceErrorCode.BWM_READER_EXPORT_ERROR, res.getResponseBody());
            }
            JSONObject page = new JSONObject(res.getResponseBody());
            page.optJSONArray("value", new JSONArray()).forEach(resources::put);
            url = page.optString("nextLink", null);
        }
        Files.writeString(new File(dir, fileName).toPath(), resources.toString(2), StandardCharsets.UTF_8);
    }
}
