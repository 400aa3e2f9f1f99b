package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.dataworks.migrationx.domain.adf.Pipeline;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Listing a factory's pipelines over REST.
 */
class AdfClientTest {

    @Test
    void listsThePipelinesOfTheFactory() throws Exception {
        port();
        List<Pipeline> pipelines = new AdfClient("sub1", "rg1", "token", "sample-factory").listPipelines();

        // The names must come back in this order, ChildLoop before CopySales, and the second
        // pipeline must carry all six of its activities.
        assertEquals(List.of("ChildLoop", "CopySales"), pipelines.stream().map(Pipeline::getName).toList());
        assertEquals(6, pipelines.get(1).getProperties().getActivities().size());
    }

    @Test
    void anUnknownFactoryFailsAfterTheRetry() throws Exception {
        port();
        // An unknown factory must surface as a BwmException carrying ADF_CLIENT_FAILED, not as an
        // empty list.
        BwmException error = assertThrows(BwmException.class, () -> new AdfClient("sub1", "rg1", "token", "missing").listPipelines());

        assertEquals(BwmServiceErrorCode.ADF_CLIENT_FAILED, error.getErrorCode());
    }
}
