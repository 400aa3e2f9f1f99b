package com.aliyun.migration.workflow.migration.common.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host migration framework's plug-in registration SPI (the framework is not
 * available). The host finds implementations with ServiceLoader and calls register(); the
 * registry maps a keyword to the class the host creates for it.
 */
public interface BwmPluginRegisterSupervisor {

    Map<String, String> REGISTRY = new ConcurrentHashMap<>();

    String keyword();

    void register();

    static void register(String keyword, String className) {
        REGISTRY.put(keyword, className);
    }
}
