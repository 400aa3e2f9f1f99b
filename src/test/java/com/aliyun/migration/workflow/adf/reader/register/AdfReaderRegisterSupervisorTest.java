/*
 * Checks plug-in discovery end to end: ServiceLoader must find an AdfReaderRegisterSupervisor
 * among the BwmPluginRegisterSupervisor providers, and its register call must leave
 * AdfSpecReader's class name under the adf-reader keyword in the shared registry.
 */
package com.aliyun.migration.workflow.adf.reader.register;

import com.aliyun.migration.workflow.adf.reader.module.AdfSpecReader;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AdfReaderRegisterSupervisorTest {

    @Test
    void serviceLoaderFindsThePluginAndRegisterRecordsTheReader() {
        // orElseThrow fails the test when no provider of this type is on the class path.
        BwmPluginRegisterSupervisor supervisor = ServiceLoader.load(BwmPluginRegisterSupervisor.class).stream()
            .map(ServiceLoader.Provider::get)
            .filter(found -> found instanceof AdfReaderRegisterSupervisor)
            .findFirst().orElseThrow();

        supervisor.register();

        assertEquals(AdfSpecReader.class.getName(), BwmPluginRegisterSupervisor.REGISTRY.get("adf-reader"));
    }
}
