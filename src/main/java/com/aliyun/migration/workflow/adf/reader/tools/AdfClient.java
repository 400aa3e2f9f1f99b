/*
 * Lists the pipelines of one Azure Data Factory through the Azure management REST API, using a
 * bearer token supplied at construction. listPipelines builds the factory URL from the
 * subscription, resource group and factory fields and hands a GET request to execHttp as a Process
 * callback. parseRep turns any non-OK response into a BwmException, which makes execHttp's catch
 * block run the second attempt. The "value" array of the final JSON body is then mapped onto
 * Pipeline objects.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.dataworks.migrationx.domain.adf.Pipeline;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.workflow.migration.common.bean.HttpClientRes;
import com.aliyun.migration.workflow.migration.common.bean.HttpMethodEnum;
import com.aliyun.migration.workflow.migration.common.bean.LogLevel;
import com.aliyun.migration.workflow.migration.common.utils.BwmHttpClientUtil;
import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.json.JSONArray;

@Slf4j
public class AdfClient {

    /**
     * subscription id
     */
    private String subscriptionId;

    /**
     * resource group name
     */
    private String resourceGroupName;

    private String token;

    private String factory;

    public AdfClient(String subscriptionId, String resourceGroupName, String token, String factory) {
        this.subscriptionId = subscriptionId;
        this.resourceGroupName = resourceGroupName;
        this.token = token;
        this.factory = factory;
    }

    /**
     * request http
     * retry once without the Authorization header
     */
    public String execHttp(Process bwmMetaProcess) {
        try {
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Internal-Client", Boolean.TRUE.toString());
            header.put("Content-Type", "application/json;charset=UTF-8");
            // The token is sent only on this first attempt; an exception from the second attempt
            // is not caught and reaches the caller.
            header.put("Authorization", "Bearer " + token);
            return bwmMetaProcess.process(header);
        } catch (Exception err) {
            log.warn("exechttp fail ,will retry onece", err);
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Internal-Client", Boolean.TRUE.toString());
            header.put("Content-Type", "application/json;charset=UTF-8");
            return bwmMetaProcess.process(header);
        }

    }

    public List<Pipeline> listPipelines() {
        String url = MessageFormat.format("https://management.azure.com/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.DataFactory/factories/{2}/pipelines?api-version=2018-06-01",
            subscriptionId, resourceGroupName, factory);
        // The lambda receives whichever header map execHttp built, so the same GET runs with or
        // without the Authorization header.
        String result = execHttp(header -> {
            HttpClientRes httpClientRes = BwmHttpClientUtil.httpRequest(HttpMethodEnum.GET,
                url,
                null,
                header,
                LogLevel.info);
            return parseRep(httpClientRes);
        });
        JSONArray valueArr = BwmJsonUtil.parseObject(result).getJSONArray("value");
        return BwmJsonUtil.parseArray(valueArr.toString(), Pipeline.class);
    }

    protected String parseRep(HttpClientRes httpClientRes) {

        // Boolean.TRUE.equals treats a null isOk the same as false, so such a response is also
        // reported as a failure.
        if (Boolean.TRUE.equals(httpClientRes.isOk())) {
            return httpClientRes.getResponseBody();
        } else {
            log.error("meta call failed,err message: {}", httpClientRes);
            throw BwmException.asBwmException(BwmServiceErrorCode.ADF_CLIENT_FAILED,
                httpClientRes.getResponseBody());
        }
    }


    /**
     * Callback that performs one request with the given headers and returns the response body;
     * execHttp may call it twice.
     */
    public interface Process {
        String process(Map<String, String> header);
    }

}
