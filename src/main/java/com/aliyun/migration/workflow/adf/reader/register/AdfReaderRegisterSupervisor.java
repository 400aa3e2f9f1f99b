/*
 * Registers the ADF spec reader with the plugin registry under the keyword "adf-reader" by passing
 * the reader's class name. A failed registration is logged with that keyword and is not rethrown,
 * so the caller carries on.
 */
package com.aliyun.migration.workflow.adf.reader.register;

import com.aliyun.migration.workflow.adf.reader.module.AdfSpecReader;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AdfReaderRegisterSupervisor implements BwmPluginRegisterSupervisor {

    @Override
    public String keyword() {
        return "adf-reader";
    }

    @Override
    public void register() {
        try {
            BwmPluginRegisterSupervisor.register(keyword(), AdfSpecReader.class.getName());
        } catch (Exception err) {
            log.error("failed to register:{} reader error:", keyword(), err);
        }
    }
}
