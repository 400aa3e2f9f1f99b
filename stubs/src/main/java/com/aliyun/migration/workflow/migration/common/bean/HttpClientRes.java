package com.aliyun.migration.workflow.migration.common.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the host migration framework's HTTP result (the framework is not available).
 */
@Data
@AllArgsConstructor
public class HttpClientRes {
    private Boolean ok;
    private Integer statusCode;
    private String responseBody;

    public Boolean isOk() {
        return ok;
    }
}
