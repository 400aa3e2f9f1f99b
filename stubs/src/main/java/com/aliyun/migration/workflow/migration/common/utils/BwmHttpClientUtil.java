package com.aliyun.migration.workflow.migration.common.utils;

import com.aliyun.migration.workflow.migration.common.bean.HttpClientRes;
import com.aliyun.migration.workflow.migration.common.bean.HttpMethodEnum;
import com.aliyun.migration.workflow.migration.common.bean.LogLevel;

import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Stand-in for the host migration framework's HTTP helper (the framework is not available). It
 * goes through the JVM's proxy settings (https.proxyHost, https.proxyPort) and trust store.
 */
@Slf4j
public class BwmHttpClientUtil {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .proxy(ProxySelector.getDefault())
        .connectTimeout(Duration.ofSeconds(30))
        .build();

    /**
     * Sends one request; a transport failure comes back as a result that is not ok.
     */
    public static HttpClientRes httpRequest(HttpMethodEnum method, String url, String body,
                                            Map<String, String> headers, LogLevel logLevel) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
            .method(method.name(), body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            headers.forEach(builder::header);
        }
        try {
            HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            log.info("[{}] {} {} -> {}", logLevel, method, url, response.statusCode());
            return new HttpClientRes(response.statusCode() / 100 == 2, response.statusCode(), response.body());
        } catch (Exception e) {
            log.warn("{} {} failed: {}", method, url, e.toString());
            return new HttpClientRes(false, null, e.toString());
        }
    }
}
